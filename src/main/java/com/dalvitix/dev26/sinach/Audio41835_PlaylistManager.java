/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * keeping the latest playlist in a static field that all three share. A load reads a file through
 * Playlist.PlaylistLoader and rejects it when its timestamp is older than the allowed age. An
 * expand builds a fuller playlist from four string-array resources and can then save it; a save
 * writes the current playlist to a named file. Each step records a LoadStatus in a volatile field
 * and in private SharedPreferences, which the static helpers read, and outcomes go out as local
 * broadcasts. A cancel request is handled on the main thread in onStartCommand, so it reaches a
 * job that is already running.
 */
package com.dalvitix.dev26.sinach;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves playlists on a worker thread
 * and reports the outcome through local broadcasts.
 */
public class Audio41835_PlaylistManager extends IntentService {
    /**
     * Broadcast actions below are built from this same prefix, and getActionPrefix exposes it to
     * code outside this class.
     */
    private static final String ACTION_PREFIX = "com.exampledev.dev26.sinach.Audio41835.PlaylistManager.";
    public static String getActionPrefix() { return ACTION_PREFIX; }
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Resource-ID extras are read with a default of 0 when absent.
     */
    private static final String EXTRA_FILES_RES_ID = "com.exampledev.dev26.sinach.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.exampledev.dev26.sinach.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.exampledev.dev26.sinach.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.exampledev.dev26.sinach.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = "com.exampledev.dev26.sinach.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.exampledev.dev26.sinach.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.exampledev.dev26.sinach.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.exampledev.dev26.sinach.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.exampledev.dev26.sinach.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String PREFS_NAME = "com.exampledev.dev26.sinach.Audio41835.PlaylistManager";

    /**
     * Static, so the playlist outlives each service instance for as long as the process lives;
     * load and expand write it, while expand and save read it.
     */
    private static Playlist currentPlaylist = null;
    static void setCurrentPlaylist(Playlist newPlaylist) { currentPlaylist = newPlaylist; }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    private static final String S_STATUS = "STATUS";

    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile Playlist.PlaylistLoader fileHandler = null;
    private volatile boolean cancelled = false;
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    private volatile Playlist.PlaylistBuilder expander = null;

    /**
     * Assigned in onCreate, which runs before any intent is handled.
     */
    private LocalBroadcastManager broadcastManager = null;

    public Audio41835_PlaylistManager() {
        super("Audio41835_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left alone, so a pending write is not dropped when the service stops;
        // a load is cancelled by setting the loader's state directly.
        if (status != LoadStatus.SAVING
        && fileHandler != null
        && (fileHandler.isPending() || fileHandler.isRunning()) ) fileHandler.state = Playlist.PlaylistLoader.State.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()) ) expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel acts at
        // once instead of waiting behind the current job. Nothing resets the flag afterwards, and
        // stopSelf ends this instance. The intent is still passed to super and queued, which is
        // why onHandleIntent has an empty cancel branch.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (fileHandler != null) fileHandler.state = Playlist.PlaylistLoader.State.CANCELLED;
            if (expander != null) expander.cancel();
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startID);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LoadStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means one day; createLoadIntent passes 0, which turns the age
                // check in loadPlaylist off.
                final long ttl = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty name fails before any loader is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, ttl);
                // Checked after loading because a cancel can arrive while the file is being read;
                // the builder check also covers a builder left from an earlier expand request.
                if (cancelled || (fileHandler != null && fileHandler.isCancelled())
                || (expander != null && expander.isCancelled()) ) {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // The broadcast carries the status that loadPlaylist set: STALE, NOT_FOUND or
                // ERROR_LOADING.
                if (playlist == null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    // Stored so later expand and save requests can work on it.
                    currentPlaylist = playlist;
                    if (currentPlaylist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                // Expanding needs a playlist from an earlier load or expand.
                Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist == null) {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistID = originalPlaylist.id;
                // All four IDs must be set, because getStringArray throws
                // Resources.NotFoundException for an unknown ID such as 0.
                int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Auto-save needs the flag and a non-empty name; a null name passes this test, but
                // savePlaylist then rejects it and broadcasts ERROR_SAVING.
                boolean autoSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist playlist = null;
                if (cancelled) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.id);
                    return;
                } else {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        // The new builder keeps the original's id, title and metadata, and adds
                        // tracks from the four arrays.
                        expander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.title);
                        if (expander != null) {
                            String[] trackFiles = resources.getStringArray(filesResID);
                            String[] trackTitles = resources.getStringArray(titlesResID);
                            String[] trackDescriptions = resources.getStringArray(descriptionsResID);
                            String[] trackTypes = resources.getStringArray(typesResID);
                            expander.description = originalPlaylist.description;
                            expander.coverArt = originalPlaylist.coverArt;
                            expander.artist = originalPlaylist.artist;
                            expander.genre = originalPlaylist.genre;
                            playlist = expander.addTracks(trackFiles, trackTitles
                                    , trackDescriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel can flag the builder while addTracks or build is running, so this is
                // checked before the null result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                    return;
                } else if (playlist == null) {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                    return;
                } else {
                    setStatus(LoadStatus.EXPANDED);
                    // AudioService gets the original playlist, before currentPlaylist is replaced
                    // by the expanded one.
                    AudioService.onPlaylistExpanded(originalPlaylist);
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Saving runs after the EXPANDED broadcast, so the status then moves on to
                    // SAVING and then SAVED or ERROR_SAVING.
                    if (autoSave) {
                        savePlaylist(playlist, filename);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(LoadStatus.SAVING);
                // Saves whatever currentPlaylist holds; a null playlist or a missing name ends in
                // an ERROR_SAVING broadcast.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null when the load fails, is cancelled or is too old, setting a status for each case
     * except cancellation, which the caller detects. It replaces fileHandler so that
     * onStartCommand and onDestroy can cancel this load.
     */
    private Playlist loadPlaylist(String filename, long ttl) {
        Playlist playlist = null;
        fileHandler = new Playlist.PlaylistLoader();
        if (fileHandler != null) try {
            // Taken before reading, so time spent loading does not count toward the age.
            final long now = System.currentTimeMillis();
            fileHandler.load(this, filename);
            if (fileHandler.isCancelled() ||
            fileHandler.isFailed() ) {
                // A cancel without a failure leaves the status at LOADING; onHandleIntent then
                // sets CANCELLED_LOADING.
                if (fileHandler.isFailed()) setStatus(LoadStatus.ERROR_LOADING);
                return null;
            }
            // Example: ttl 86,400,000 (one day), now 100,000,000 and timestamp 10,000,000 give age
            // 90,000,000, which is over ttl, so the file is STALE. A timestamp later than now
            // gives a negative age and is also treated as stale.
            if (ttl > 0) {
                long age = now - fileHandler.timestamp;
                if (age < 0 || age > ttl) {
                    setStatus(LoadStatus.STALE);
                    return null;
                }
            }
            playlist = fileHandler.createPlaylist(this);
            setStatus(LoadStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException fnfEx) {
            // FileNotFoundException is a subclass of IOException, so this catch must come before
            // the general one.
            setStatus(LoadStatus.NOT_FOUND);
        } catch (IOException ioEx) {
            ioEx.printStackTrace();
            setStatus(LoadStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * A null playlist or a null or empty name skips the write and falls through to the error
     * branch. The playlist is wrapped in a new loader that replaces fileHandler, and the SAVING
     * status stops onDestroy from cancelling it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(LoadStatus.SAVING);
            fileHandler = new Playlist.PlaylistLoader(playlist);
            if (fileHandler != null) {
                try {
                    fileHandler.save(this, filename);
                    saved = true;
                } catch (IOException ioEx) {
                    ioEx.printStackTrace();
                }
            } else return;
        }
        if (saved) {
            setStatus(LoadStatus.SAVED);
            final Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
        } else {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set first for broadcasts; commit writes synchronously, so a reader calling
     * getStatus sees the new value at once. Blocking here is acceptable because this runs on the
     * worker thread.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(S_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the saved value, which outlives the service, so it shows the last recorded step even
     * after the service has stopped. Enum.valueOf throws IllegalArgumentException if the stored
     * name is not a LoadStatus constant.
     */
    static LoadStatus getStatus(ContextWrapper context) {
        LoadStatus status = LoadStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(S_STATUS)) {
            status = Enum.valueOf(LoadStatus.class, prefs.getString(S_STATUS,
                    LoadStatus.UNKNOWN.name() ) );
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == LoadStatus.EXPANDING;
    }

    /**
     * These helpers treat the service as busy only for the in-progress statuses named in each one.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        LoadStatus status = getStatus(context);
        return status == LoadStatus.LOADING
                || status == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        LoadStatus status = getStatus(context);
        return status == LoadStatus.SAVING
                || status == LoadStatus.EXPANDING;
    }

    /**
     * Sets the max age to 0, so the loaded file is accepted however old it is; the caller must
     * still start the service with this intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio41835_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Reports the status currently held in the field; the filename and playlist id are added only
     * when they are not null.
     */
    private void broadcastError(String filename, String playlistID) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        broadcastManager.sendBroadcast(broadcast);
    }
}
