/*
 * Runs an Android service that keeps the map of cached audio downloads for the currently selected
 * cache file and hands the slow work to other services: FileDownloader fetches files,
 * AudioCacheSaver and AudioCacheLoader write and read cache files, and AudioCacheUpdater records a
 * finished download in a cache file that is no longer current. Commands arrive through
 * onStartCommand or through public methods on a bound instance, and the helpers' outcomes return
 * as local broadcasts to four inner receivers registered in onCreate and removed in onDestroy.
 * Those receivers update cacheMap, the pending-download set and the active-download count, then
 * rebroadcast events to listeners. Maps are handed to the saver through a static registry keyed by
 * file name, and unsaved changes are detected by comparing the last status-change time with the
 * start time of the last confirmed save. While started downloads remain active, the service stays
 * in the foreground with a progress notification.
 */
package com.dalvitix.dev26.sinach;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheListener {

    /**
     * Stamped with the wall-clock time whenever statusCallback reports a change and after each
     * applied load or merge. hasUnsavedChanges compares it with lastSaveTime; because both start
     * at zero, a new instance reports nothing to save until some status changes.
     */
    private long lastChangeTime;
    /**
     * Set only when the saver confirms the file that this service is waiting on, to the time that
     * save started, so changes made while it was in flight are still due.
     */
    private long lastSaveTime;
    /**
     * Wall-clock time at which startSave launched the saver for savingFileName; it is copied into
     * lastSaveTime only by the SAVED reply. Example: a change at 100, a save started at 150 and
     * another change at 170 leave lastSaveTime at 150 after SAVED, so 170 > 150 still counts as
     * unsaved.
     */
    private long saveStartTime;
    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and reused, so the text and progress set by one
     * PROGRESS broadcast stay until the next call changes them; startDownload clears the text
     * before entering the foreground.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Keys of the downloads this service is waiting on. It is created on first use by
     * trackPending, and every removal that empties it sets it back to null, which is why isPending
     * and the removal code test for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Count of downloads started by startDownload and not yet ended. Each start increments it, and
     * downloader or updater replies for pending or current-file keys decrement it. It is clamped
     * at zero, and reaching zero triggers saveIfChanged and stopForeground.
     */
    private int activeDownloads;

    /**
     * When non-null, receives each status change after the STATUS_CHANGE broadcast has been sent.
     */
    private AudioCacheListener.StatusListener statusListener;

    /**
     * Attached to every map this service creates or adopts. It turns the map's delete outcome into
     * a DELETED broadcast, or into an ERROR broadcast whose message names the path that could not
     * be removed.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleted(String fromUri, String toPath, boolean success) {
            if(success) {
                sendDeleted(fromUri, toPath);
            } else {
                sendErrorMessage(fromUri,
                        AudioCacheService.this.getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Map of the currently selected cache file, keyed by download URI. It is created here with
     * deleteCallback but gets statusCallback only in onCreate. It is replaced by switchToFile and
     * by merge-and-delete loads, and it is null after onDestroy.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);

    /**
     * Runs on every status change in cacheMap: it stamps lastChangeTime so the change counts as
     * unsaved, then broadcasts STATUS_CHANGE with the key and the status enum name. It uses
     * broadcastManager, which is why onCreate attaches it to cacheMap only after broadcastManager
     * is set.
     */
    private AudioCacheListener.StatusListener statusCallback = new AudioCacheListener.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.example.audioplayer.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.example.audioplayer.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.example.audioplayer.extra.FILE", key);
            broadcastManager.sendBroadcast(broadcastIntent);

            if(statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }

        }
    };

    /**
     * App-local broadcast bus, set in onCreate. Every outgoing event is sent on it and the four
     * inner receivers listen on it, so these events stay inside the process.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Cache file whose save is in flight, or the empty string when none is. startSave uses it to
     * skip a second save of the same file, and AudioCacheSaverReceiver ignores replies that name
     * any other file.
     */
    private String savingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Cache file whose load is in flight, or the empty string when none is. loadCache skips a
     * repeat request for it, and the loader's CANCELLED, FILE_NOT_FOUND and ERROR replies for a
     * normal load are acted on only when they name it.
     */
    private String loadingFileName;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Selected cache file, or the empty string when none is selected. It is the default name for
     * SAVE_CACHE and LOAD_CACHE, it tags every download request, and it decides whether a
     * downloader reply belongs to cacheMap.
     */
    private String currentFileName = "";
    /**
     * File to load once the current save ends, or the empty string when none is queued. The
     * saver's replies load it and clear it; loadCache and a normal LOADED reply clear it when that
     * same name is loaded directly.
     */
    private String nextFileName = "";

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            // Must equal the channel id given to the builder in getNotificationBuilder, because on
            // API 26 and later a notification is posted to the channel its builder names.
            final String channelId = "audio_cache";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            // Register the channel with the system.
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer has already built a map, so this only replaces a null map or the
        // shared EMPTY instance before statusCallback is attached, since statusCallback needs
        // broadcastManager from above.
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteCallback);
        }
        cacheMap.statusListener = statusCallback;

        // Each receiver is created and registered at most once per instance. Its filter lists the
        // actions its onReceive checks. CATEGORY_DEFAULT is added because an intent matches a
        // filter only if every one of the intent's categories is in it.
        if(downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.example.audioplayer.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.example.audioplayer.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.example.audioplayer.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        if(saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.example.audioplayer.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.example.audioplayer.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.example.audioplayer.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Marks no save as in flight; loadingFileName below is reset the same way.
                savingFileName = "";
            }
        }
        if(loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.example.audioplayer.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFileName = "";
            }
        }
        if(updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.example.audioplayer.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.example.audioplayer.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.example.audioplayer.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action is dereferenced directly, so every start intent must carry one. The branches
        // below compare it with the known actions, and an unknown action does nothing.
        String action = intent.getAction();

        // START and SET_ITEM do nothing here beyond creating the service if it is not already
        // running.
        if(action.equals("com.example.audioplayer.AudioCache.action.START")) {
        } else if(action.equals("com.example.audioplayer.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFileName. If both are empty, the
            // empty name reaches startSave, which ignores it.
            if((filename == null || filename.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            // With ONLY_IF_CHANGED true, the save runs only while lastChangeTime is later than
            // lastSaveTime. Without it, the save always goes ahead, subject to the checks in
            // startSave.
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.audioplayer.extra.ONLY_IF_CHANGED", false);
            if(!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if(action.equals("com.example.audioplayer.AudioCache.action.LOAD_CACHE")) {
            // Same fallback as for saving; an empty result makes loadCache do nothing.
            String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
            if((filename == null || filename.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            loadCache(filename);
        } else if(action.equals("com.example.audioplayer.AudioCache.action.SET_ITEM")) {
        } else if(action.equals("com.example.audioplayer.AudioCache.action.DOWNLOAD")) {
            // The extras go straight to startDownload and its boolean result is dropped; when
            // AUTOPLAY_INTENT is absent, null is passed.
            String urlStr = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.audioplayer.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT");
            startDownload(urlStr, overwrite, autoplay, autoplayIntent);
        } else if(action.equals("com.example.audioplayer.AudioCache.action.DELETE")) {
            // Deletion runs through deleteFromCache, and its outcome is reported by the DELETED or
            // ERROR broadcasts.
            String urlStr = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
            deleteFromCache(urlStr);
        }
        // START_NOT_STICKY: if the system kills the service, it is not recreated until another
        // start command arrives.
        return START_NOT_STICKY;
    }

    /**
     * Called from onDestroy and when the last active download ends. It always targets
     * currentFileName and does nothing when that name is empty or nothing has changed since the
     * last confirmed save.
     */
    private void saveIfChanged() {
        if(hasUnsavedChanges()) {
            saveCache(currentFileName);
        }
    }

        /**
         * Always saves the live cacheMap, whatever file name is given.
         */
        private void saveCache(String filename) {
            startSave(filename, cacheMap);
        }

            /**
             * Publishes the map in the static registry under filename before starting
             * AudioCacheSaver, so getCacheMap(filename) returns it while the save runs. On API 26
             * and later, ContextCompat.startForegroundService uses startForegroundService, which
             * requires the started service to call startForeground promptly.
             */
            private void startSave(String filename, AudioCacheMap map) {
                if(filename != null && filename.length() > 0) {
                    // A save already in flight for the same name is not restarted. Saving a
                    // different name replaces savingFileName, so AudioCacheSaverReceiver ignores
                    // the saver's later replies for the earlier name.
                    if(map != null && !filename.equals(savingFileName)) {
                        Intent intent = new Intent(this, AudioCacheSaver.class);
                        putCacheMap(filename, map);
                        intent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
                        savingFileName = filename;
                        saveStartTime = System.currentTimeMillis();

                        android.support.v4.content.ContextCompat.startForegroundService(this, intent);
                    }
                }
            }

    /**
     * Starts AudioCacheLoader for filename unless that name is already loading. The result comes
     * back to AudioCacheLoaderReceiver, which applies a normal load only if filename is still
     * currentFileName when the reply arrives.
     */
    final void loadCache(String filename) {
        if(filename != null && filename.length() > 0) {
            if(!filename.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
                loadingFileName = filename;
                startService(intent);

                // A direct load of the queued name takes the place of the queued load, so the
                // queue is cleared and the saver's replies do not load the file again.
                if(filename.equals(nextFileName)) {
                    nextFileName = "";
                }
            }
        }
    }

    /**
     * Static registry of maps by cache file name, shared by every instance and kept after
     * onDestroy. It is a ConcurrentHashMap created on first put. That type rejects null keys and
     * values, so putCacheMap removes an entry when given a null map.
     */
    static private Map<String, AudioCacheMap> cacheMaps = null;

    /**
     * Stores map under filename, or removes the entry when map is null; a null or empty filename
     * is ignored.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if(filename != null && filename.length() > 0) {
            if(cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if(cacheMaps != null) {
                if(map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }
    /**
     * Returns null for a null or empty name, before the first put, or when no map is stored under
     * filename.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if(filename != null && filename.length() > 0) {
            if(cacheMaps != null) {
                return cacheMaps.get(filename);
            }
        }
        return null;
    }

    /**
     * Asks AudioCacheLoader to load another cache file with MERGE_AND_DELETE set; the loader's
     * LOADED reply merges that file into the current map and deletes it. filename must be
     * non-null. Files already flagged by markNotFound, and the current file itself, are skipped.
     */
    public final void mergeAndDelete(String filename) {
        if(filename.length() > 0) {
            boolean notFound = false;
            if(filename.length() > 0) {
                SharedPreferences settings = getSharedPreferences(AUDIO_CACHE_PREFERENCES_KEY, MODE_PRIVATE);
                if(settings != null) {
                    // The flag is stored under the prefix plus the file name: for a file named
                    // old.cache the key is notfound_old.cache. It defaults to false when absent.
                    notFound = settings.getBoolean(AUDIO_CACHE_NOTFOUND_PREFIX + filename, false);
                }
            }
            if(!notFound) {
                if (!filename.equals(currentFileName)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
                    intent.putExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Private preferences file that holds one boolean per cache file that a merge found missing or
     * has already merged; markNotFound writes it and mergeAndDelete reads it.
     */
    private static final String AUDIO_CACHE_PREFERENCES_KEY = "AudioCacheService";
    private static final String AUDIO_CACHE_NOTFOUND_PREFIX = "notfound_";

    /**
     * Sets the not-found flag for filename so that later mergeAndDelete calls skip it. apply
     * writes to disk asynchronously, but later reads through SharedPreferences in this process
     * already see the new value.
     */
    private static void markNotFound(Context context, String filename) {
        if(filename != null && filename.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences(AUDIO_CACHE_PREFERENCES_KEY, MODE_PRIVATE);
            if(settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if(editor != null) {
                    editor.putBoolean(AUDIO_CACHE_NOTFOUND_PREFIX + filename,true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Makes filename current. If no map is registered for it, a new map is created, optionally
     * filled from the old one, registered and loaded. The loader's LOADED reply later calls this
     * method again with merge true and takes the second branch, merging the live map into whatever
     * map is registered under filename by then.
     */
    private void switchToFile(String filename, boolean merge) {
        AudioCacheMap newMap = getCacheMap(filename);
        if(newMap == null) {
            AudioCacheMap oldMap = cacheMap;
            cacheMap = new AudioCacheMap(deleteCallback);
            if(merge && oldMap != null) {
                cacheMap.merge(oldMap);
            }
            cacheMap.statusListener = statusCallback;
            putCacheMap(filename, cacheMap);
            loadCache(filename);
        } else {
            newMap.deleteCallback = deleteCallback;
            newMap.statusListener = statusCallback;
            // The identity check stops a map from being merged into itself, which happens when the
            // map registered in the first branch is still the one in the registry.
            if(merge && cacheMap != null && newMap != cacheMap) {
                newMap.merge(cacheMap);
            }
            cacheMap = newMap;
        }
        // Set after the load has been requested. The loader's reply arrives later by broadcast and
        // is applied only if its name matches this value.
        currentFileName = filename;
    }

    /**
     * filename must be non-null. Re-selecting the current file does nothing. The first selection
     * merges the unnamed map into the chosen file, keeping items gathered before any file was
     * chosen. Later selections first save the current map under its own name and then switch
     * without merging. With no current map, the switch happens directly.
     */
    public final void selectFile(String filename) {
        if(filename.length() > 0) {
            if(cacheMap != null) {
                if(filename.equals(currentFileName)) {
                    return;
                }
                if(currentFileName == null || currentFileName.length() <= 0) {
                    switchToFile(filename, true);
                    return;
                }
                putCacheMap(currentFileName, cacheMap);
                saveCache(currentFileName);
            }
            switchToFile(filename, false);
        }
    }

    /**
     * Strictly later only: if lastChangeTime and lastSaveTime are both 200, nothing counts as
     * unsaved.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Adds the key to a lazily created ArraySet, so adding a key twice keeps one entry. It is
     * called when a download starts and when the downloader reports DOWNLOADING.
     */
    private void trackPending(String downloadKey) {
        if(pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<String>();
        }
        pendingDownloads.add(downloadKey);
    }

    final boolean isPending(String downloadKey) {
        return (pendingDownloads != null
                && downloadKey != null
                && pendingDownloads.contains(downloadKey));
    }

    /**
     * Plain download request with no overwrite and no autoplay; returns the same result as
     * startDownload.
     */
    public final boolean queueDownload(String downloadKey) {
        return startDownload(downloadKey, false, false, null);
    }

    /**
     * Shared builder on the audio_cache channel. The notification is ongoing, alerts only once so
     * progress updates stay silent, and shows the download icon without a timestamp.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
                    .setContentTitle( getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the key is already pending, when it is cached without overwrite and its
     * file exists, or when a download was started. Returns false when there is no map, the key is
     * null or empty, or storage is not writable. Here, overwrite only bypasses the cached check.
     */
    public final boolean startDownload(final String downloadKey, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if(isPending(downloadKey)) {
            return true;
        }

        if(cacheMap != null && downloadKey != null && downloadKey.length() > 0) {
            // A cached entry whose file is missing falls through and is downloaded again.
            if (!overwrite && cacheMap.isCached(downloadKey)) {
                String destination = cacheMap.getPath(downloadKey);
                if (new File(destination).exists()) {
                    // The existing file is reported with status READY and an ALREADY_IN_CACHE
                    // broadcast instead of a download; neither the pending set nor the active
                    // count changes.
                    cacheMap.setStatus(downloadKey, CacheItem.CacheStatus.READY);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.example.audioplayer.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.example.audioplayer.extra.FROM_URI", downloadKey);
                    broadcastIntent.putExtra("com.example.audioplayer.extra.TO_PATH", destination);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return true;
                }
            }
            if (CacheSettings.isStorageWritable()) {
                Notification notification = getNotificationBuilder().setContentText("").build();

                // Each completion reply decrements this count. All downloads share one
                // notification id, so starting another download updates the same foreground
                // notification instead of adding a second one.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);

                cacheMap.setStatus(downloadKey, CacheItem.CacheStatus.QUEUED);
                // Creates the cache directory and any missing parents; does nothing when the
                // directory already exists.
                new File(cacheMap.getDirectory()).mkdirs();
                // The chosen path is stored in the map first and then read back for TO_PATH, so
                // the downloader and later getCachePath calls see the same value.
                String destination = cacheMap.createPath(downloadKey);
                cacheMap.setPath(downloadKey, destination);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.example.audioplayer.extra.FROM_URI", downloadKey);
                intent.putExtra("com.example.audioplayer.extra.TO_PATH", cacheMap.getPath(downloadKey));
                intent.putExtra("com.example.audioplayer.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.example.audioplayer.extra.AUTOPLAY", autoplay);
                // Tags the download with the file that is current now. When replies arrive,
                // FileDownloaderReceiver compares this tag with currentFileName and forwards
                // DOWNLOADED replies for other files to AudioCacheUpdater.
                intent.putExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.example.audioplayer.extra.TIMESTAMP", System.currentTimeMillis());
                if(autoplayIntent != null) {
                    intent.putExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT",autoplayIntent);
                }
                // The downloader always receives false here, whatever the overwrite argument; that
                // argument only controls the cached shortcut above.
                intent.putExtra("com.example.audioplayer.extra.OVERWRITE", false);
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra("com.example.audioplayer.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                startService(intent);
                // The key becomes pending once the downloader is started, so a second call for it
                // returns true at the top without starting another download.
                trackPending(downloadKey);
                return true;
            }
        }
        return false;
    }

    /**
     * Only a QUEUED or DOWNLOADING item is cancelled. The request goes to FileDownloader with a
     * timestamp and the current file, and the map status changes only when the CANCELLED reply
     * arrives.
     */
    public final void cancelDownload(String downloadKey) {
        if(cacheMap != null) {
            if (downloadKey != null && downloadKey.length() > 0) {
                CacheItem.CacheStatus status = cacheMap.getStatus(downloadKey);
                if (status == CacheItem.CacheStatus.QUEUED
                        || status == CacheItem.CacheStatus.DOWNLOADING) {
                    Intent serviceIntent = new Intent("com.example.audioplayer.FileDownloader.action.CANCEL", null,
                            getApplicationContext(), FileDownloader.class);
                    serviceIntent.putExtra("com.example.audioplayer.extra.FROM_URI", downloadKey);
                    serviceIntent.putExtra("com.example.audioplayer.extra.TIMESTAMP", System.currentTimeMillis());
                    serviceIntent.putExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    startService(serviceIntent);
                }
            }
        }
    }

    /**
     * Returns whether a deletion was attempted: true once the item is cached and storage is
     * writable, even if the stored path is empty or the background delete later fails. Outcomes
     * are reported by DELETED or ERROR broadcasts.
     */
    public final boolean deleteFromCache(final String downloadKey) {
        boolean deleting = (cacheMap != null
                && downloadKey != null
                && downloadKey.length() > 0
                && CacheSettings.isStorageWritable()
                && cacheMap.isCached(downloadKey)
        );
        if(deleting) {
            final String filepath = cacheMap.getPath(downloadKey);
            if(filepath != null && filepath.length() > 0) {
                // The callback reads the cacheMap field when it runs, so if the current file has
                // changed in the meantime, the update goes to the new map.
                if(new File(filepath).exists()) {
                    new DeleteFilesTask(new DeleteFilesTask.DeleteFilesCallback() {
                        @Override
                        public void onResult(boolean success) {
                            if(success) {
                                cacheMap.setCached(downloadKey, false);
                                cacheMap.setStatus(downloadKey, CacheItem.CacheStatus.READY);

                                sendDeleted(downloadKey, filepath);
                            } else {
                                sendErrorMessage(downloadKey,
                                        AudioCacheService.this.getString(R.string.unable_to_delete_file, filepath));
                            }
                        }
                    }).execute(filepath);
                } else {
                    // The file is already gone, so the entry is marked uncached at once and no
                    // DELETED broadcast is sent.
                    cacheMap.setCached(downloadKey, false);
                    cacheMap.setStatus(downloadKey, CacheItem.CacheStatus.READY);
                }
            }
        }
        return deleting;
    }

    /**
     * These accessors delegate to cacheMap. When it is null, as after onDestroy, they fall back to
     * an empty item, false, the empty path, or no change.
     */
    public final CacheItem getCacheItem(String downloadKey) {
        if(cacheMap == null) {
            return CacheItem.empty();
        }
        return cacheMap.getItem(downloadKey);
    }

    public final boolean hasItem(String downloadKey) {
        if(cacheMap == null) {
            return false;
        }
        return cacheMap.hasItem(downloadKey);
    }

    public final boolean isCached(String downloadKey) {
        if(cacheMap == null) {
            return false;
        }
        return cacheMap.isCached(downloadKey);
    }
    public final void setCached(String downloadKey, boolean cached) {
        if(cacheMap != null) {
            cacheMap.setCached(downloadKey, cached);
        }
    }
    public final void setCount(String downloadKey, int count) {
        if(cacheMap != null) {
            cacheMap.setCount(downloadKey, count);
        }
    }
    public final void setStatus(String downloadKey, CacheItem.CacheStatus status) {
        if(cacheMap != null) {
            cacheMap.setStatus(downloadKey, status);
        }
    }
    public final String getCachePath(String downloadKey) {
        if(cacheMap == null) {
            return "";
        }
        return cacheMap.getPath(downloadKey);
    }

    /**
     * Each bind returns a new LocalBinder that wraps this service, so a bound client can call the
     * public methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * Receivers are unregistered first so that no helper reply reaches a service being torn down.
     * Unsaved changes are then saved while cacheMap still exists. Finally the callbacks are
     * detached, because the map stays in the static registry and could otherwise call back into
     * this instance.
     */
    @Override
    public void onDestroy() {
        if(downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if(loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if(updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // startSave registers the map in cacheMaps, so getCacheMap still returns it for the saver
        // after cacheMap is cleared below.
        saveIfChanged();

        if(cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Returning true makes the system call onRebind rather than onBind when clients bind again
     * after all of them have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Announces a finished download with its source URI and local path; both the downloader
     * receiver and the updater receiver call it.
     */
    final void sendDownloaded(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.audioplayer.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.audioplayer.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.example.audioplayer.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    /**
     * Announces that filename was loaded, or was merged into the current map.
     */
    final void sendLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.audioplayer.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    /**
     * Reports a cancelled save or load for filename.
     */
    final void sendCancelled(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.audioplayer.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    final void sendDeleted(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.audioplayer.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.audioplayer.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.example.audioplayer.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    /**
     * Generic error with FILE set to the empty string and no message. It is used for saver and
     * loader failures and for downloader errors that carry no text.
     */
    final void sendError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.audioplayer.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.audioplayer.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    /**
     * Per-item error that carries the failing key as FILE together with a readable message.
     */
    final void sendErrorMessage(String fromUri, String errorMessage) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.audioplayer.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.audioplayer.extra.ERROR_MESSAGE", errorMessage);
        broadcastIntent.putExtra("com.example.audioplayer.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Handles FileDownloader replies. A reply tagged with the current file is applied to cacheMap
     * even for keys the map lacks; a reply for another file is applied only if cacheMap already
     * holds the key. Only DOWNLOADED acts on the tagged file: when that file is not current,
     * AudioCacheUpdater is asked to record the download there.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcastMessage = intent.getAction();
            String filename = intent .getStringExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME");
            // A reply without a tag is never current; for DOWNLOADED it then fails the non-empty
            // filename check, so nothing is forwarded to AudioCacheUpdater.
            boolean currentFile = (filename != null && filename.equals(currentFileName));
            boolean updateFilesystem = !currentFile;

            if ("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADING".equals(broadcastMessage)) {
                String fromUriStr = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
                if(fromUriStr != null && fromUriStr.length() > 0) {
                    if (currentFile || cacheMap.hasItem(fromUriStr)) {
                        String toPathStr = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
                        cacheMap.setStatus(fromUriStr, CacheItem.CacheStatus.DOWNLOADING);
                        // The key is marked pending here as well; if it already is, the set keeps
                        // a single entry.
                        trackPending(fromUriStr);

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.example.audioplayer.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.example.audioplayer.extra.FROM_URI", fromUriStr);
                        broadcastIntent.putExtra("com.example.audioplayer.extra.TO_PATH", toPathStr);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            if ("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADED".equals(broadcastMessage)) {
                String fromUriStr = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
                if (fromUriStr != null && fromUriStr.length() > 0) {
                    if (currentFile || cacheMap.hasItem(fromUriStr)) {
                        String toPathStr = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
                        cacheMap.setCached(fromUriStr, true);
                        cacheMap.setStatus(fromUriStr, CacheItem.CacheStatus.DOWNLOADED);

                        // When the reply asks for autoplay, its PendingIntent is fired. A
                        // cancelled PendingIntent throws and is ignored, so playback simply does
                        // not start.
                        boolean autoplay = intent.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false);
                        if(autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignored
                                }
                            }
                        }
                        // Evaluated before the removal below, because after the removal isPending
                        // would be false and the decrement would be skipped.
                        boolean wasPending = currentFile || isPending(fromUriStr);
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(fromUriStr);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // DOWNLOADED is broadcast whether or not the key was pending.
                        sendDownloaded(fromUriStr, toPathStr);

                        // When the last active download finishes, unsaved changes are saved to
                        // currentFileName and the service leaves the foreground, which removes the
                        // notification. The clamp keeps extra replies from pushing the count below
                        // zero.
                        if(wasPending) {
                            activeDownloads--;
                            if(activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // the download belongs to another cache file: let the updater
                    // mark it as downloaded in that file
                    if (updateFilesystem) {
                        // All three values must be non-empty; otherwise nothing is forwarded.
                        String toPathStr = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
                        if(filename != null && filename.length() > 0
                                && fromUriStr != null && fromUriStr.length() > 0
                                && toPathStr != null && toPathStr.length() > 0
                                ) {
                            Intent serviceIntent = new Intent("com.example.audioplayer.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if(intent != null) {
                                // All downloader extras, including AUTOPLAY and AUTOPLAY_INTENT,
                                // are copied first; the file, KEY and PATH extras are then set
                                // explicitly.
                                serviceIntent.putExtras(intent.getExtras());
                            }
                            serviceIntent.putExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME", filename);
                            serviceIntent.putExtra("com.example.audioplayer.extra.KEY", fromUriStr);
                            serviceIntent.putExtra("com.example.audioplayer.extra.PATH", toPathStr);

                            // The updater's result comes back through AudioCacheUpdaterReceiver,
                            // which does the pending and active-count bookkeeping for keys this
                            // reply did not settle.
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            }
            if ("com.example.audioplayer.FileDownloader.broadcast.PROGRESS".equals(broadcastMessage)) {
                String fromUriStr = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
                if(fromUriStr != null && fromUriStr.length() > 0) {
                    if (currentFile || cacheMap.hasItem(fromUriStr)) {
                        long progressBytes = intent.getLongExtra("com.example.audioplayer.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.example.audioplayer.extra.TOTAL_BYTES", 0);

                        String toPathString = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
                        // The notification shows the last path segment: /cache/song.mp3 gives
                        // song.mp3, a path with only backslashes such as dir\b.ogg gives b.ogg,
                        // and a path without separators is shown whole. A missing path leaves the
                        // text empty.
                        String filenameText = "";
                        if (toPathString != null) {
                            int sep = toPathString.lastIndexOf('/');
                            if (sep < 0) {
                                sep = toPathString.lastIndexOf('\\');
                            }
                            if (sep >= 0) {
                                filenameText = toPathString.substring(sep + 1);
                            } else {
                                filenameText = toPathString;
                            }
                        }

                        // Byte counts are cast to int for the progress bar; with 5000000 bytes in
                        // total and 1250000 received, the bar stands at a quarter. Posting under
                        // the foreground notification's id replaces that notification instead of
                        // adding one.
                        Notification notification = getNotificationBuilder()
                                .setContentText(filenameText)
                                .setProgress((int) totalBytes, (int) progressBytes, false).build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            // Marks the item CANCELLED and does the same pending and active-count bookkeeping as
            // DOWNLOADED, but sends no DOWNLOADED-style broadcast.
            if ("com.example.audioplayer.FileDownloader.broadcast.CANCELLED".equals(broadcastMessage)) {
                String fromUriStr = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
                if(fromUriStr != null && fromUriStr.length() > 0) {
                    if (currentFile || cacheMap.hasItem(fromUriStr)) {
                        cacheMap.setStatus(fromUriStr, CacheItem.CacheStatus.CANCELLED);
                        if(currentFile || isPending(fromUriStr)) {
                            if(pendingDownloads != null) {
                                pendingDownloads.remove(fromUriStr);
                                if(pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if(activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.example.audioplayer.FileDownloader.broadcast.ERROR".equals(broadcastMessage)) {
                String fromUriStr = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
                if(fromUriStr != null && fromUriStr.length() > 0) {
                    if (currentFile || cacheMap.hasItem(fromUriStr)) {
                        cacheMap.setStatus(fromUriStr, CacheItem.CacheStatus.ERROR);
                        String message = intent.getStringExtra("com.example.audioplayer.extra.ERROR_MESSAGE");
                        // A non-empty message is sent with the failing key as FILE; otherwise
                        // sendError sends an empty FILE.
                        if(message != null && message.length() > 0) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.example.audioplayer.AudioCache.broadcast.ERROR");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.example.audioplayer.extra.ERROR_MESSAGE", message);
                            broadcastIntent.putExtra("com.example.audioplayer.extra.FILE", fromUriStr);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            sendError();
                        }
                        // Ends the download in the counters as for CANCELLED, after the error has
                        // been broadcast.
                        if(currentFile || isPending(fromUriStr)) {
                            if(pendingDownloads != null) {
                                pendingDownloads.remove(fromUriStr);
                                if(pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if(activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver replies and acts only on those that name savingFileName. All three
     * outcomes clear the in-flight name and start any queued load. Only SAVED moves lastSaveTime
     * forward, so after CANCELLED or ERROR any unsaved changes stay unsaved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcastMessage = intent.getAction();
            if ("com.example.audioplayer.AudioCacheSaver.broadcast.SAVED".equals(broadcastMessage)) {
                String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                if(filename != null && filename.equals(savingFileName)) {
                    lastSaveTime = saveStartTime;
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.example.audioplayer.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    savingFileName = "";
                    if(nextFileName != null && nextFileName.length() > 0) {
                        loadCache(nextFileName);
                        // Cleared even when loadCache skipped the name because it was already
                        // loading, so the queued load is not repeated.
                        nextFileName = "";
                    }
                }
            }
            if ("com.example.audioplayer.AudioCacheSaver.broadcast.CANCELLED".equals(broadcastMessage)) {
                String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                if(filename != null && filename.equals(savingFileName)) {
                    sendCancelled(filename);
                    savingFileName = "";
                    if(nextFileName != null && nextFileName.length() > 0) {
                        loadCache(nextFileName);
                        nextFileName = "";
                    }
                }
            }
            if ("com.example.audioplayer.AudioCacheSaver.broadcast.ERROR".equals(broadcastMessage)) {
                String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                if(filename != null && filename.equals(savingFileName)) {
                    sendError();
                    savingFileName = "";
                    if(nextFileName != null && nextFileName.length() > 0) {
                        loadCache(nextFileName);
                        nextFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies. LOADED has two modes: a merge-and-delete load folds
     * another file into the current map, and a normal load is applied only if its file is still
     * currentFileName. For a normal load, CANCELLED, FILE_NOT_FOUND and ERROR matter only when
     * they name the load in flight.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcastMessage = intent.getAction();
            if ("com.example.audioplayer.AudioCacheLoader.broadcast.LOADED".equals(broadcastMessage)) {
                String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                if(filename != null && filename.length() > 0) {
                    // mergeAndDelete sends this flag to the loader. A reply carrying it is handled
                    // as a merge of another file; otherwise it is handled as a normal load.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", false);
                    if(mergeAndDelete) {
	                    if (filename != null && filename.length() > 0) {
	                        if (!filename.equals(currentFileName)) {
	                            // Nothing happens unless a map is registered under filename when
	                            // the reply arrives. That map then becomes current, with both
	                            // callbacks attached and the live map merged into it.
	                            AudioCacheMap loadedMap = getCacheMap(filename);
	                            if (loadedMap != null) {
	                                if(loadedMap != null) {
	                                    loadedMap.deleteCallback = deleteCallback;
	                                    loadedMap.statusListener = statusCallback;
	                                    if (loadedMap != cacheMap && cacheMap != null) {
	                                        loadedMap.merge(cacheMap);
	                                    }
	                                    cacheMap = loadedMap;
	                                    // The merged map is registered under the current file
	                                    // name, so the registry entry for the current file is the
	                                    // map that now holds the merged items.
	                                    AudioCacheService.putCacheMap(currentFileName, cacheMap);
	                                }

	                                // The merged file lives in the app's private files directory
	                                // and is handed to DeleteFilesTask; the outcome is not used.
	                                File targetFile = getFileStreamPath(filename);
	                                final String filePath = targetFile.getAbsolutePath();
	                                if (targetFile.exists()) {
	                                    new DeleteFilesTask(new DeleteFilesTask.DeleteFilesCallback() {
	                                        @Override
	                                        public void onResult(boolean success) {
	                                            // result is not used
	                                        }
	                                    }).execute(filePath);
	                                }
	                                // Flagging the file stops later mergeAndDelete calls from
	                                // loading it again, and dropping its registry entry stops
	                                // getCacheMap from returning it.
	                                markNotFound(AudioCacheService.this, filename);
	                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
	                                    cacheMaps.remove(filename);
	                                }

	                                // The merge adds items that have not been saved yet, so the
	                                // change time is stamped to make hasUnsavedChanges true;
	                                // loadingFileName is left unchanged in this mode.
	                                lastChangeTime = System.currentTimeMillis();
	                                sendLoaded(filename);
	                            }
	                        }
	                    }
                    } else if (filename.equals(currentFileName)) {
                        // Runs switchToFile a second time. The file now has a registered map, so
                        // the live map is merged into it and that map becomes current.
                        switchToFile(filename, true);
                        if (filename.equals(nextFileName)) {
                            nextFileName = "";
                        }

                        // The merge may add items, so the change time is stamped to make them
                        // count as unsaved before LOADED is sent and the load is marked finished.
                        lastChangeTime = System.currentTimeMillis();
                        sendLoaded(filename);
                        loadingFileName = "";
                    }
                }
            }
            if ("com.example.audioplayer.AudioCacheLoader.broadcast.CANCELLED".equals(broadcastMessage)) {
                String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                if(filename != null && filename.equals(loadingFileName)) {
                    sendCancelled(filename);
                    loadingFileName = "";
                }
            }
            // In merge mode the missing file is flagged, so mergeAndDelete skips it from then on.
            // In normal mode only the load in flight reports a generic error.
            if ("com.example.audioplayer.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(broadcastMessage)) {
                String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", false);
                if(mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
	                if(filename != null && filename.equals(loadingFileName)) {
	                    sendError();
	                    loadingFileName = "";
	                }
                }
            }
            if ("com.example.audioplayer.AudioCacheLoader.broadcast.ERROR".equals(broadcastMessage)) {
                String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", false);
                // A failed merge load changes nothing and does not flag the file, so a later
                // mergeAndDelete tries it again.
                if(mergeAndDelete) {
                } else {
	                if(filename != null && filename.equals(loadingFileName)) {
	                    sendError();
	                    loadingFileName = "";
	                }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads recorded in a cache file that is not
     * current. Every SAVED reply is broadcast as DOWNLOADED, but only a key that is still pending
     * is removed and ends an active download. CANCELLED and ERROR do that bookkeeping and
     * broadcast nothing.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcastMessage = intent.getAction();
            if ("com.example.audioplayer.AudioCacheUpdater.broadcast.SAVED".equals(broadcastMessage)) {
                String downloadKey = intent.getStringExtra("com.example.audioplayer.extra.KEY");
                if(downloadKey != null && downloadKey.length() > 0) {
                    String filePath = intent.getStringExtra("com.example.audioplayer.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false);
                    if(autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignored
                            }
                        }
                    }

                    // If FileDownloaderReceiver already settled this key because cacheMap held it,
                    // the key is no longer pending, and only the DOWNLOADED broadcast goes out.
                    if (isPending(downloadKey)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(downloadKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        sendDownloaded(downloadKey, filePath);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        sendDownloaded(downloadKey, filePath);
                    }

                }
            }
            if ("com.example.audioplayer.AudioCacheUpdater.broadcast.CANCELLED".equals(broadcastMessage)) {
                String downloadKey = intent.getStringExtra("com.example.audioplayer.extra.KEY");
                if (downloadKey != null && downloadKey.length() > 0) {
                    if (isPending(downloadKey)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(downloadKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }

                }
            }
            // Same bookkeeping as CANCELLED, with no error broadcast.
            if ("com.example.audioplayer.AudioCacheUpdater.broadcast.ERROR".equals(broadcastMessage)) {
                String downloadKey = intent.getStringExtra("com.example.audioplayer.extra.KEY");
                if(downloadKey != null && downloadKey.length() > 0) {
                    if(isPending(downloadKey)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(downloadKey);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }

                }
            }
        }
    }
}
