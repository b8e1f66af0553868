/*
 * Exercises Playlist.PlaylistBuilder and Playlist navigation directly against a JDK HttpServer on
 * a free port. The server returns two fixed .pls bodies and has one endpoint that holds its
 * request open. That endpoint and the two latches tell cancelStopsABuildWaitingOnTheServer that
 * the build is blocked on the network before it cancels. tearDown releases the held request and
 * then stops the server.
 */
package com.dalvitix.dev26.sinach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The rules the playlist managers and the player rest on: expanding playlist files, cancelling, moving on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    private HttpServer server;
    private String base;
    /**
     * requested opens once the slow handler has been reached; release is counted down only in
     * tearDown, so until then the handler waits up to its full 10 seconds.
     */
    private final CountDownLatch requested = new CountDownLatch(1), release = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception
    {
        // Port 0 takes any free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Title2 comes before Title1, so each title must be matched to its entry number rather
        // than to line order.
        serve("/b.pls", "[playlist]\nNumberOfEntries=2\nFile1=http://localhost/one\nFile2=http://localhost/two\nTitle2=Two\nTitle1=One\nLength1=-1\n");
        // This body has no title and no entry count, so the title passed to addTracks ("Fallback")
        // must be used for its only entry.
        serve("/c.pls", "[playlist]\nFile1=http://localhost/three\n");
        server.createContext("/slow.pls", exchange -> {
            requested.countDown();
            // Interruption is swallowed, and the exchange is closed with no response sent, so a
            // waiting client sees the connection end.
            try { release.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { }
            exchange.close();
        });
        // A cached pool lets the slow handler block without holding up other requests.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
    }

    private void serve(String path, String body)
    {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    @After
    public void tearDown()
    {
        // Frees any slow handler still waiting, then stop(0) shuts down with no grace period.
        release.countDown();
        server.stop(0);
    }

    @Test
    public void buildExpandsPlsEntriesWithTheirTitles()
    {
        // The type decides handling: "file" stays one FILE item, while "pls" is fetched and
        // replaced in place by one STREAM item per entry, in entry order.
        Playlist playlist = new Playlist.PlaylistBuilder("id", "List")
                .addTracks(new String[] { "http://localhost/file.mp3", base + "/b.pls", base + "/c.pls" },
                        new String[] { "File", "Pls", "Fallback" },
                        new String[] { "", "", "" },
                        new String[] { "file", "pls", "pls" })
                .build();
        ArrayList<String> got = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++)
            got.add(playlist.itemAt(i).title + " " + playlist.sourceAt(i) + " " + playlist.itemAt(i).streamType);
        assertEquals(Arrays.asList("File http://localhost/file.mp3 FILE", "One http://localhost/one STREAM", "Two http://localhost/two STREAM",
                "Fallback http://localhost/three STREAM"), got);
    }

    @Test
    public void cancelStopsABuildWaitingOnTheServer() throws Exception
    {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "List")
                .addTracks(new String[] { base + "/slow.pls" }, new String[] { "t" }, new String[] { "" }, new String[] { "pls" });
        Playlist[] result = new Playlist[1];
        // build blocks on the slow response, so it runs on its own thread, and the array carries
        // its result out of the lambda.
        Thread thread = new Thread(() -> result[0] = builder.build());
        thread.start();
        assertTrue(requested.await(5, TimeUnit.SECONDS));
        // Cancelling from another thread must make the blocked build return null within 3 s and
        // leave isCancelled true.
        builder.cancel();
        thread.join(3000);
        assertFalse("build still waiting after cancel", thread.isAlive());
        assertNull(result[0]);
        assertTrue(builder.isCancelled());
    }

    @Test
    public void moveNextFollowsRepeatAndShuffleModes()
    {
        Playlist playlist = new Playlist.PlaylistBuilder("id", "List")
                .addTracks(new String[] { "a", "b", "c" }, null, null, new String[] { "file", "file", "file" }).build();
        playlist.setCurrent(2);
        // With repeat off, an automatic advance from the last track fails and stays put, while a
        // manual one wraps to 0.
        assertFalse(playlist.moveNext(Playlist.AdvanceMode.AUTOMATIC));
        assertTrue(playlist.moveNext(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, playlist.currentIndex());
        // ONE_TRACK keeps the index on an automatic advance; ALL_TRACKS wraps from the last track
        // to 0.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.moveNext(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, playlist.currentIndex());
        playlist.setCurrent(2);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.moveNext(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, playlist.currentIndex());

        // In shuffle, a manual move never stays on the current track, and across 60 fresh
        // two-track lists the first pick must have been both 0 and 1, so it is not fixed.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Set<Integer> firstPicks = new HashSet<>();
        for (int i = 0; i < 60; i++)
        {
            int before = playlist.currentIndex();
            playlist.moveNext(Playlist.AdvanceMode.MANUAL);
            assertNotEquals(before, playlist.currentIndex());
            Playlist fresh = new Playlist.PlaylistBuilder("id", "List").addTracks(new String[] { "a", "b" }, null, null, null).build();
            fresh.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            fresh.moveNext(Playlist.AdvanceMode.MANUAL);
            firstPicks.add(fresh.currentIndex());
        }
        assertEquals(new HashSet<>(Arrays.asList(0, 1)), firstPicks);
    }
}
