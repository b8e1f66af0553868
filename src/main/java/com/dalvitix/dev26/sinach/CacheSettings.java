/*
 * Static checks of the shared external storage state that decide whether the cache may be read and
 * whether downloads may be written.
 */
package com.dalvitix.dev26.sinach;

import android.os.Environment;

/**
 * Whether the audio cache can be used, read from the state of the shared storage that holds the
 * cache directory (see AudioCacheMap.getDirectory).
 */
public final class CacheSettings {

    public static boolean isStorageWritable() {
        // Only the fully mounted state counts; read-only, removed or unmounted storage all return
        // false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Cached files can be played while the storage is mounted, even read-only. */
    public static boolean isCacheAvailable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /** Queued items are fetched only where they can be stored. */
    public static boolean isAutoDownloadEnabled() {
        return isStorageWritable();
    }
}
