/*
 * Loads a saved cache file on a worker thread. onHandleIntent calls read and registers the result
 * with AudioCacheService.putCacheMap under the filename. It then answers with a local broadcast
 * whose action ends in the outcome. read is shared with AudioCacheUpdater, which falls back to it
 * when no map is registered. The format read is the one AudioCacheSaver.write produces.
 */
package com.dalvitix.dev26.sinach;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

/**
 * Reads the app's private cache file FILENAME, registers its map with
 * AudioCacheService.putCacheMap and then answers LOADED, or FILE_NOT_FOUND or ERROR. The
 * MERGE_AND_DELETE flag goes back with the answer.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_MERGE_AND_DELETE = "com.example.audioplayer.extra.MERGE_AND_DELETE";
    private static final String BROADCAST_PREFIX = "com.example.audioplayer.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        // Starts as ERROR and changes only after putCacheMap returns, so a failed read never
        // registers a partial map.
        String result = "ERROR";
        try {
            AudioCacheService.putCacheMap(filename, read(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheSaver.EXTRA_FILENAME, filename);
        // The flag is echoed from the request, and is false when the request lacks it.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** The map AudioCacheSaver.write wrote; FileNotFoundException when there is none. */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            // Copies the whole file in 8 KB chunks until read reports the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // getJSONObject throws JSONException when a value is not an object, which fails the
            // whole load rather than skipping that entry.
            JSONObject entry = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            // Missing fields fall back to false, "" and 0, and a missing status to NONE, so
            // partial entries still load.
            item.keep = entry.optBoolean("keep");
            item.path = entry.optString("path");
            item.status = CacheItem.CacheStatus.valueOf(entry.optString("status", "NONE"));
            item.count = entry.optInt("count");
            map.items.put(key, item);
        }
        return map;
    }
}
