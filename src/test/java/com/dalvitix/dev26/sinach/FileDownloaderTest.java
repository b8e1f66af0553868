/*
 * Tests FileDownloader against a real HTTP server on a free local port: requests run either
 * synchronously through handleIntent or, for cancelling, on the service's own worker thread, with
 * two latches to keep step with the server. Broadcasts arrive on the main looper, so each test
 * idles it, or polls with await, before checking the recorded action names. CacheServiceTest
 * reuses Server, Recorder, await and MIB.
 */
package com.dalvitix.dev26.sinach;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * One mebibyte, 1048576 bytes; the default response is 5 * MIB = 5242880 bytes.
     */
    static final int MIB = 1 << 20;

    /** Serves /page.html as text/html, /slow.mp3 (3 MiB, stalls after 1 MiB) and any other path as 5 MiB of audio. */
    static final class Server {
        final HttpServer http;
        /**
         * stalled opens once the slow response has sent its first 1 MiB; release lets it send the
         * other 2 MiB, and the handler stops waiting after 10 seconds.
         */
        final CountDownLatch stalled = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        /**
         * The Accept header of the latest request; volatile because server threads write it and
         * the test thread reads it.
         */
        volatile String accept;

        Server() throws IOException {
            // Port 0 lets the system pick a free port, which url() reads back.
            http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            // A thread per request lets a second download proceed while /slow.mp3 is stalled on
            // another thread.
            http.setExecutor(Executors.newCachedThreadPool());
            http.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                accept = exchange.getRequestHeaders().getFirst("Accept");
                boolean html = path.endsWith(".html"), slow = path.startsWith("/slow");
                exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
                byte[] page = "<p>not audio</p>".getBytes();
                // The length is declared up front: the page's byte count, 3 MiB for /slow paths or
                // 5 MiB otherwise, and the writes below add up to it.
                exchange.sendResponseHeaders(200, html ? page.length : (slow ? 3 : 5) * MIB);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(html ? page : new byte[slow ? MIB : 5 * MIB]);
                    // The flush pushes the first 1 MiB to the client before the latch opens, so
                    // the downloader already has data when the test acts.
                    if (slow) {
                        out.flush();
                        stalled.countDown();
                        release.await(10, TimeUnit.SECONDS);
                        out.write(new byte[2 * MIB]);
                    }
                } catch (InterruptedException | IOException e) {
                    // the client went away
                }
            });
            http.start();
        }

        String url(String path) {
            return "http://localhost:" + http.getAddress().getPort() + path;
        }
    }

    /**
     * Records the local broadcasts with the given actions (category DEFAULT, as the services send
     * them), leaving out those about another server's URLs (an earlier test's).
     */
    static final class Recorder extends BroadcastReceiver {
        final List<Intent> intents = new ArrayList<>();
        final String base;

        Recorder(Server server, String... actions) {
            // Intents whose FROM_URI starts with this server's root are kept, and so are intents
            // with no FROM_URI, which is how the missing-parameter errors get recorded.
            base = server.url("/");
            IntentFilter filter = new IntentFilter();
            for (String action : actions)
                filter.addAction(action);
            // The services add CATEGORY_DEFAULT to their broadcasts, and an intent matches only a
            // filter that holds all of its categories.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String fromUri = intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);
            if (fromUri == null || fromUri.startsWith(base))
                intents.add(intent);
        }

        /**
         * Example: "...FileDownloader.broadcast.DOWNLOADED" becomes "DOWNLOADED".
         */
        List<String> names() {
            List<String> names = new ArrayList<>();
            for (Intent intent : intents)
                names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            return names;
        }

        /**
         * Searches from the newest intent; the leading dot keeps "LOADED" from matching
         * "DOWNLOADED".
         */
        Intent last(String name) {
            for (int i = intents.size() - 1; i >= 0; i--)
                if (intents.get(i).getAction().endsWith("." + name))
                    return intents.get(i);
            return null;
        }

        /**
         * Must run after each test, or this receiver keeps recording later tests' broadcasts.
         */
        void close() {
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(this);
        }
    }

    /** Runs the main looper (where local broadcasts arrive) until done holds. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Each pass idles the main looper, tests the condition, fails once 10 seconds have gone,
        // then sleeps 10 ms so worker threads can progress.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    static final String FD = "com.example.audioplayer.FileDownloader.broadcast.";

    Server server;
    Recorder recorder;
    File target;

    @Before
    public void setUp() throws IOException {
        server = new Server();
        recorder = new Recorder(server, FD + "DOWNLOADING", FD + "PROGRESS", FD + "DOWNLOADED", FD + "CANCELLED", FD + "ERROR");
        // Each test writes into track.mp3 in the app's cache dir, whose absence the failure tests
        // check.
        target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "track.mp3");
    }

    @After
    public void tearDown() {
        recorder.close();
        server.http.stop(0);
    }

    static Intent request(String fromUri, String toPath) {
        return new Intent().putExtra(FileDownloader.EXTRA_FROM_URI, fromUri).putExtra(FileDownloader.EXTRA_TO_PATH, toPath)
                .putExtra(FileDownloader.EXTRA_ACCEPT_HEADER, "audio/*")
                .putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>(Arrays.asList("text/html")));
    }

    @Test
    public void downloadReportsProgressThenDownloaded() {
        Robolectric.buildIntentService(FileDownloader.class, request(server.url("/track.mp3"), target.getPath())).create().handleIntent();
        // handleIntent already ran the whole download on the test thread; one idle delivers all
        // the queued broadcasts.
        shadowOf(Looper.getMainLooper()).idle();

        List<String> names = recorder.names();
        assertEquals("DOWNLOADING", names.get(0));
        assertEquals("DOWNLOADED", names.get(names.size() - 1));
        // The last PROGRESS at index 2 or later means more than one progress report for the 5 MiB
        // body, and the last of them reports all of it.
        assertTrue(names.toString(), names.lastIndexOf("PROGRESS") >= 2);
        Intent progress = recorder.last("PROGRESS");
        assertEquals(5 * MIB, progress.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));
        assertEquals(5 * MIB, progress.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
        assertEquals(target.getAbsolutePath(), recorder.last("DOWNLOADED").getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertEquals(5 * MIB, target.length());
        // The Accept extra must reach the server as the request header.
        assertEquals("audio/*", server.accept);
    }

    @Test
    public void unacceptableTypeOrMissingParametersGiveError() {
        // The first request gets DOWNLOADING before its text/html response is refused; the two
        // with a missing parameter get ERROR alone, which the exact list of four names checks.
        Intent[] requests = {
                request(server.url("/page.html"), target.getPath()),
                request(null, target.getPath()),
                request(server.url("/track.mp3"), null)};
        for (Intent intent : requests)
            Robolectric.buildIntentService(FileDownloader.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("DOWNLOADING", "ERROR", "ERROR", "ERROR"), recorder.names());
        assertTrue(recorder.intents.get(1).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertFalse(target.exists());
    }

    @Test
    public void cancelWhileDownloadingGivesCancelledAndNoFile() throws InterruptedException {
        String url = server.url("/slow.mp3");
        // started as Android starts it: the request runs on the service's worker thread
        ServiceController<FileDownloader> controller =
                Robolectric.buildService(FileDownloader.class, request(url, target.getPath())).create().startCommand(0, 1);
        // Waits until the worker has received the first 1 MiB and the server is holding back the
        // rest.
        assertTrue(server.stalled.await(10, TimeUnit.SECONDS));

        // The cancel arrives on the test thread while the worker blocks in a read; releasing the
        // server then lets that read return, so the worker can act on the cancel.
        controller.get().onStartCommand(new Intent(FileDownloader.ACTION_CANCEL).putExtra(FileDownloader.EXTRA_FROM_URI, url), 0, 2);
        server.release.countDown();
        // the worker's own answer carries the request's TO_PATH
        await(() -> recorder.last("CANCELLED") != null && recorder.last("CANCELLED").hasExtra(FileDownloader.EXTRA_TO_PATH));

        assertFalse(recorder.names().contains("DOWNLOADED"));
        assertFalse(target.exists());
        // Neither the target nor a partial file named target + ".part" may be left behind.
        assertFalse(new File(target.getPath() + ".part").exists());
    }

    @Test
    public void cancellingTheRunningDownloadKeepsTheQueueAndAnUnmatchedCancelDoesNothing() throws InterruptedException {
        String slow = server.url("/slow.mp3");
        File second = new File(target.getParentFile(), "second.mp3");
        ServiceController<FileDownloader> controller =
                Robolectric.buildService(FileDownloader.class, request(slow, target.getPath())).create().startCommand(0, 1);
        assertTrue(server.stalled.await(10, TimeUnit.SECONDS));

        FileDownloader downloader = controller.get();
        // A cancel for a URL that is not downloading must leave both the running and the queued
        // requests alone; the queued /track.mp3 request goes in before the running one is
        // cancelled.
        downloader.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL).putExtra(FileDownloader.EXTRA_FROM_URI, server.url("/other.mp3")), 0, 2);
        downloader.onStartCommand(request(server.url("/track.mp3"), second.getPath()), 0, 3);
        downloader.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL).putExtra(FileDownloader.EXTRA_FROM_URI, slow), 0, 4);
        server.release.countDown();
        // Only the queued request finishes: the slow one is cancelled, no ERROR appears, and its
        // target is never written.
        await(() -> recorder.last("DOWNLOADED") != null);

        assertEquals(server.url("/track.mp3"), recorder.last("DOWNLOADED").getStringExtra(FileDownloader.EXTRA_FROM_URI));
        assertEquals(5 * MIB, second.length());
        assertFalse(recorder.names().contains("ERROR"));
        assertFalse(target.exists());
    }
}
