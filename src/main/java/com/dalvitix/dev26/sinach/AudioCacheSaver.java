/*
 * Persists a registered cache map. onHandleIntent looks up the map by filename in
 * AudioCacheService, serializes it with write, and broadcasts SAVED or ERROR with the filename.
 * write and notification are also used by AudioCacheUpdater, which shows the same kind of
 * foreground notification. The service enters the foreground in onCreate, before any intent is
 * handled.
 */
package com.dalvitix.dev26.sinach;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.putCacheMap) to the app's
 * private file of that name, and answers SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Also read and echoed by AudioCacheLoader and used as the broadcast extra, so all three name
     * the file with the same key.
     */
    static final String EXTRA_FILENAME = "com.example.audioplayer.extra.FILENAME";
    private static final String BROADCAST_PREFIX = "com.example.audioplayer.AudioCacheSaver.broadcast.";
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Started with startForegroundService, so it goes to the foreground at once. */
    @Override
    public void onCreate() {
        super.onCreate();
        // On Android 8 and later, the "audio_cache" channel must exist for this notification to be
        // shown.
        startForeground(NOTIFICATION_ID, notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        // With no registered map there is nothing to save: the answer is ERROR and the file is
        // left untouched.
        if (map != null) {
            try {
                write(this, filename, map);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** The small notification of a cache service at work, on the service's "audio_cache" channel. */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .setShowWhen(false)
                .build();
    }

    /** One JSON object: key to {keep, path, status, count}. */
    static void write(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        // The map's lock is held only while copying into JSON, so the map can keep changing during
        // the file write.
        synchronized (map) {
            for (Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
                CacheItem item = entry.getValue();
                // A null path makes org.json drop the "path" key, and read then sees "".
                json.put(entry.getKey(), new JSONObject().put("keep", item.keep).put("path", item.path)
                        .put("status", item.status.name()).put("count", item.count));
            }
        }
        // MODE_PRIVATE replaces the previous contents of the file in the app's private files
        // directory.
        try (OutputStream out = context.openFileOutput(filename, MODE_PRIVATE)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }
}
