/*
 * Tests AudioCacheService end to end without a device: a local HTTP server from FileDownloaderTest
 * supplies 5 MiB files, a Recorder collects the cache service's and the cache loader's broadcasts
 * by the last part of their names, and every helper service the cache service starts is run by
 * hand in start order. Each test begins with a service already created and given START as start id
 * 1.
 */
package com.dalvitix.dev26.sinach;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import static com.dalvitix.dev26.sinach.FileDownloaderTest.MIB;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CacheServiceTest {
    /**
     * Action, broadcast and extra names are these prefixes plus one word, such as ACTION +
     * "DOWNLOAD".
     */
    static final String ACTION = "com.example.audioplayer.AudioCache.action.";
    static final String BROADCAST = "com.example.audioplayer.AudioCache.broadcast.";
    static final String EXTRA = "com.example.audioplayer.extra.";

    Application app = RuntimeEnvironment.getApplication();
    FileDownloaderTest.Server server;
    FileDownloaderTest.Recorder recorder;
    ServiceController<AudioCacheService> controller;
    AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        // Marks shared storage as mounted before the service is created.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = new FileDownloaderTest.Server();
        recorder = new FileDownloaderTest.Recorder(server, BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED",
                BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "DELETED", BROADCAST + "ERROR", BROADCAST + "SAVED",
                "com.example.audioplayer.AudioCacheLoader.broadcast.LOADED",
                "com.example.audioplayer.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        controller = Robolectric.buildService(AudioCacheService.class, new Intent(ACTION + "START")).create().startCommand(0, 1);
        service = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
        recorder.close();
        server.http.stop(0);
    }

    /**
     * Start ids continue from 2, since setUp used 1; each send takes the next one.
     */
    int startId = 2;

    void send(String action, String extra, String value) {
        service.onStartCommand(new Intent(ACTION + action).putExtra(EXTRA + extra, value), 0, startId++);
    }

    /** Plays Android's part: the service the cache service started next, run to its end. */
    <T extends android.app.IntentService> void runStarted(Class<T> type) {
        // Started services leave Robolectric's queue in start order, so a test that skips one must
        // pop it first, as the third test does, and the class check fails if the order changes.
        // handleIntent runs the service on the test thread; idling then delivers its broadcasts.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        Robolectric.buildIntentService(type, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadThenAlreadyInCacheThenDelete() throws InterruptedException {
        String key = server.url("/song.mp3");
        send("DOWNLOAD", "FROM_URI", key);
        // The first DOWNLOAD starts FileDownloader; the 5 MiB length comes from the server's
        // default response.
        runStarted(FileDownloader.class);

        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), recorder.names());
        String path = recorder.last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        assertTrue(path, path.startsWith(service.cacheMap.getDirectory() + "/"));
        assertEquals(5 * MIB, new File(path).length());
        assertTrue(service.isCached(key));
        assertEquals(path, service.getCachePath(key));

        // A repeat request for a cached key is answered by the service alone: a third broadcast,
        // no new service, and the service leaves the foreground.
        send("DOWNLOAD", "FROM_URI", key);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ALREADY_IN_CACHE", recorder.names().get(2));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());

        send("DELETE", "FROM_URI", key);
        // await polls the main looper for up to 10 seconds until a fourth broadcast has arrived.
        FileDownloaderTest.await(() -> recorder.names().size() == 4);
        assertEquals("DELETED", recorder.names().get(3));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(key));
    }

    @Test
    public void saveCacheThenLoadCacheBringsTheEntriesBack() throws InterruptedException {
        String key = "http://localhost/a.mp3";
        // One DOWNLOADED entry, marked cached with count 3 and a path, plus a QUEUED entry without
        // a path; all of these must survive a save and a load.
        service.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
        service.setCached(key, true);
        service.setCount(key, 3);
        service.cacheMap.setPath(key, "/music/a.mp3");
        service.setStatus("http://localhost/b.mp3", CacheItem.CacheStatus.QUEUED);

        send("SAVE_CACHE", "FILENAME", "saved.dat");
        Thread.sleep(5);
        // a change made while the save is in flight is still due afterwards
        service.setStatus("http://localhost/c.mp3", CacheItem.CacheStatus.QUEUED);
        runStarted(AudioCacheSaver.class);
        assertEquals(Arrays.asList("SAVED"), recorder.names());
        // This save asks for ONLY_IF_CHANGED; runStarted asserts that a saver still starts,
        // because of the c.mp3 change.
        service.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved.dat")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, startId++);
        runStarted(AudioCacheSaver.class);

        // Drops the map held for saved.dat, so the map found after loading is the one the loader
        // built.
        AudioCacheService.putCacheMap("saved.dat", null);
        send("LOAD_CACHE", "FILENAME", "saved.dat");
        runStarted(AudioCacheLoader.class);
        assertEquals("LOADED", recorder.names().get(2));
        AudioCacheMap loaded = AudioCacheService.getCacheMap("saved.dat");
        assertNotSame(service.cacheMap, loaded);
        CacheItem item = loaded.getItem(key);
        assertTrue(item.keep);
        assertEquals("/music/a.mp3", item.path);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
        assertEquals(3, item.count);
        assertEquals(CacheItem.CacheStatus.QUEUED, loaded.getStatus("http://localhost/b.mp3"));

        // A name with no file on disk gives FILE_NOT_FOUND as the fourth broadcast.
        send("LOAD_CACHE", "FILENAME", "missing.dat");
        runStarted(AudioCacheLoader.class);
        assertEquals("FILE_NOT_FOUND", recorder.names().get(3));

        // the first file chosen takes over the entries of the map in use
        service.selectFile("chosen.dat");
        assertTrue(service.hasItem(key));
    }

    /** A download tagged with a cache file that is no longer current is written into that file. */
    @Test
    public void downloadForAnotherCacheFileGoesThroughTheUpdater() {
        String key = server.url("/other.mp3");
        // The download is tagged with first.dat when it is requested; switching to second.dat
        // while it runs queues a loader, a saver and another loader around the downloader, which
        // the test pops in order.
        service.selectFile("first.dat");
        send("DOWNLOAD", "FROM_URI", key);
        service.selectFile("second.dat");
        shadowOf(app).getNextStartedService(); // the loader of first.dat, which does not exist yet
        runStarted(FileDownloader.class);
        shadowOf(app).getNextStartedService(); // the saver of first.dat
        shadowOf(app).getNextStartedService(); // the loader of second.dat
        runStarted(AudioCacheUpdater.class);

        String path = recorder.last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        assertEquals(5 * MIB, new File(path).length());
        // To check what reached disk, the held map for first.dat is dropped and a loader is run
        // directly with that name.
        AudioCacheService.putCacheMap("first.dat", null);
        Robolectric.buildIntentService(AudioCacheLoader.class,
                new Intent().putExtra(EXTRA + "FILENAME", "first.dat")).create().handleIntent();
        AudioCacheMap first = AudioCacheService.getCacheMap("first.dat");
        assertTrue(first.isCached(key));
        assertEquals(path, first.getPath(key));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, first.getStatus(key));
        // The map now in use, for second.dat, must not gain the key.
        assertFalse(service.hasItem(key));
    }
}
