/*
 * Keeps per-URL cache state (keep flag, file path, status, count) in a HashMap guarded by the
 * map's own monitor. Readers return defaults for unknown keys, and setters create the item on
 * demand through item(). setStatus and setPath do their side effects after releasing the lock:
 * setStatus tells statusListener, and setPath deletes a replaced file through DeleteFilesTask.
 * getDirectory and createPath build file locations under shared external storage.
 */
package com.dalvitix.dev26.sinach;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The items of one cache file by key (the audio source URL). The saver reads a map while the
 * service changes it, so every access holds the map's lock.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDeleted(String fromUri, String toPath, boolean success);
    }

    /** A shared empty map; listeners are never attached to it. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public AudioCacheListener.StatusListener statusListener;
    public DeleteCallback deleteCallback;
    /** Written and read as a whole by the saver, loader and updater, under the map's lock. */
    final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /** Adds the entries of other, which replace those under the same key. */
    public synchronized void merge(AudioCacheMap other) {
        // other's lock is held during the copy so its items can't change midway; putAll shares the
        // CacheItem objects rather than copying them.
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        // Only the keep flag counts: an item that exists with keep false is not cached.
        return item != null && item.keep;
    }

    /** "" for an unknown key. */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        // A known key with a null path also gives "".
        return item == null || item.path == null ? "" : item.path;
    }

    public synchronized CacheItem.CacheStatus getStatus(String key) {
        CacheItem item = items.get(key);
        return item == null ? CacheItem.CacheStatus.NONE : item.status;
    }

    /** Never null: an unknown key gives an empty item. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A known key returns the stored item itself, not a copy.
        return item == null ? CacheItem.empty() : item;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /** Creates the item if it is missing and tells statusListener. */
    public void setStatus(String key, CacheItem.CacheStatus status) {
        // Only the write is locked; the listener runs after the lock is released, so it can call
        // back into the map.
        synchronized (this) {
            item(key).status = status;
        }
        // Read once into a local, so a concurrent change to null between the check and the call
        // can't cause a null call.
        AudioCacheListener.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setCached(String key, boolean cached) {
        item(key).keep = cached;
    }

    public synchronized void setCount(String key, int count) {
        item(key).count = count;
    }

    /**
     * A file left at the item's former path is deleted, and deleteCallback hears of it, so a
     * replaced download does not stay in the cache directory.
     */
    public void setPath(final String key, String path) {
        // oldPath is captured under the same lock as the write, so the deletion targets exactly
        // the path that was replaced.
        final String oldPath;
        synchronized (this) {
            CacheItem item = item(key);
            oldPath = item.path;
            item.path = path;
        }
        // Deletes only when the former path was non-empty, differs from the new one and still
        // exists; e.g. setting the same path twice deletes nothing.
        if (oldPath != null && oldPath.length() > 0 && !oldPath.equals(path) && new File(oldPath).exists()) {
            new DeleteFilesTask(new DeleteFilesTask.DeleteFilesCallback() {
                @Override
                public void onResult(boolean success) {
                    // Read when the deletion finishes, so the callback set at that moment is told,
                    // not the one set at setPath.
                    DeleteCallback callback = deleteCallback;
                    if (callback != null) {
                        callback.onDeleted(key, oldPath, success);
                    }
                }
            }).execute(oldPath);
        }
    }

    /** The app's cache directory on the shared storage (see CacheSettings). */
    public String getDirectory() {
        // Built as external storage + Android/data/<this class's package>/cache/audio; the
        // directory is not created here.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/"
                + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getAbsolutePath();
    }

    /** A file in getDirectory() named after the URL, with the key's hash against name clashes. */
    public String createPath(String key) {
        // Integer.toHexString prints a negative hash in unsigned form, so the prefix has no minus
        // sign; e.g. a URL ending in song.mp3 gives "<hex hash>_song.mp3".
        String name = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /**
     * Callers must hold the map's lock; a missing key gets a fresh CacheItem inserted.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }
}
