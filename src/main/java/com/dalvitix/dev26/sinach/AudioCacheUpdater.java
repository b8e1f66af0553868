/*
 * Records one finished download. onHandleIntent takes the map registered in AudioCacheService, or
 * else the map read from the file through AudioCacheLoader.read, or else an empty map. It applies
 * keep, path and DOWNLOADED, and writes the whole map back with AudioCacheSaver.write. The SAVED
 * or ERROR broadcast copies all of the request's extras.
 */
package com.dalvitix.dev26.sinach;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as cached and DOWNLOADED at PATH in the cache file
 * AUDIO_CACHE_FILENAME (its registered map, or else the file) and saves that file. The answer,
 * SAVED or ERROR, carries the request's extras back.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String BROADCAST_PREFIX = "com.example.audioplayer.AudioCacheUpdater.broadcast.";
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /** Started with startForegroundService, so it goes to the foreground at once. */
    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.audioplayer.extra.KEY");
        String path = intent.getStringExtra("com.example.audioplayer.extra.PATH");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file is not an error, because the first download creates it; this
                    // fresh map has no listeners, so setStatus tells no one.
                    map = new AudioCacheMap(null);
                }
            }
            // setPath may delete a file at the key's former path, and setStatus comes last, so a
            // listener sees keep and path already set.
            map.setCached(key, true);
            map.setPath(key, path);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            AudioCacheSaver.write(this, filename, map);
            result = "SAVED";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every extra gives receivers KEY, PATH and the filename back alongside the
        // outcome.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
