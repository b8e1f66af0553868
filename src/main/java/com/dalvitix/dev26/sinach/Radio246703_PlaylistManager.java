/*
 * Loads a saved playlist from a file, builds an expanded copy of the current playlist from
 * string-array resources, and writes a playlist back to a file, reporting each outcome through
 * local broadcasts. onHandleIntent handles requests one at a time on the IntentService worker
 * thread. ACTION_CANCEL is also caught earlier in onStartCommand on the main thread, so it can
 * flag the loader or builder that is already running. A loaded or expanded playlist is kept in a
 * static field that later EXPAND and SAVE requests read, so an expansion needs a prior successful
 * load or a call to setLoadedPlaylist. Every status change is also written to shared preferences,
 * where the static query helpers read it from any context.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio246703_PlaylistManager extends IntentService {

	/**
	 * Current step of this instance. It is written on the worker thread and read in onDestroy on
	 * the main thread, hence volatile. It starts at UNKNOWN for every new instance, while the copy
	 * persisted in preferences carries over between instances.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;

	/**
	 * Request actions; these names and all broadcast names begin with the string returned by
	 * getActionPrefix.
	 */
	public static final String ACTION_LOAD = "com.dalvitix.dev26.sinach.Radio246703.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.dalvitix.dev26.sinach.Radio246703.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.dalvitix.dev26.sinach.Radio246703.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.dalvitix.dev26.sinach.Radio246703.PlaylistManager.action.CANCEL";

	/**
	 * Extra keys used both on incoming requests and on outgoing broadcasts; their prefix differs
	 * from the one shared by the action and broadcast names.
	 */
	public static final String EXTRA_FILENAME = "com.dalvitix.dev26.sinach.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev26.sinach.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev26.sinach.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Each extra carries the id of a string-array resource read during EXPAND. An absent extra
	 * defaults to 0, which names no resource, so every one of the four must be supplied.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev26.sinach.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev26.sinach.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev26.sinach.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev26.sinach.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Honoured only when the request also carries a filename other than the empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev26.sinach.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Carries the LoadStatus name on NOT_LOADED and ERROR broadcasts, so a receiver can tell, for
	 * example, STALE from NOT_FOUND.
	 */
	public static final String EXTRA_STATUS = "com.dalvitix.dev26.sinach.PlaylistManager.extra.STATUS";

	// broadcasts
	public static final String BROADCAST_PLAYLIST_LOADED = "com.dalvitix.dev26.sinach.Radio246703.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dalvitix.dev26.sinach.Radio246703.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.dalvitix.dev26.sinach.Radio246703.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.dalvitix.dev26.sinach.Radio246703.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.dalvitix.dev26.sinach.Radio246703.PlaylistManager.broadcast.ERROR";

	public Radio246703_PlaylistManager() {
		super("Radio246703_PlaylistManager");
	}

	/**
	 * Set in onCreate, which runs before any intent reaches onStartCommand or onHandleIntent.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives each service instance: the last loaded or expanded playlist, which
	 * EXPAND uses as its base and SAVE writes out.
	 */
	private static Playlist loadedPlaylist = null;

	
	static void setLoadedPlaylist(Playlist loaded) {
		loadedPlaylist = loaded;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// A loader created for saving is left alone while the status is SAVING, so the write in
		// progress is not marked cancelled; only a running or pending load is stopped.
		if (status != LoadStatus.SAVING && loader != null
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}

		// A builder still working is cancelled, so the worker thread sees isCancelled and reports
		// CANCELLED_EXPANDING instead of publishing a result.
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * Shared between the worker thread, which creates them, and the main thread, which cancels
	 * them from onStartCommand or onDestroy. loader is replaced by each load and by each save.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Set by ACTION_CANCEL; onHandleIntent checks it after a load and before an expansion starts.
	 */
	private volatile boolean cancelled;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(LoadStatus.LOADING);
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day; a value of 0 or less turns off the age check in
				// loadPlaylist.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A missing or empty filename fails at once with ERROR_LOADING, before any loader
				// is created.
				if (filename == null || "".equals(filename)) {
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist loaded = loadPlaylist(filename, maxAge);
				// Cancellation takes priority over any result: even a playlist that did load is
				// dropped and reported as CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(LoadStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (loaded == null) {
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					if (filename != null)
						broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				} else if (loaded != null) {
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Published before the broadcast is sent, so a receiver calling
					// getLoadedPlaylist sees the new playlist.
					loadedPlaylist = loaded;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(LoadStatus.EXPANDING);

				// The static field is read once, so the rest of this branch works on one snapshot
				// even if setLoadedPlaylist is called meanwhile.
				final Playlist base = loadedPlaylist;

				if (base == null) {
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				final String id = base.id;

				final int filesResId = intent.getIntExtra(
						EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);

				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				final boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expanded = null;

				// A cancel that arrived before this request began stops it before any resources
				// are read.
				if (cancelled) {
					setStatus(LoadStatus.CANCELLED_EXPANDING);
					broadcastError(null, base.id);
					return;
				} else if (base != null) {
					final Resources res = getResources();
					if (res != null) {
						// The builder keeps the base id and title, and the following lines copy
						// description, genre, artist and cover art, so the expanded playlist
						// differs from the base only in the tracks added.
						expander = new Playlist.PlaylistBuilder(
								base.id, base.title);
						if(expander != null) {
							final String[] files = res
									.getStringArray(filesResId);
							final String[] titles = res
									.getStringArray(titlesResId);
							final String[] descriptions = res
									.getStringArray(descriptionsResId);
							final String[] trackTypes = res
									.getStringArray(trackTypesResId);
							final Playlist.PlaylistBuilder builder = expander;
							builder.description = base.description;
							builder.genre = base.genre;
							builder.artist = base.artist;
							builder.coverArt = base.coverArt;
							expanded = builder.addTracks(files, titles, descriptions,
									trackTypes).build();
						}
					}
				}

				// Checked before the result, so a build that finished after a cancel is still
				// discarded.
				if (expander != null && expander.isCancelled()) {
					setStatus(LoadStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
				} else if (expanded != null) {
					setStatus(LoadStatus.EXPANDED);
					AudioService.onPlaylistExpanded(base);
					if (expanded != null) {
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaces the static playlist with the expanded one before the broadcast
						// goes out, so receivers and any later SAVE use it.
						loadedPlaylist = expanded;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					// Saving runs in the same worker call, after the EXPANDED broadcast, and sends
					// its own SAVED or error broadcast.
					if(shouldSave)
						savePlaylist(expanded, filename);
				} else {
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(LoadStatus.SAVING);
				// Saves whatever loadedPlaylist holds at this moment; with nothing loaded,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the file loads, the loader is neither cancelled nor failed, and
	 * the file is young enough. Every other path returns null; each of those records a status
	 * except a cancel, which leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist loaded = null;

		loader = new Playlist.PlaylistLoader();
		try {
			if (loader != null) {
				// Taken before loading, so time spent reading the file does not count toward the
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if(loader.isCancelled() || loader.isFailed()) {
					if(loader.isFailed())
						setStatus(LoadStatus.ERROR_LOADING);
					return null;
				}
				// With the default one-day limit of 86,400,000 ms, a file stamped 90,000,000 ms
				// before now gives an age above the limit, so the status becomes STALE and null is
				// returned. A timestamp in the future gives a negative age, which is also STALE.
				long age = now - loader.timestamp;
				if(maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(LoadStatus.STALE);
				} else {
					loaded = loader.createPlaylist(this);
					setStatus(LoadStatus.FRESH);
					AudioService.onPlaylistLoaded(loaded);
				}
			}
		} catch (FileNotFoundException ex) {
			// A missing file is reported as NOT_FOUND, apart from other I/O errors. This catch
			// must stay ahead of the IOException catch, because FileNotFoundException is its
			// subclass.
			setStatus(LoadStatus.NOT_FOUND);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(LoadStatus.ERROR_LOADING);
		}

		return loaded;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException while writing all fall through
	 * to ERROR_SAVING and an error broadcast. Only success returns early, after the SAVED
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {

			setStatus(LoadStatus.SAVING);
		
			// Stored in the shared loader field, replacing any loader from an earlier load;
			// because the status is SAVING, onDestroy does not mark it cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(LoadStatus.SAVED);
				final Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		} 
		setStatus(LoadStatus.ERROR_SAVING);
		broadcastError(filename, null);	
	}

	private static final String statusPrefsName = "com.dalvitix.dev26.sinach.Radio246703.PlaylistManager";

	/**
	 * Updates the in-memory status and persists it with commit, which writes synchronously, so
	 * getStatus sees the new value as soon as this returns.
	 */
	private void setStatus(LoadStatus newStatus) {
		this.status = newStatus;
		final SharedPreferences statusPrefs = getSharedPreferences(statusPrefsName, MODE_PRIVATE);
		if(statusPrefs != null) {
			final SharedPreferences.Editor editor = statusPrefs.edit();
			if(editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the persisted status rather than an instance field, so it answers even when no service
	 * instance exists. It returns UNKNOWN if no status was ever stored.
	 */
	static LoadStatus getStatus(ContextWrapper ctxWrapper) {
		LoadStatus status = LoadStatus.UNKNOWN;
		final SharedPreferences statusPrefs = ctxWrapper.getSharedPreferences(statusPrefsName, MODE_PRIVATE);
		if(statusPrefs != null && statusPrefs.contains("STATUS")) {
			status = LoadStatus.valueOf(statusPrefs.getString("STATUS", LoadStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper ctxWrapper) {
		return getStatus(ctxWrapper) == LoadStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {
		LoadStatus status = getStatus(ctxWrapper);
		return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
		LoadStatus status = getStatus(ctxWrapper);
		return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
	}
	
	/**
	 * Builds a LOAD request with a maximum age of 0, which turns off the staleness check, so a
	 * saved playlist of any age is accepted.
	 */
	static Intent createLoadIntent(Context c, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, c,
				Radio246703_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}
	
	/**
	 * Action and broadcast names begin with this string; the extra keys and the preferences name
	 * do not.
	 */
	public static String getActionPrefix() {
		return "com.dalvitix.dev26.sinach.Radio246703.PlaylistManager.";
	}

	/**
	 * Error broadcasts always carry the current status name. Filename and playlist id are added
	 * only when non-null, so receivers must allow for either being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}
}
