/*
 * Runs one radio screen: a RecyclerView of the playlist plus a bottom bar that drives a bound
 * AudioService by sending it intents. onCreate either builds the playlist in place from resource
 * arrays or asks Radio246703_PlaylistManager to load or expand it; the manager's answers come back
 * as local broadcasts to PlaylistManagerReceiver. onStart binds the service and registers three
 * local receivers, and onStop saves, unbinds and unregisters them. State, position and now-playing
 * broadcasts update the bar only while this playlist matches the service's playlist. Track info is
 * fetched by MetadataTask subclasses behind managed dialogs, and ringtone-type sounds pass through
 * write-settings and storage permission steps. The trackInfo* fields and several flags round-trip
 * through the instance Bundle so a rotation can rebuild the screen.
 */
package com.dalvitix.dev26.sinach;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the adapter listener and callback so rows report taps (onTrackSelected) and
 * context-menu creation (onCreateTrackContextMenu) back here. The OnClickListener covers the bar
 * buttons and indicators, all dispatched by view id in onClick.
 */
public class Radio246703 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.PlaylistAdapterListener, PlaylistAdapter.PlaylistAdapterCallback
{    
    private static boolean sFirstRun = true;

    /**
     * Static, so every instance of this activity shares one helper; hasAppMenu asks it whether a
     * menu exists for the key passed there.
     */
    private static AndromoActivity.AppMenuHelper sHelper = new AndromoActivity.AppMenuHelper();
    
    //app menu
	@Override
	protected final boolean hasAppMenu() {
		return sHelper.hasMenu(this, "none");
	}
	
	//app class
	@Override
	public final String[] getActivityClasses() {
		// The class list comes from a string-array resource, so changing which activities belong
		// to the app needs no code change here.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Radio246703_activity_title);
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}
    
    /**
     * Lower-cases the fixed word and appends a suffix: "Radio" becomes "radio", then
     * "radio_event".
     */
    private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}	

    //
	// UI
	//
	
	private LocalBroadcastManager localBroadcastManager;
    
    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog fills its sections and
     * onSaveInstanceState reads its scroll offset. It stays null until that dialog is first
     * created.
     */
    private View trackInfoView;
    
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    
    /**
     * Set in onCreateOptionsMenu only when needRefreshAction is true, otherwise null; while null,
     * startRefreshAnimation can only record a request in startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    
    /**
     * Mirrors the last text passed to setTrackTitle, even when the title view is missing. It is
     * saved in the Bundle, re-shown in onCreate, and compared against the no_track string by the
     * Stopped and now-playing handlers.
     */
    private String statusText;

    /**
     * True when the track type and file resources say the manager must expand the playlist. It
     * picks the manager path over the in-place Builder in onCreate, and gates saving in onStop and
     * reloading in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Records a refresh-spinner request made before the menu item existed; onCreateOptionsMenu
     * starts the spinner when it sees this flag. It is saved across rotation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    
    /**
     * Ids for the managed dialog calls showDialog, onCreateDialog, onPrepareDialog and
     * removeDialog; the two values must stay distinct.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    
    /**
     * These starting values are replaced by applyToolbarColors, which runs at the end of onCreate
     * and again from setControlColors.
     */
    private int toolbarColor = 0xDFFFFFFF;
    private int toolbarTextColor = 0xDFFFFFFF;
    /**
     * Background of the control bar, kept from the last setControlColors call whose color was not
     * -1.
     */
    private int barColor;
    
	/**
	 * One day, sent as MAX_AGE_MILLISECS with the manager's LOAD action. onCreate sends 0 instead
	 * when track info was shown or being fetched before recreation.
	 */
	private static final long PLAYLIST_MAX_AGE_MS = DateUtils.DAY_IN_MILLIS;
    
    /**
     * Re-read from PodcastPreferences in every onStart, so a preference change made on another
     * screen is picked up when this one returns.
     */
    private StreamType streamType = StreamType.STREAM;
    
    //
    // Service objects
    //
    
    //flag to store whether we are attached to the audio service
  	private boolean serviceBound = false;

  	// keep track if we are currently binding the service
  	private boolean serviceBinding = false; 
  	//
  	// Audio service objects
  	//
    private AudioService audioService;
    /**
     * Created and registered in onStart, unregistered and nulled in onStop. The null checks keep
     * each start from registering a second receiver; the other two receivers follow the same
     * pattern.
     */
    private AudioServiceReceiver audioServiceReceiver;
    
    //flag to store whether we are attached to the AudioCacheService
   	private boolean cacheServiceBound;
   	//
	// AudioCacheService objects
	//
    private AudioCacheService audioCacheService;
    private AudioCacheListener cacheHandle;
    
    //
    // Ringtone service reference
    //
    private SetRingtoneReceiver setRingtoneReceiver;
    
    //
    // Playlist manager objects
    //
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and cleared in onStop, so a pending result can't reach the list after the screen
     * stops.
     */
    private CacheSyncTask cacheSyncTask;
    
    // track info dialog contents
    int trackInfoScrollY;
    /**
     * The trackInfo* strings hold the text of the info dialog. showTrackInfo writes them,
     * onPrepareDialog renders them, and the Bundle carries them across rotation so the dialog can
     * be redrawn without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
    /**
     * Track whose info is being fetched. The context menu (group 6) sets it before showing the
     * progress dialog, and it is saved as "GettingTrackInfo". It is cleared when the fetch
     * finishes, fails, or is cancelled, and in onDestroy.
     */
    AudioItem pendingAudioItem;
    /**
     * The running metadata task. onDestroy and the progress dialog's cancel listener cancel it;
     * showTrackInfo and the error callbacks drop it once it has answered.
     */
    MetadataTask trackInfoLoader;
    
    /**
     * A live item whose source equals this string makes hasNewTrackHtml false, so its info is
     * shown without fetching. volatile makes a write on one thread visible to reads on another.
     */
    volatile String lastBadHtml;

    /**
     * True while the info dialog is meant to be open. showTrackInfo sets it, and the dialog's OK
     * and cancel listeners clear it. Saved across rotation, it makes onCreate load the playlist
     * with max age 0.
     */
    boolean showingTrackInfo;

    /**
     * These views are looked up lazily and cached. onStop nulls seekBar and trackTitleView so they
     * are found again after a restart, and a null trackTitleView also tells refreshPlaybackUi to
     * refresh the title.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
    
    //ID of track to play automatically
    private int autoPlayTrack = -1;
    
    //only auto play on startup if there is no saved state.
    private boolean startupPlay;
    /**
     * The playlist shown in the list. It is replaced by the manager's loaded or expanded playlist,
     * or by the service's own object when the two match on connection.
     */
    private Playlist playlist;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    //selected track
    int trackIndex = -1;
    
    //Toast used for responding to indicator clicks
    private Toast toast = null;
    
    //ringtone/alarm/share features
    private boolean ringtoneEnabled = false;
    /**
     * Feature switches that decide which items onCreateTrackContextMenu adds and whether
     * onContextItemSelected acts. With these values only info and share appear, plus ringtone when
     * it is enabled and the device has telephony.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    
    //time text blinking
  	private boolean timeTextVisible = false;
  	/**
  	 * Created with no Looper argument, so it posts to the thread that builds the activity, the
  	 * main thread. Metadata callbacks use it to reach dialogs from any thread.
  	 */
  	private final Handler mainHandler = new Handler();
    
    //used to detect display rotation
    private int displayRotation = -1;
    
    // Controls the blinking animation for the time text
  	private BlinkController timeTextBlinker = new BlinkController(new Runnable()
  	{
  		// Each run flips the time text's visibility. Since timeTextVisible starts false, the first
  		// run hides the text. The stop paths set it VISIBLE again.
  		@Override
  		public final void run()
  		{
  			if (currentTimeView != null)
  			{
  				if (timeTextVisible)
  					currentTimeView.setVisibility(View.VISIBLE);
  				else
  					currentTimeView.setVisibility(View.INVISIBLE);
  				
  				// The flag is toggled after the view is set, so each run shows the opposite state
  				// to the run before it.
  				timeTextVisible = !timeTextVisible;
  			}
  		}
  	});
    
    // used to store permissions requests which
	// need to be resumed after a Settings activity
	private int pendingRequestGroup = -1;
	/**
	 * The menu group (1 ringtone, 2 notification, 3 alarm) and the track position waiting through
	 * the permission dialogs and the settings screen; -1 means nothing is pending. Every exit path
	 * resets both fields.
	 */
	private int pendingRequestItem = -1; 
	                 
    /**
     * Builds the screen: it inflates the control bar, wires the buttons and list, and restores the
     * saved fields. It then decides autoplay and obtains a playlist, in place or through the
     * manager. Service binding waits for onStart, so audioService is normally still null here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Radio246703_activity_title);
        
        //inflate player controls
  		ViewStub stub = findViewById(R.id.music_controls);
  		if (stub != null)
  		{
  			// With NO_ID the inflated root keeps the id from its own layout instead of taking one
  			// from the stub.
  			stub.setLayoutResource(R.layout.radio_controls);
  			stub.setInflatedId(View.NO_ID);
  			View inflated = stub.inflate();
  			if (inflated == null)
  			{
  				//there was an error
  				stub.setVisibility(View.GONE);
  			}
  		}
  		
  		//set playback controls
        if (playButton == null)
		{ 
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) 
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) 
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) 
		{
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) 
		{
			stopButton = findViewById(R.id.stop);
		}
		if (stopButton != null) 
		{
			stopButton.setOnClickListener(this);
		}

		// The layout must contain R.id.recycler; the next call has no null check.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        // Set when a track-info fetch was under way at save time; together with showingTrackInfo
        // it forces a fresh playlist load (max age 0).
        boolean loadingTrackInfo = false;

		//restore state on rotation
		if (savedInstanceState != null) 
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The keys read here must match those written in onSaveInstanceState; a missing key
			// yields null, false or the given default.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			
			pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingAudioItem != null)
			{
				loadingTrackInfo = true;
			}
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			//restore UI elements
			statusText = savedInstanceState.getString("StatusText");
			// The restored title is shown at once, before the service reconnects and sends fresh
			// text.
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			//restore flags
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// Autoplay stays on only for a fresh launch: restored state or a launch from the
		// notification turns it off. AutoPlayTrack defaults to -1, meaning no specific track;
		// either value is used up later by refreshPlaylistAdapter or by the service connection.
		boolean autoPlay = true;
		boolean fromNotification = false;
		final Intent intent = getIntent();
  		if (intent != null)
  		{
  			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
  			fromNotification = intent.getBooleanExtra("fromNotification", false);
  		}
  		if (savedInstanceState != null || fromNotification)
  		{
  			autoPlay = false;
  		}
  		
  		//don't autoplay when launching from
  		//notification
  		startupPlay = autoPlay;
		
		// Playlist
  		if (!Radio246703_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Expandable playlists always go through the manager's LOAD action; a NOT_LOADED
			// answer then triggers expansion.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio246703_track_types,
					R.array.Radio246703_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				
				// A stale playlist is acceptable up to one day old, but when the info dialog was
				// in play any saved copy is refused.
				long maxAgeMilliSecs = PLAYLIST_MAX_AGE_MS;
				if (showingTrackInfo || loadingTrackInfo)
				{
					maxAgeMilliSecs = 0;
				}
				
				loadPlaylist(maxAgeMilliSecs);
			}
			else
			{
				// Non-expandable playlists are built on the spot from the resource arrays, with
				// the saved shuffle mode, repeat off, and this class named as the player.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.storageFilename = "Radio246703/radio_playlist_355243_214224_246703";
				builder = builder.withResources(
						this,
						R.array.Radio246703_track_files,
						R.array.Radio246703_track_titles,
						R.array.Radio246703_track_descriptions,
						R.array.Radio246703_track_types);
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.playerClass = getClass().getName();
				playlist = builder.build();
						 
				// Autoplay in refreshPlaylistAdapter needs audioService, which is normally still
				// null here; then the service connection does the autoplay instead.
				refreshPlaylistAdapter();
			}		
		}
  		else // Playlist Manager active
  		{
  			// On a fresh start the expandable flag is recomputed; after rotation the Bundle has
  			// already supplied it and needRefreshAction.
  			if (savedInstanceState == null)
  			{
  				needRefreshAction = playlistExpandable = 
  				Playlist.isExpandable(this,
  						R.array.Radio246703_track_types,
  						R.array.Radio246703_track_files);
  			}
  			
  			// Shows the spinner for an expansion started earlier; if the menu doesn't exist yet,
  			// the request is deferred through startProgressWhenReady.
  			if (Radio246703_PlaylistManager.isExpanding(this))
  			{
  				startRefreshAnimation();
  			}
  		}		

        // Ensure that we can control the music stream volume 
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ad view
        AdLoader.load(this, findViewById(R.id.contentAdLayout), AdLayout.AdPosition.CONTENT);
		
		// The rotation is stored in displayRotation, which defaults to -1 when there is no
		// display.
		final WindowManager manager = (WindowManager)getSystemService(WINDOW_SERVICE);
		final Display display = manager.getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
		
		// -1 asks applyToolbarColors to derive the color from the toolbar theme.
		applyToolbarColors(-1);
    } // onCreate()
  	
  	/**
  	 * A textColor of -1 means derive toolbarColor from the toolbar theme; any other value is used
  	 * as is. Because opaque white (0xFFFFFFFF) equals -1 as an int, it also takes the theme path.
  	 * The icons and the two text views are then tinted with toolbarColor.
  	 */
  	private void applyToolbarColors(int textColor)
  	{
  		if (textColor == -1)
  		{	
  			int themeId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
  			// A theme id of 0 means the attribute didn't resolve, and toolbarColor keeps its
  			// previous value.
  			if (themeId != 0)
  			{
  				toolbarColor = ThemeUtils.getControlColor(ThemeUtils.getThemeTextColor(this, themeId));
  			}
  		}
  		else
  		{
  			toolbarColor = textColor;
  		}
  		
  		toolbarTextColor = toolbarColor;
  		// toolbarTextColor is recomputed from the same theme with toolbarColor passed in, giving a
  		// color that accounts for toolbarColor.
  		int contrastId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
  		if (contrastId != 0)
  		{
  			toolbarTextColor = ThemeUtils.getControlColor(ThemeUtils.getThemeTextColor(this, contrastId), toolbarColor);
  		}
  		
  	    ImageView icon = findViewById(R.id.play);
		if (icon != null)
		{
			icon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		icon = findViewById(R.id.pause);
		if (icon != null)
		{
			icon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text = findViewById(R.id.track_title);
		if (text != null)
		{
			text.setTextColor(toolbarColor);
		}
		text = findViewById(R.id.time_current);
		if (text != null)
		{
			text.setTextColor(toolbarColor);
		}
		icon = findViewById(R.id.stop);
		if (icon != null)
		{
			icon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
  	}
  	
  	/**
  	 * controlColor -1 leaves the bar background alone; barTextColor goes to applyToolbarColors,
  	 * where -1 again means use the theme.
  	 */
  	@Override
  	protected final void setControlColors(int controlColor, int barTextColor)
  	{
  		if (controlColor != -1)
  		{
	  		barColor = controlColor;
  		
	  		LinearLayout bar = findViewById(R.id.music_controls);
			
			if (bar != null)
			{
				bar.setBackgroundColor(barColor);
			}
		}
		
		applyToolbarColors(barTextColor);
	}	
  		
  	/**
  	 * Binds the service and registers the receivers, each step guarded so repeated onStart calls
  	 * don't duplicate them. The final refreshPlaybackUi does nothing until audioService is set by
  	 * the connection.
  	 */
  	@Override
	protected void onStart()
	{
		super.onStart();
		streamType = PodcastPreferences.getStreamType(this);
		
		// Bind to Audio Service
		if (!serviceBound && !serviceBinding)
		{
			// serviceBinding marks a bind in flight, so a second onStart (or playTrack) before
			// onServiceConnected doesn't issue another bindService.
			serviceBinding = true;
			final Intent bindIntent = new Intent("com.dalvitix.dev26.sinach.audio.action.START", null, this, AudioService.class);
			// The same player type value 3 is assigned to audioService.playerType throughout this
			// class.
			bindIntent.putExtra("com.dalvitix.dev26.sinach.extra.PLAYER_TYPE", 3);
			bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Register Audio broadcast Receiver
  		if (audioServiceReceiver == null)
		{
			// The filter lists every action AudioServiceReceiver handles; an action added to the
			// receiver must be added here too.
			IntentFilter inf = new IntentFilter("com.dalvitix.dev26.sinach.broadcast.STATE_CHANGED");
			inf.addAction("com.dalvitix.dev26.sinach.broadcast.NOW_PLAYING_TEXT_CHANGED");
			inf.addAction("com.dalvitix.dev26.sinach.broadcast.POSITION_CHANGED");
			inf.addAction("com.dalvitix.dev26.sinach.broadcast.TRACK_CHANGED");
			inf.addAction("com.dalvitix.dev26.sinach.broadcast.ERROR");
			inf.addCategory(Intent.CATEGORY_DEFAULT);
		
			// Create a new Receiver object.
			audioServiceReceiver = new AudioServiceReceiver();
			
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, inf);
			}
		}
		
		// Sign up for ringtone service notifications
		if (setRingtoneReceiver == null)
		{
			IntentFilter inf = new IntentFilter("com.dalvitix.dev26.sinach.SetRingtoneService.RINGTONE_SET");
			inf.addAction("com.dalvitix.dev26.sinach.SetRingtoneService.ERROR");
			inf.addCategory(Intent.CATEGORY_DEFAULT);
		
			// Create a new Receiver object.
			setRingtoneReceiver = new SetRingtoneReceiver();
			
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, inf);
			}
		}
		
		// Sign up for playlist manager notifications
		if (playlistManagerReceiver == null)
		{
			IntentFilter inf = new IntentFilter("com.dalvitix.dev26.sinach.Radio246703.PlaylistManager.broadcast.PLAYLIST_LOADED");
			inf.addAction("com.dalvitix.dev26.sinach.Radio246703.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			inf.addAction("com.dalvitix.dev26.sinach.Radio246703.PlaylistManager.broadcast.PLAYLIST_SAVED");
			inf.addAction("com.dalvitix.dev26.sinach.Radio246703.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			inf.addAction("com.dalvitix.dev26.sinach.Radio246703.PlaylistManager.broadcast.ERROR");
			inf.addCategory(Intent.CATEGORY_DEFAULT);
		
			// Create a new Receiver object.
			playlistManagerReceiver = new PlaylistManagerReceiver();
			
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, inf);
			}
		}
  		
  		//refresh seekbar position from service
  		refreshPlaybackUi();
	}
	
	/**
	 * Only expandable playlists react. EXPANDED reruns the expansion and SAVED reloads the saved
	 * copy with the one-day limit; any other status leaves the playlist alone.
	 */
	@Override
    protected void onRestart()
    {
    	super.onRestart();
    	if (playlistExpandable)
    	{
    		AdLoader.onRestart();
    		LoadStatus status = Radio246703_PlaylistManager.getStatus(this);
    		// An early return keeps the EXPANDED case from also reloading.
    		if (status == LoadStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == LoadStatus.SAVED)
			{
				loadPlaylist(PLAYLIST_MAX_AGE_MS);
			}
    	}
    }

	@Override
	protected void onResume()
	{
		super.onResume();		
	}

    @Override
    public void onBackPressed()
    {
    	super.onBackPressed();
	}

    /**
     * Persists the list scroll position and player state before the activity may be killed;
     * onRestoreInstanceState isn't needed for these because they go to preferences.
     */
    @Override
    protected void onPause()
    {
    	super.onPause();
  		savePlaylistState();
    	retainingInstance = false;
    }
    
    @Override
	public final void refreshAds()
	{
		super.refreshAds();
		
		// Ad view
		AdLoader.load(this, findViewById(R.id.contentAdLayout), AdLayout.AdPosition.CONTENT);
	}
  	
  	/**
  	 * Tears down what onStart set up, in reverse. It saves the playlist unless the manager is
  	 * already saving or expanding, cancels the cache sync, unbinds, and unregisters all three
  	 * receivers so no broadcast reaches a stopped screen.
  	 */
  	@Override
	protected void onStop()
	{
		super.onStop();
		
		// Skipping the save while the manager is busy avoids starting a second save over its own.
		if (playlistExpandable && !Radio246703_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// stop waiting for service/manager broadcasts if stopping Activity
		if (serviceBound)
		{
			// Both flags reset so the next onStart binds again.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false; 
		}
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Dropping these cached views makes the next refresh look them up and re-apply the
		// service's title.
		trackTitleView = null;
		seekBar = null;
		
		stopRefreshAnimation();
	}
  	
  	/**
  	 * The loader is cancelled before super.onDestroy so its callbacks don't try to show dialogs on
  	 * a destroyed activity.
  	 */
  	@Override
	protected void onDestroy()
	{
  		// kill the track info loader if still active
		if (trackInfoLoader != null)
		{
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		
		pendingAudioItem = null;
	  		
  		audioService = null;
		
		super.onDestroy();
	}
  	
  	/**
  	 * Only flags the instance as being retained across a configuration change; the retained object
  	 * itself comes from super.
  	 */
  	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}    	
    
    /**
     * Writes every key onCreate reads back. The pending item is written only when set, and the
     * scroll offset only when the info dialog is showing and has a scroll view.
     */
    @Override
	public void onSaveInstanceState(final Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		
		// Save custom data to be retained
		if (pendingAudioItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingAudioItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		//save scroll position
		if (showingTrackInfo)
		{
			// Without a dialog view the key is not written, and onCreate falls back to an offset
			// of 0.
			if (trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}
    
    @Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
 	
 	/**
 	 * Asks the manager to rebuild the playlist from the resource arrays. It first seeds the
 	 * manager with an empty Builder playlist carrying this screen's settings, then sends the
 	 * resource ids and file name with SAVE_AFTER_EXPANDING. The answer comes back as
 	 * PLAYLIST_EXPANDED or ERROR.
 	 */
 	private void expandPlaylist()
 	{
 		Intent expandIntent = new Intent(
 				"com.dalvitix.dev26.sinach.Radio246703.PlaylistManager.action.EXPAND", null,
 				getApplicationContext(), Radio246703_PlaylistManager.class);
 			// The seeded playlist has no tracks, only storage name, load, shuffle, repeat and
 			// player class; the manager fills in the tracks from the ids below.
 			Playlist.Builder builder = new Playlist.Builder(this);
 			builder.storageFilename = "Radio246703/radio_playlist_355243_214224_246703";
 			
 			builder.loadMode = Playlist.LoadMode.AUTOMATIC;
 			builder.shuffleMode = getPlaylistMode();
 			builder.repeatMode = Playlist.RepeatMode.OFF;
 			builder.playerClass = getClass().getName();
 			
 			Radio246703_PlaylistManager.setLoadedPlaylist(builder.build());
 			
 			expandIntent.putExtra("com.dalvitix.dev26.sinach.PlaylistManager.extra.FILES_RES_ID",
 					R.array.Radio246703_track_files);
 			expandIntent.putExtra("com.dalvitix.dev26.sinach.PlaylistManager.extra.TITLES_RES_ID",
 					R.array.Radio246703_track_titles);
 			expandIntent.putExtra("com.dalvitix.dev26.sinach.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
 					R.array.Radio246703_track_descriptions);
 			expandIntent.putExtra("com.dalvitix.dev26.sinach.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                     R.array.Radio246703_track_types);
 			expandIntent.putExtra("com.dalvitix.dev26.sinach.PlaylistManager.extra.FILENAME", "Radio246703_playlist.json");
 			// With this extra set the manager saves the expanded result itself, so the EXPANDED
 			// handler doesn't call savePlaylist.
 			expandIntent.putExtra("com.dalvitix.dev26.sinach.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
                    
 	    	// The spinner is stopped by the EXPANDED broadcast or an ERROR_EXPANDING status.
 	    	startService(expandIntent);
 	    	startRefreshAnimation();
 	}
 	
 	/**
 	 * Shows the current playlist in the list, creating the adapter on first use and swapping its
 	 * playlist afterwards. It restores the scroll position saved by savePlaylistState, then
 	 * applies any pending autoplay.
 	 */
 	private void refreshPlaylistAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}
		
		// The adapter is created once per activity; later playlists are handed to the same adapter
		// so the list keeps its layout manager state.
		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(
				this,
				this,
				this,
				playlist,
				R.layout.audio_list_row_radio246703
			);
			recyclerView.setAdapter(adapter);
		}
		else // adapter already created
		{
    		// Update the adapter with the new playlist
    		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null)
		{
			// "listIndex" is written by savePlaylistState in onPause; a fresh install yields 0,
			// the top.
			int position = settings.getInt("listIndex", 0);					        
			if (layoutManager != null)
            {
            	layoutManager.scrollToPosition(position);
            }
		}
		
		// Autoplay needs both a playlist and a bound service. Whichever of this method or the
		// service connection sees both first uses up autoPlayTrack and startupPlay. A track starts
		// here only when the service is stopped, or is paused on a different playlist.
		if ((playlist != null) && (audioService != null))
		{
			// Example: launched with AutoPlayTrack=2 and the service stopped, this plays track 2
			// and resets the index to -1. If the service is already playing this playlist, nothing
			// starts, but the index is still used up.
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist =
					playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || 
					(audioService.isPaused() && !samePlaylist))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				// With no specific track and startupPlay off (restored state or a notification
				// launch), nothing autoplays and the method returns before clearing startupPlay.
				if (!startupPlay)
				{
					return;
				}
				boolean samePlaylist =
					playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || 
					(audioService.isPaused() && !samePlaylist))
				{
					playTrack(0);
				}
			}
			
			//only start playback on startup
			//if there's no saved state
			startupPlay = false;
		}
	}

	/**
	 * Negative positions, which the adapter can report for a row no longer bound, are ignored.
	 */
	@Override
	public final void onTrackSelected(int position)
	{
		if (position < 0)
		{
			return;
		}
		
		playTrack(position);
		
		getEventName();
		getString(R.string.Radio246703_activity_title);
		Analytics.logEvent("Radio", "Play", "Radio246703");
	}

	/**
	 * Moves the playlist cursor, then asks the service to play the adapter's item at that index.
	 * Nothing is sent when the adapter has no item there or the service isn't bound yet. If the
	 * connection isn't marked bound, it binds with the play intent and leaves the UI refresh to
	 * onServiceConnected.
	 */
	private void playTrack(int position)
	{	
		if (playlist != null)
		{
			playlist.setCurrent(position);
		}
		
 		// recyclerView is set in onCreate, so only the adapter needs a null check.
 		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem media = adapter != null ? adapter.getItem(position) : null;
		
		// The service receives this playlist and autoplay off before the play intent, so it plays
		// the right list without starting on its own.
		if (media != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
		
			final Intent playIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			playIntent.putExtra("com.dalvitix.dev26.sinach.extra.TRACK_INDEX", position);
			
			startService(playIntent);
			
			// Clearing the view makes refreshPlaybackUi treat the title as stale and reload the
			// service's track name.
			trackTitleView = null;
			
			// Rebinding uses the same intent; with BIND_AUTO_CREATE the connection callback
			// arrives later and refreshes the UI.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(playIntent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
				return;
			}
			
			refreshPlaybackUi();
		}
	}

	/**
	 * A named preferences file shared by this key, unlike getPreferences, which is private to this
	 * activity. It holds REPEAT_MODE and PLAYLIST_MODE.
	 */
	private SharedPreferences getPlayerPrefs()
	{
		return getSharedPreferences("com.dalvitix.dev26.sinach.AudioActivity",
				Context.MODE_PRIVATE);
	}
  	
  	/**
  	 * Applies the mode to the service and to this playlist, stores its enum name, and toasts msg
  	 * only when it is non-empty (menu items pass null).
  	 */
  	private void setRepeatMode(Playlist.RepeatMode mode, String msg)
	{
  		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
  		
  		if (playlist != null)
  		{
  			playlist.repeatMode = mode;
  		}
  		
  		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editorPrefs = prefs.edit();
			if (editorPrefs != null)
			{
				editorPrefs.putString("REPEAT_MODE", mode.name());	
				// commit writes synchronously, so the stored mode is in place before the method
				// returns.
				editorPrefs.commit();
			}
		}
		
		//Toast repeat mode message when changing
		if (msg != null && msg.length() > 0)
		{
			showToast(msg);
		}
	}  	
  	
  	/**
  	 * Sets the mode on this playlist and on the service's playlist object, which can be the same
  	 * object once the connection has adopted it. The mode is then persisted for getPlaylistMode.
  	 */
  	private void setShuffleMode(Playlist.ShuffleMode mode, String msg)
	{
  		if (playlist != null)
  		{
  			playlist.shuffleMode = mode;
  		}
  		
  		Playlist servicePlaylist = null;
  		if (audioService != null)
		{
  			servicePlaylist = audioService.getPlaylist();
		}
  		
  		// The service may hold a different playlist (another screen's), and that one is updated
  		// too.
  		if (servicePlaylist != null)
  		{
  			servicePlaylist.shuffleMode = mode;
  		}
		
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editorPrefs = prefs.edit();
			if (editorPrefs != null)
			{
				editorPrefs.putString("PLAYLIST_MODE", mode.name());	
				editorPrefs.commit();
			}
		}
		
		//Toast shuffle message when changing
		if (msg != null && msg.length() > 0)
		{
			showToast(msg);
		}
	}
	
	/**
	 * Order of precedence: the stored preference, then this playlist's mode, then the service's,
	 * then SEQUENTIAL. A stored name that isn't a ShuffleMode constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		// The mode last chosen, which setShuffleMode stores, comes first.
		String saved = getPlayerPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode mode = saved != null ? Playlist.ShuffleMode.valueOf(saved) : null;
	
		if (mode == null)
		{	
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else
			{
				if (audioService != null)
				{
					mode = audioService.getShuffleMode();
				}
				else
				{
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}		
		}
	
		return mode;
	}
	
 	/**
 	 * Saves the first fully visible row so the list reopens at the same place, along with the
 	 * playlist's player state and current index.
 	 */
 	private void savePlaylistState()
  	{
  		if (layoutManager != null)
	  	{
	  		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION (-1) arises for an empty list or when no row is fully visible; it is
			// stored as 0, the top.
			if (listIndex == RecyclerView.NO_POSITION)
			{
				listIndex = 0;
			}
	  		
		  	// save the index number of the top item
		  	// so it can be restored later
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null)
			{
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.currentIndex());
					}
					
					editor.commit();
				}
			}
	  	}
	}
  	
	/**
	 * Builds the options menu: the share item is pinned to the action bar or removed, and the
	 * refresh item is kept only for expandable playlists, picking up any spinner request made
	 * before the menu existed.
	 */
	@Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
    	
		getMenuInflater().inflate( R.menu.radio_list_options_menu, menu );
    	
    	//set share icon
    	if (shareMenuVisible)
    	{
	    	final MenuItem share = menu.findItem( R.id.share );
	    	if (share != null)
			{
	    		share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    		
	    		if (share != null)
	    		{	
	    			share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    			share.setIcon(R.drawable.ic_share_black_24dp);
				}
	        }
        }
    	else
    	{
    		menu.removeItem( R.id.share );
    	}
    	
    	// refreshMenuItem must be set before startRefreshAnimation runs, or the request would only
    	// be deferred again.
    	if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
		
			// start animation if recreating mid-process
			if (startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem( R.id.refresh );
		} 
    	
		return super.onCreateOptionsMenu(menu);
    }
	
  	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * False when either side is null. Otherwise it asks the playlist whether it matches the
	 * service's; receivers and UI updates use this to ignore a different screen's playback.
	 */
	private boolean matchesServicePlaylist()
	{
		boolean result = false;
		if (audioService != null && playlist != null)
		{
			result = playlist.matches(audioService.getPlaylist());
		}
		return result;
	}
	
  	/**
  	 * Each case sets handled; unhandled items, and the two shuffle cases, which leave handled
  	 * false, are also passed to super.
  	 */
  	@Override
  	public boolean onOptionsItemSelected(MenuItem item)
  	{
  		boolean handled = false;
  		
		switch(item.getItemId())
		{
			// This item only shows the no_current_track toast; it never scrolls the list.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// Saves the scroll position first, because expansion replaces the playlist and the
			// adapter restores "listIndex" afterwards.
			case R.id.refresh:
			{
				//re-download the data
				savePlaylistState();
				expandPlaylist();
				getEventName();
				getString(R.string.Radio246703_activity_title);
				Analytics.logEvent("Radio", "Refresh", "Radio246703");
				Analytics.logEvent("Radio", "Refresh", null);
				handled = true;
			}
				break;
			case R.id.repeat_mode_all:
				//repeat all
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				//no repeat
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				//repeat current
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			// Builds the share text in order: the service's track name (ignored when it is the
			// no_track text) plus the item's source when it shows sources; else the playlist's
			// current item through describeTrack; else a title looked up by trackIndex. Example:
			// track name set and source shown gives the listening_to text, a space, then the
			// source.
			case R.id.share:
			{ 
				String szMessage = "";
				
				// The service branch is taken whenever it has a track, even one from another
				// playlist.
				if ((audioService != null) && audioService.hasTrack())
				{
					String szTrackName = audioService.getTrackName();
					if (szTrackName != null && szTrackName.length() > 0 &&
						!szTrackName.equals(getString(R.string.no_track)))
					{
						szMessage = getString(R.string.listening_to, szTrackName);
					}
					
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.showsSource())
					{
						if (szMessage.length() > 0)
						{
							szMessage += " ";
						}
						
						szMessage += currentItem.source;
					}
				}
				else if (playlist != null && playlist.currentIndex() != -1)
				{
					// describeTrack already wraps its text in listening_to, so the fallback below
					// runs only for an empty result.
					szMessage = describeTrack( playlist.currentItem() );
				}
				
				if (szMessage.length() == 0)
				{
					szMessage = getString(R.string.listening_to,
							TrackTitles.getTitle(this, trackIndex));					
				}
			
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, szMessage);
				startActivity(shareIntent);
				
				handled = true;
			}
				break;
			// Shuffle items persist the mode without a toast.
			case R.id.shuffle_mode_off:
				//shuffle off  
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				//shuffle on
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			// The stop intent is sent to whatever the service is playing, with no playlist check.
			case R.id.stop:
				//stop playback
				if (audioService != null)
				{
					final Intent stopIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					
					startService(stopIntent);
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		
		return handled || super.onOptionsItemSelected(item);
    }
	
	/*
	 * 
	 * CONTEXT MENU
	 * 
	 */
  	
  	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		// Each item's id is the track position and its group is the action: 6 info, 1 ringtone, 2
		// notification, 3 alarm, 4 share. onContextItemSelected reads both back. Invalid positions
		// get no menu at all.
		if (playlist != null && playlist.isValid(position))
		{
			AudioItem track = playlist.itemAt(position);
			if (track != null)
			{
				menu.setHeaderTitle(track.title);
				// The info item is added only when the track exists; a missing track still gets
				// the generic header and the other items.
				menu.add( 6, position, 0, R.string.audio_context_menu_track_info );
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
		
			// Ringtones also need telephony; notification and alarm sounds don't.
			if (ringtoneEnabled && hasTelephony())
			{
				menu.add( 1, position, 0, R.string.audio_context_menu_ringtone );
			}
		
			if (notificationEnabled)
			{
				menu.add( 2, position, 0, R.string.audio_context_menu_notification_sound );
			}
			
			if (alarmEnabled)
			{
				menu.add( 3, position, 0, R.string.audio_context_menu_alarm_sound );
			}
			
			if (shareEnabled)
			{
				menu.add( 4, position, 0, R.string.audio_context_menu_share );
			}
		}
	}
  
  	//context menu item clicked
	@Override
  	public boolean onContextItemSelected(MenuItem item)
  	{
  		// The position travels as the menu item id; -1 marks an item this screen didn't add, which
  		// goes to super.
  		final int position = item.getItemId();
  		
		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}
		
		// Groups 1-4 and 6 match onCreateTrackContextMenu; groups 11-19 act on downloads, playback
		// and the cache for the item at that position. Any handled group returns true.
		switch(item.getGroupId())
		{
			// Only records the item and opens the progress dialog; onPrepareDialog starts the
			// actual fetch.
			case 6:
				//track info
				if (this.playlist != null)
				{
					AudioItem track = this.playlist.itemAt(position);
					if (track != null)
					{
						track.streamType.isLive();
						pendingAudioItem = track;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
    		// The two permissions are taken in order. If writing settings is already allowed, it
    		// goes straight to the storage step; otherwise the settings screen runs first and
    		// onActivityResult continues to the storage step.
    		case 1:
				if (this.ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(1, position);
						break;
					}
					requestWriteSettingsPermission(1, position);
				}
				break;
    		case 2:
				if (this.notificationEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(2, position);
						break;
					}
					requestWriteSettingsPermission(2, position);
				}
				break;
    		case 3:
				if (this.alarmEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(3, position);
						break;
					}
					requestWriteSettingsPermission(3, position);
				}
				break;
    		// Builds a plain-text share for the chosen row, or toasts why it can't (no playlist,
    		// or no item at that position).
    		case 4:
				if (shareEnabled)
				{
	    			Intent shareIntent = null;
	    			
					if (this.playlist != null)
					{
						final AudioItem mediaItem = this.playlist.itemAt(position);
						if (mediaItem != null)
						{
							String szMessage = this.describeTrack(mediaItem);
							if (szMessage.length() == 0)
							{
								szMessage = getString(R.string.listening_to,
										TrackTitles.getTitle(this, this.trackIndex));					
							}
							
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, szMessage);
						}
						else // media item is null
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					}
					else // playlist not set
					{
						Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
						
					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}	
				}
				break;
			// Download then play. A play intent for AudioService, with the track, playlist id,
			// manager prefix, title and a PendingIntent that reloads the saved playlist, is
			// wrapped in a PendingIntent and handed to the cache, which fires it when the download
			// completes.
			case 11: // download and play
				if (playlist != null)
				{
					final AudioItem audioItem = playlist.itemAt(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamType.isLive())
					{
						// A fresh request code per PendingIntent keeps it from being matched with,
						// and replaced by, an earlier one for a different track.
						final int requestCode = UniqueIds.next();

						Playlist currentPlaylist = this.playlist;
						String title = audioItem.title;
					
						final Intent playIntent = new Intent("com.dalvitix.dev26.sinach.audio.action.PLAY", 
								null, this, AudioService.class);

						playIntent.putExtra("com.dalvitix.dev26.sinach.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.dalvitix.dev26.sinach.extra.PLAYER_TYPE", 3);

						if (currentPlaylist != null)
						{
							playIntent.putExtra("com.dalvitix.dev26.sinach.extra.PLAYLIST_ID",
							currentPlaylist.id);
						}

						playIntent.putExtra("com.dalvitix.dev26.sinach.extra.PLAYLIST_MANAGER_PREFIX",
						Radio246703_PlaylistManager.getActionPrefix());

						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.dalvitix.dev26.sinach.extra.TITLE", title);
						}

						Intent loadIntent = Radio246703_PlaylistManager.createLoadIntent(this, "Radio246703_playlist.json");
						playIntent.putExtra("com.dalvitix.dev26.sinach.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, UniqueIds.next(), loadIntent, 0));

						// Flags 0: no FLAG_UPDATE_CURRENT, so the unique request code is what
						// keeps each PendingIntent separate.
						final PendingIntent playPIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

						// send track to download and play
						if (playPIntent != null)
						{
							// The bound cache service is called directly; otherwise the same
							// request is sent as a DOWNLOAD intent that starts the service.
							if (audioCacheService != null)
							{
								audioCacheService.startDownload(audioItem.source, false, true, playPIntent);
							}
							else
							{
								final Intent downloadIntent = new Intent("com.example.audioplayer.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);

								downloadIntent.putExtra("com.example.audioplayer.extra.FROM_URI", audioItem.source);
								downloadIntent.putExtra("com.example.audioplayer.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT", playPIntent);

								startService(downloadIntent);
							}

							getEventName();
							getString(R.string.Radio246703_activity_title);
							Analytics.logEvent("Radio", "Play", "Radio246703");
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}	
					}								
				}
				break;
			// Queues the download without autoplay; live or non-downloadable items are skipped
			// silently.
			case 12: // download only
				if (playlist != null)
				{
					final AudioItem audioItem = playlist.itemAt(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamType.isLive())
					{
						if (audioCacheService != null)
						{
							audioCacheService.queueDownload(audioItem.source);
						}
						else
						{
							final Intent downloadIntent = new Intent("com.example.audioplayer.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);

							downloadIntent.putExtra("com.example.audioplayer.extra.FROM_URI", audioItem.source);
							downloadIntent.putExtra("com.example.audioplayer.extra.AUTOPLAY", false);

							startService(downloadIntent);
						}
					}	
				}
				break;
			// Cancelling needs the bound cache service; without it nothing happens.
			case 13: // cancel download
				if (playlist != null && audioCacheService != null)
				{
					final AudioItem audioItem = playlist.itemAt(position);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload( audioItem.source );
					}	
				}
				break;
			// Groups 14 and 15 both play the row and log the play event.
			case 14:
				playTrack(position);
				getEventName();
				getString(R.string.Radio246703_activity_title);
				Analytics.logEvent("Radio", "Play", "Radio246703");
				break;
			case 15:
				playTrack(position);
				getEventName();
				getString(R.string.Radio246703_activity_title);
				Analytics.logEvent("Radio", "Play", "Radio246703");
				break;
    		// Pause and stop act only when the service is playing this playlist and the row is
    		// playable.
    		case 16: // pause
				if (audioService != null && playlist != null
                    && playlist.matches(audioService.getPlaylist())
                    && playlist.canPlay(position))
				{
					audioService.playerType = 3;
					audioService.setAutoStart(false);
						
					final Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
	            
					startService(pauseIntent);
				}
				break;
    		case 17: // stop
				if (audioService != null && playlist != null
                    && playlist.matches(audioService.getPlaylist())
                    && playlist.canPlay(position))
				{
					audioService.playerType = 3;
					audioService.setAutoStart(false);
						
					final Intent stopIntent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
	            
					startService(stopIntent);
				}
				break;
    		// For the service's current track, playback rewinds to 0 and the played count resets.
    		// For any other track only the count resets, which needs the cache service. The list
    		// is redrawn only when something changed.
    		case 18: // clear played count
    			if (audioService != null && playlist != null)
    			{
    				boolean refresh = false;
                    if (playlist.matches(audioService.getPlaylist())
                        && playlist.canPlay(position))
	    			{
	    				// reset current position to start of current track
	    				audioService.playerType = 3;
						audioService.setAutoStart(false);
	    				audioService.seekTo(0);
	    				
	    				if (audioCacheService != null)
		    			{
		    				audioCacheService.setCount(playlist.sourceAt(position), 0);	    				
		    			}
	    				
	    				refresh = true;
	    			}
	    			else if (audioCacheService != null) // cached track not current
	    			{
	    				audioCacheService.setCount(playlist.sourceAt(position), 0);	    				
	    				refresh = true;
	    			} 
					
					if (refresh)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
    			}
				break;
    		// The bound cache service deletes directly; otherwise a DELETE intent starts the
    		// service to do it.
    		case 19: // remove from cache
    			if (playlist != null)
    			{
    				final AudioItem audioItem = playlist.itemAt(position);
    				if (audioItem != null)
    				{
    					if (audioCacheService != null)
    					{
    						audioCacheService.deleteFromCache(audioItem.source);
    					}
    					else
    					{
	    					Intent intent = new Intent("com.example.audioplayer.AudioCache.action.DELETE",
            						null, getApplicationContext(), AudioCacheService.class);
	    					intent.putExtra("com.example.audioplayer.extra.FROM_URI", audioItem.source);
	                    
	    					startService(intent);
    					}
    				} 	
    			}
    			break;
    		default:
    			return super.onContextItemSelected(item);
		}
		
		return true;
  	}
	
	/**
	 * Records the pending request, then either acts at once (permission granted), asks directly,
	 * or first explains in a dialog. The group number doubles as the permission request code, so
	 * onRequestPermissionsResult maps 1, 2 and 3 back to the sound types.
	 */
	private void requestStoragePermission(final int request, final int position)
	{
		pendingRequestGroup = request;
		pendingRequestItem = position;
		
		// WRITE_EXTERNAL_STORAGE is checked at run time; a grant made in an earlier session goes
		// straight to the else branch.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// true when the user has denied before without choosing never-ask-again, so the reason
			// is shown first.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{	
				//show a dialog box explaining the request
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener okLsnr = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							// The dialog's OK uses pendingRequestGroup rather than the request
							// argument, so the values recorded above must not change while the
							// dialog is open.
							case DialogInterface.BUTTON_POSITIVE:
								// User clicked OK button
								ActivityCompat.requestPermissions(Radio246703.this,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								pendingRequestGroup);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								// User cancelled the dialog
							default:
								pendingRequestGroup = -1;
								pendingRequestItem = -1;
								break;
						}
					}
				};
				
				DialogInterface.OnCancelListener cancelLsnr = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestGroup = -1;
						pendingRequestItem = -1;
					}
				};
				
				showPermissionDialog(message, okLsnr, cancelLsnr);
		   	}
		   	else
		   	{
		   		//prompt user for permissions
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					request);
			}
		}
		else
		{
			//we have permission, so do what we wanted to do before
			switch(request)
			{
				// Granted already: the group picks the RingtoneManager type and the pending values
				// are cleared right after.
				case 1:
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			
			pendingRequestGroup = -1;
			pendingRequestItem = -1;
		}
	}
	
	//open permission explanation dialog
	private void showPermissionDialog(final String szMessage,
		final DialogInterface.OnClickListener okLsnr,
		final DialogInterface.OnCancelListener cancelLsnr)
	{	
		// OK and Cancel share one listener and are told apart by which; a back-press or outside
		// tap goes to cancelLsnr instead.
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(szMessage)
			.setPositiveButton(android.R.string.ok, okLsnr)
			.setNegativeButton(android.R.string.cancel, okLsnr)
			.setOnCancelListener(cancelLsnr)
			.create()
			.show();
	}	
	
	/**
	 * Handles the three request codes from requestStoragePermission; any other code goes to super.
	 * Pending values are cleared afterwards on every path, grant or not.
	 */
	@Override
	public void onRequestPermissionsResult(
		final int requestCode, final String permissions[], final int[] grantResults)
	{
		switch (requestCode)
		{
			// Codes 2 and 3 follow the same check with their own sound types.
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingRequestItem, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			
			case 2:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingRequestItem, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			
			case 3:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingRequestItem, RingtoneManager.TYPE_ALARM);
				}
				break;
				
			default:
				super.onRequestPermissionsResult(
					requestCode, permissions, grantResults);
				break;
		}
		
		// Cleared last so setAsRingtone above could still read pendingRequestItem.
		pendingRequestGroup = -1;
		pendingRequestItem = -1;
	}
	
	/**
	 * Explains the need and, on OK, opens the system write-settings screen. The pending values
	 * survive that screen so onActivityResult can continue with them.
	 */
	private void requestWriteSettingsPermission(final int request, final int position)
	{
		pendingRequestGroup = request;
		pendingRequestItem = position;
		
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener okLsnr = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
							// send user to the settings page
							final Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// Points the screen at this app's own entry; the package name must
							// match the app id.
							settingsIntent.setData(Uri.parse("package:com.dalvitix.dev26.sinach"));
							// Request code 50 must match REQUEST_WRITE_SETTINGS_PERMISSION in
							// onActivityResult.
							startActivityForResult(settingsIntent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							// User cancelled the dialog
						default:
							pendingRequestGroup = -1;
							pendingRequestItem = -1;
							break;
				}
			}
		};
		
		DialogInterface.OnCancelListener cancelLsnr = new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRequestGroup = -1;
				pendingRequestItem = -1;
			}
		};
		
		showPermissionDialog(message, okLsnr, cancelLsnr);
	}
	
	//returns true if we can write to system settings
	private boolean canWriteSettings()
	{
		// Settings.System.canWrite exists from API 23 (M); earlier versions grant the permission
		// at install time.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			//assume that permission has been granted in manifest
			return true;
		}
	}
	
  	/**
  	 * Turns a metadata result into dialog text. The first lines may run on the loader's thread;
  	 * everything touching dialogs is posted to mainHandler. The fields set here are what
  	 * onPrepareDialog renders and the Bundle saves.
  	 */
  	private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo)
	{
		// Cleared before posting, so a rotation that saves state in the meantime doesn't record a
		// fetch that has already finished.
		trackInfoLoader = null;
		pendingAudioItem = null;
		
		if (mainHandler != null)
		{
			mainHandler.post(new Runnable() {
			@Override
			public final void run()
			{		
		// dismiss async status dialog
		removeDialog(DIALOG_GETTING_TRACK_INFO);
		
		// empty() is compared by reference, so only that returned object counts as no data.
		// Example: title "Evening Mix" with genre "Blues" gives "Evening Mix", a blank line, then
		// "Blues".
		if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty())
		{
			final String newline = System.getProperty("line.separator");
			
			if (shoutcastInfo.getGenre().length() > 0)
			{
				trackInfoTitle = audioItem.title + newline + newline + shoutcastInfo.getGenre();
			}
			else
			{
				trackInfoTitle = audioItem.title;
			}
			
			// online is numeric; any non-zero value counts as online.
			String online = getString(shoutcastInfo.online != 0
					? R.string.metadata_status_online : R.string.metadata_status_offline);
			trackInfoShoutcast =
					online + newline +
					getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.listenerLimit) + newline +
					getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + newline +
					getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + newline +
					getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
		}
		else
		{
			trackInfoTitle = audioItem.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are blanked here, so onPrepareDialog hides those three sections
		// for this dialog.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
		trackInfoScrollY = 0;

		showingTrackInfo = true;

		// display status info
		showDialog(DIALOG_TRACK_INFO);

		// Only the logged label depends on this check; the dialog is already being shown.
		if (hasNewTrackHtml(audioItem.source))
		{
			Analytics.logEvent("Radio", "Show Track Info", "Valid 7.html");
			return;
		}
		Analytics.logEvent("Radio", "Show Track Info", "Invalid 7.html");
			}});
		}
	}
	
	/**
	 * With lastBadHtml null, any non-null source passes; a null source never does.
	 */
	private boolean hasNewTrackHtml(String src)
	{
		return src != null && !src.equals(lastBadHtml);
	}
	
	/**
	 * Managed dialogs are created once per id and reused until removeDialog. That is why the
	 * progress dialog is removed, not dismissed, so the next showDialog makes a fresh one.
	 * onPrepareDialog runs on every showDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		final Dialog dialog;
		
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				// Inflated with a null parent because the dialog supplies its own container.
				trackInfoView = LayoutInflater.from(this).
					inflate(R.layout.audio_track_info, null);
				
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;			
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;
				
			// An indeterminate progress dialog with no buttons; only the cancel listener below
			// ends the fetch early.
			case DIALOG_GETTING_TRACK_INFO:
			{
				final ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
			
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
			
    			progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
    				{
    					// Cancelling stops the loader so its callback won't open the info dialog
    					// afterwards.
    					if (trackInfoLoader != null)
						{
							trackInfoLoader.cancel(true);
							trackInfoLoader = null;
							pendingAudioItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
            			}
					}
				});
				break;
			}
				
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}
	
	/**
	 * TRACK_INFO renders the stored fields, hiding each section whose text is empty.
	 * GETTING_TRACK_INFO starts the fetch that suits pendingAudioItem: live items use
	 * ShoutcastInfoTask, assets use AssetMetadataTask, and other items use RemoteMetadataTask.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		switch (id)
		{
    		case DIALOG_TRACK_INFO:
            	
				// show last retrieved track info
				if (showingTrackInfo && trackInfoView != null)
				{		
					// A missing title falls back to the track_has_no_title text; the other four
					// sections follow one pattern, where heading, rule and text are shown together
					// or all set GONE.
					final TextView titleText =
						trackInfoView.findViewById(R.id.title_text);
		
					if (titleText != null)
					{
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							titleText.setText(trackInfoTitle);
						}
						else
						{
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}
		
					//show/hide metadata heading and contents
					final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					final View artistLine = trackInfoView.findViewById(R.id.artist_line);
					final TextView artistText = trackInfoView.findViewById(R.id.artist_text);
					
					// A null or empty value hides the heading and rule as well, so no blank
					// section is left behind.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null)
						{
							artistText.setVisibility(View.GONE);
						}
					}
					
					final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					final View albumLine = trackInfoView.findViewById(R.id.album_line);
					final TextView albumText = trackInfoView.findViewById(R.id.album_text);
					
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null)
						{
							albumText.setVisibility(View.GONE);
						}
					}
		
					final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					final View yearLine = trackInfoView.findViewById(R.id.year_line);
					final TextView yearText = trackInfoView.findViewById(R.id.year_text);
					
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null)
						{
							yearText.setVisibility(View.GONE);
						}
					}
		
					final View shoutcastHeading =
						trackInfoView.findViewById(R.id.shoutcast_heading);
					final View shoutcastLine =
							trackInfoView.findViewById(R.id.shoutcast_line);
					final TextView shoutcastText =
						trackInfoView.findViewById(R.id.shoutcast_text);
					
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null)
						{
							shoutcastText.setVisibility(View.GONE);
						}
					}
		
					final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					final TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
					
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							
							// restore the saved scroll position
							final ScrollView scrollView =
								trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so the scroll runs after the dialog has laid out its
								// text; scrolling earlier would be clamped against an empty view.
								scrollView.post(new Runnable()
								{
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null)
						{
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
            	break;
				
			case DIALOG_GETTING_TRACK_INFO:
			{
				// Copied into a final local so the listeners keep the item even after the field is
				// cleared.
				final AudioItem audioItem = pendingAudioItem;
				if (audioItem != null)
				{
					if (audioItem.streamType.isLive())
					{
						// A live source equal to lastBadHtml skips the network fetch and shows the
						// dialog with empty info.
						if (hasNewTrackHtml(audioItem.source))
						{
							MetadataTask.Listener listener = new MetadataTask.Listener()
							{
								@Override
								public final void onMetadataReady(ShoutcastInfo shoutcastInfo)
								{
									// The result is dropped if the activity is finishing, because
									// showTrackInfo would open a dialog on it.
									if (isFinishing())
									{
										return;
									}

									showTrackInfo(audioItem, shoutcastInfo);
								}

								@Override
								public final void onMetadataError()
								{
									trackInfoLoader = null;
									pendingAudioItem = null;
									
									if (mainHandler != null)
									{
										mainHandler.post(new Runnable() {
											@Override
											public final void run()
                            				{
												if (isFinishing())
												{
													return;
												}
											
												removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        	}});
									}
								}
							};
				
							final MetadataTask loader = new ShoutcastInfoTask(listener);
							trackInfoLoader = loader;
		
							// The task is kept in trackInfoLoader before executing, so a cancel
							// that arrives while it runs can stop it.
							loader.execute(new String[]{audioItem.source});
							return;
						}
						
						showTrackInfo(audioItem, ShoutcastInfo.empty());
						return;
					}
					
					// not live
					MetadataTask.Listener listener = new MetadataTask.Listener()
					{
						@Override
						public final void onMetadataReady(ShoutcastInfo shoutcastInfo)
						{
							showTrackInfo(audioItem, shoutcastInfo);
						}

						@Override
						public final void onMetadataError()
						{
							trackInfoLoader = null;
							pendingAudioItem = null;
								
							if (mainHandler != null)
							{
								mainHandler.post(new Runnable() {
									@Override
									public final void run()
			                        {
										if (isFinishing())
										{
											return;
										}
										
										removeDialog(DIALOG_GETTING_TRACK_INFO);
									}});
							}
						}
					};
			
					// Asset files are opened as descriptors from the APK. For non-asset, non-live
					// items the remote task fetches by source.
					if (audioItem.isAsset())
					{
						final MetadataTask loader = new AssetMetadataTask(listener);
						trackInfoLoader = loader;
				
						try
						{
							String sFilename = audioItem.source;
							// A non-empty playlist folder is prefixed: folder "audio" and source
							// "a.mp3" open "audio/a.mp3".
							String sPath = playlist.folder;
							if (sPath != null && !"".equals(sPath))
							{
								sFilename = sPath + "/" + sFilename;
							}
							// openFd throws IOException when the file can't be opened as a
							// descriptor; the catch clears state and dismisses the progress
							// dialog.
							loader.execute(new AssetFileDescriptor[]{getAssets().openFd(sFilename)});
							return;
						}
						catch (IOException e)
						{
							e.printStackTrace();
							trackInfoLoader = null;
							pendingAudioItem = null;
							
							if (mainHandler != null)
							{
								mainHandler.post(new Runnable() {
									@Override
									public final void run()
			                        {
										if (isFinishing())
										{
											return;
										}

										removeDialog(DIALOG_GETTING_TRACK_INFO);
									}});
							}
							return;
						}
					}
					
					final MetadataTask loader = new RemoteMetadataTask(listener);
					trackInfoLoader = loader;
			
					loader.execute(new String[]{audioItem.source});
					return;
				}
				
				// No pending item (for example, after it was cleared): the progress dialog is
				// dismissed and an error event logged.
				if (mainHandler != null)
				{
					mainHandler.post(new Runnable() {
					@Override
					public final void run()
                	{
						if (isFinishing())
						{
							return;
						}
								
						removeDialog(DIALOG_GETTING_TRACK_INFO);
                	}});
				}
				Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
			}
			break;
			
			default:
				break;
		}
	}
	
	/**
	 * Continues a settings-then-storage request after the system settings screen returns. The
	 * result code is ignored; canWriteSettings is checked again instead, because the user can
	 * toggle the switch and leave with back.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
 		
		if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION)
		{
			if (canWriteSettings())
			{
				// Both values must still be set; a cancelled permission dialog resets them to -1
				// and ends the chain.
				if (pendingRequestGroup != -1 && pendingRequestItem != -1)
				{
					requestStoragePermission(pendingRequestGroup, pendingRequestItem); 
				}
			}
			else
			{
				pendingRequestGroup = -1;
				pendingRequestItem = -1;
			}
		} 
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
 	// Helper method to obtain telephony feature availability
  	private boolean hasTelephony()
  	{
  		// Treats a missing TelephonyManager as telephony present; only PHONE_TYPE_NONE, a
  		// Wi-Fi-only device, counts as absent.
  		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return ((manager == null) || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  	}
 	
  	/**
  	 * Checks in order: external storage mounted, playlist present, valid position, not a live
  	 * stream, telephony for the ringtone type. Each failure toasts and returns. On success
  	 * SetRingtoneService does the work, with the item, folder and type.
  	 */
  	private void setAsRingtone(int position, int type)
  	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValid(position))
				{
					item = playlist.itemAt(position);
				}

				if (item != null)
				{
					// live streams can't be set as ringtones
					if (item.streamType.isLive())
					{
						// Live streams have no file to copy, so the toast names the requested
						// sound type instead.
						Toast.makeText(this,
							this.getString(R.string.unable_to_set_live_stream,
									getRingtoneTypeName(type)),
							Toast.LENGTH_LONG).show();
						return;
					}
					
					// Notification and alarm sounds are still allowed on Wi-Fi-only devices; only
					// the ringtone type is refused.
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) // wifi only
					{
						Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
						return;
					}
					
					final Intent serviceIntent = new Intent(this, SetRingtoneService.class);
					serviceIntent.putExtra("com.dalvitix.dev26.sinach.SetRingtoneService.AUDIO_ITEM", item);
					serviceIntent.putExtra("com.dalvitix.dev26.sinach.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					serviceIntent.putExtra("com.dalvitix.dev26.sinach.SetRingtoneService.RINGTONE_TYPE", type);
					startService(serviceIntent);
					return;
				}
				
				// media item is null
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
				return;
			}
			
			// playlist is null
			Toast.makeText(this, R.string.error_no_playlist,
				Toast.LENGTH_LONG).show();
			return;
		}
		
		Toast.makeText(this,
			this.getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
			Toast.LENGTH_LONG).show();
  	}
  	
  	/**
  	 * Maps a RingtoneManager type to its display name; every call in this class passes one of the
  	 * three handled types, and any other value throws.
  	 */
  	private String getRingtoneTypeName(int type)
  	{
  		String strResult = null;
  		  		
  		switch (type)
  		{
  			case RingtoneManager.TYPE_ALARM:
  				strResult = this.getString(R.string.alarm_sound);
  				break;
  			case RingtoneManager.TYPE_NOTIFICATION:
  				strResult = this.getString(R.string.notification_sound);
  				break;
  			case RingtoneManager.TYPE_RINGTONE:
  				strResult = this.getString(R.string.ringtone); 				
  				break;
  			default:
  				throw new IllegalArgumentException("Invalid type: " +type);
  		}
  		
  		return strResult;
  	}
  	
  	// builds the "listening to" text for a track
  	private String describeTrack(AudioItem item)
  	{
  		// Builds the share text. A title gets artist, album and year appended in brackets,
  		// comma-separated in that order, skipping empty ones. Example: title "Song", artist "Ann",
  		// album "Live" gives "Song (Ann, Live)". The source is appended after a space when the
  		// item shows sources; an untitled item uses its source alone.
  		String szMessage = "";
  		if (item != null)
  		{
  			String title = item.title;
  			if (title != null && title.length() > 0)
  			{
  				String artist = item.artist;
  				String album = item.album;
  				String year = item.year;
  				boolean hasArtist = artist != null && artist.length() > 0;
  				boolean hasAlbum = album != null && album.length() > 0;
  				boolean hasYear = year != null && year.length() > 0;
  				
  				// With no details the bare title is used, without empty brackets.
  				if (hasArtist || hasAlbum || hasYear)
  				{
  					String details = title + " (";
  					if (hasArtist)
  					{
  						details = details + artist;
  						if (hasAlbum)
  						{
  							details = details + ", " + album;
  						}
  						if (hasYear)
  						{
  							details = details + ", " + year;
  						}
  					}
  					else if (hasAlbum)
  					{
  						details = details + album;
  						if (hasYear)
  						{
  							details = details + ", " + year;
  						}
  					}
  					else if (hasYear)
  					{
  						details = details + year;
  					}
  					title = details + ")";
  				}
  				
  				szMessage = item.showsSource()
  						? (title.length() > 0 ? title + " " : title) + item.source
  						: title;
  			}
  			else
  			{
  				// An untitled item with no source leaves the message empty, but the result is
  				// still wrapped in listening_to, so it is never an empty string.
  				String source = item.source;
  				if (source != null && source.length() > 0)
  				{
  					szMessage = item.source;
  				}
  			}
  		}
  		return getString(R.string.listening_to, szMessage);
  	}
  	
  	/**
  	 * Handles the bar and indicator buttons by view id. Play, pause and stop go to the service;
  	 * prev and next go to the service only while it plays this playlist, and otherwise just move
  	 * the local cursor. Shuffle toggles and repeat cycles.
  	 */
  	@Override
  	public void onClick(View view)
  	{
  		if (view == null)
  		{
  			return;
  		}
  		
  		int id = view.getId();
  		if (id == R.id.play)
  		{
  			if (audioService != null)
  			{
  				audioService.setPlaylist(playlist);
  				audioService.playerType = 3;
  				
  				final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
  				// Plays from the playlist's current index, or 0 without a playlist; the playlist
  				// is handed over first so the index refers to it.
  				playIntent.putExtra("com.dalvitix.dev26.sinach.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
  				playIntent.putExtra("com.dalvitix.dev26.sinach.extra.PLAYER_TYPE", 3);
  				startService(playIntent);
  				
  				getEventName();
  				getString(R.string.Radio246703_activity_title);
  				Analytics.logEvent("Radio", "Play", "Radio246703");
  			}
  		}
  		else if (id == R.id.pause)
  		{
  			if (audioService != null)
  			{
  				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
  			}
  		}
  		else if (id == R.id.stop)
  		{
  			if (audioService != null)
  			{
  				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
  			}
  		}
  		else if (id == R.id.prev)
  		{
  			// When the service is on another playlist, prev/next move only this list's cursor and
  			// redraw it; nothing starts playing.
  			if (matchesServicePlaylist())
  			{
  				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
  				return;
  			}
  			if (playlist != null)
  			{
  				playlist.movePrevious();
  				RecyclerView.Adapter adapter = recyclerView.getAdapter();
  				if (adapter != null)
  				{
  					adapter.notifyDataSetChanged();
  				}
  				return;
  			}
  			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
  		}
  		else if (id == R.id.next)
  		{
  			if (matchesServicePlaylist())
  			{
  				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
  				return;
  			}
  			if (playlist != null)
  			{
  				playlist.moveNext(Playlist.AdvanceMode.MANUAL);
  				RecyclerView.Adapter adapter = recyclerView.getAdapter();
  				if (adapter != null)
  				{
  					adapter.notifyDataSetChanged();
  				}
  				return;
  			}
  			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
  		}
  		else if (id == R.id.indicator_shuffle)
  		{
  			// The toggle reads the effective mode (preference first), so it flips what the user
  			// last chose.
  			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
  			{
  				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
  				return;
  			}
  			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
  		}
  		else if (id == R.id.indicator_repeat)
  		{
  			// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF; without a playlist it starts
  			// from OFF.
  			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
  			switch (repeatMode)
  			{
  				case OFF:
  					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
  					break;
  				case ONE_TRACK:
  					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
  					break;
  				case ALL_TRACKS:
  					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
  					break;
  				default:
  					break;
  			}
  		}
  	}

	/**
	 * One Toast is reused, so rapid indicator taps replace the text on screen instead of queueing
	 * several toasts.
	 */
	private void showToast(final String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * Looks the time view up on first use; without it in the layout the call does nothing.
	 */
	private void setTimeText(String str)
	{
		if (currentTimeView == null)
		{
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(str);
		}
	}
	
	/**
	 * statusText is updated even when the view is missing, so the Bundle and the Stopped checks
	 * see the latest text.
	 */
	private void setTrackTitle(String str)
	{
		statusText = str;
		if (trackTitleView == null)
		{
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(str);
		}
	}
	
	/**
	 * With the menu item present, the item's action view is swapped for the progress layout;
	 * otherwise the request waits in startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			
			startProgressWhenReady = false;
			return;
		}
		
		// start once the menu item is available
		startProgressWhenReady = true;
	}

	/**
	 * Also clears any deferred request, so a menu created later won't start a spinner for finished
	 * work.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		
		startProgressWhenReady = false;
	}
	
	/**
	 * False without the cache service or for a null or empty path; otherwise checks that the file
	 * at the cache path exists.
	 */
	private boolean cachedFileExists(String path)
	{
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getCachePath(path)).exists();
	}
	
	// hands the new playlist to the audio service, keeping the service's current track
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Hands the new playlist to the service while keeping its place. When the service's
		// playlist is a different object but matches, the current index carries over. The
		// service's index is reused when it still points at the playing item; otherwise that item
		// is searched for, first by item, then by source. A service playlist that doesn't match is
		// left alone.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.checkState();
				// Callers assign the new playlist to this.playlist before calling, so this
				// compares the service's list with the new one.
				if (!servicePlaylist.sameAs(this.playlist))
				{
					// A non-matching service playlist belongs to other content; returning keeps
					// the service on what it plays.
					if (!servicePlaylist.matches(newPlaylist))
					{
						return;
					}
					
					// Example: the service is at index 3 and its item 3 is still the playing item,
					// so index 3 is set in the new list as is. Had item 3 differed, the playing
					// item would be looked up in the new list instead.
					int currentIndex = servicePlaylist.currentIndex();
					if (currentIndex == -1
							|| !AudioItem.isSame(servicePlaylist.itemAt(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1)
							{
								// fall back to matching by source
								currentIndex = newPlaylist.indexOf(currentItem.source);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}
					
					// An index of -1, or one beyond the new list, leaves the new playlist's own
					// current index unchanged.
					if (newPlaylist.isValid(currentIndex))
					{
						newPlaylist.setCurrent(currentIndex);
					}
				}
				// The player state is copied even when the two lists are the same object.
				newPlaylist.playerState = audioService.getState();
			}
			// Reached when the service had no playlist or this one matches; the service then plays
			// from this object.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
	
	/**
	 * Fixed switches: seeking off, time display on, now-playing text on, caching off.
	 * isCachingEnabled is what setAutoStart receives on connection, so the service isn't told to
	 * start on its own.
	 */
	private static boolean isSeekEnabled()
	{
		return false;
	}
	
	private static boolean isTimeDisplayEnabled()
	{
		return true;
	}
	
	private static boolean isNowPlayingEnabled()
	{
		return true;
	}
	
	private static boolean isCachingEnabled()
	{
		return false;
	}
	
	/**
	 * On connection: takes the service, refreshes the bar, and restarts the blink when paused on
	 * this playlist. It adopts the service's playlist object when it matches, or gives the service
	 * this one when the service has none. Finally it applies any pending autoplay.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
  	{
  		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service)
		{
  			// The binder is expected to be this app's LocalBinder; the service object comes from
  			// its serviceReference.
  			audioService = (AudioService)((LocalBinder)service).serviceReference.get();
  			serviceBound = true;
		
  			isTimeDisplayEnabled();
			refreshPlaybackUi();
			
			// Paused playback of this playlist shows as a blinking time, the same as the Paused
			// broadcast.
			if (audioService != null
                && matchesServicePlaylist()
                && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (timeTextBlinker != null)
				{
					timeTextBlinker.start();
				}
			}
			
			if (playlist != null && audioService != null)
			{
				final Playlist servicePlaylist = audioService.getPlaylist();
			
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// Adopting the service's object means this screen and the service share one
					// playlist, so cursor and mode changes apply to both.
					if (playlist.matches(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(isCachingEnabled());
						isCachingEnabled();
						
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					// Initialize the audio service with the current playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(isCachingEnabled());
				}
				isCachingEnabled();
	
				// Unlike refreshPlaylistAdapter, this path doesn't check whether the service is
				// already playing before starting the track.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					startupPlay = false;
					return;
				}
				if (startupPlay)
				{
					playTrack(0);
					startupPlay = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Called when the service's process goes away unexpectedly, not after unbindService.
			serviceBound = false;
		}
	};
	
	//
  	//	AudioCacheService Connection
  	//
  	private ServiceConnection cacheServiceConnection = new ServiceConnection()
  	{
  		@Override
  		public final void onServiceConnected(final ComponentName name, final IBinder service)
  		{
	  		audioCacheService = (AudioCacheService)((LocalBinder)service).serviceReference.get();
	  			
	  		cacheServiceBound = true;
	  			
	  		//set music cache file
	  		audioCacheService.selectFile("audio_cache.dat");
	  			
	  		// Merges this screen's own cache file into the shared one selected above.
	  		audioCacheService.mergeAndDelete("Radio246703_cache.dat");
	  		isCachingEnabled();
  		}

  		@Override
  		public final void onServiceDisconnected(ComponentName name)
  		{		
  			cacheServiceBound = false;
  			cacheHandle = null;
  			isCachingEnabled();
  		}
	};
	
	//
	// ringtone service broadcast receiver
	//
  	public class SetRingtoneReceiver extends BroadcastReceiver
  	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.dalvitix.dev26.sinach.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.dalvitix.dev26.sinach.SetRingtoneService.ERROR".equals(action);
			}
		}
  	}
  	
  	//
  	// listen for AudioCache Service broadcasts
  	//
  	public class AudioCacheServiceReceiver extends BroadcastReceiver
  	{
  		@Override
  		public void onReceive(Context context, Intent intent)
  		{	
  			isCachingEnabled();
  		}
  	}
  	
	//
	// listen for Audio Service broadcasts
	//
  	public class AudioServiceReceiver extends BroadcastReceiver
  	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			// Handles the five actions registered in onStart. Every one is ignored unless this
			// playlist matches the service's, so another screen's playback never changes this bar.
			final String action = intent.getAction();
			
			// Only react when this playlist is the one being played
			if (!matchesServicePlaylist())
			{
				return;
			}
			
			if ("com.dalvitix.dev26.sinach.broadcast.STATE_CHANGED".equals(action))
			{
	    		String stateData = intent.getStringExtra("com.dalvitix.dev26.sinach.extra.STATE");
				intent.getIntExtra("com.dalvitix.dev26.sinach.extra.PLAYER_TYPE", 0); 
		        
		        // The STATE extra must be a PlaybackState constant name; valueOf throws on null or
		        // any other string.
		        switch (AudioService.PlaybackState.valueOf(stateData))
		        {
		        	// Preparing shows the new title and the pause button, stops the blink, and
		        	// zeroes progress and time.
		        	case Preparing:
		        		if (audioService != null)
		        		{
		        			setTrackTitle(audioService.getTrackName());
		        		}
	        
		        		updatePlayPauseButtons(true); 
	        
		        		//stop time flicker
		        		if (timeTextBlinker != null && currentTimeView != null)
		        		{
		        			timeTextBlinker.stop();
		        			currentTimeView.setVisibility(View.VISIBLE);
	        			}
	        				
	        			if (seekBar != null)
	        			{
	        				seekBar.setProgress(0);
	        			}
	        				
	        			setTimeText("0:00");
	        			break;
	        			
		        	// Stopped resets progress and time and shows play. The title is cleared,
		        	// unless it already shows the no_track text.
		        	case Stopped:
		        		if (seekBar == null)
						{
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						
		        		updatePlayPauseButtons(false);
		        		
		        		//stop time flicker
		        		if (timeTextBlinker != null && currentTimeView != null)
		        		{
		        			timeTextBlinker.stop();
		        			currentTimeView.setVisibility(View.VISIBLE);
		        		}
		        		
		        		if (statusText != null && !statusText.equals(getString(R.string.no_track)))
		        		{
		        			setTrackTitle("");
		        		}
		        		break;
		        		
		        	// refreshPlaybackUi restarts the one-second progress loop, which stops by
		        	// itself when playback ends.
		        	case Playing:
		        		isSeekEnabled();
		        		isTimeDisplayEnabled();
						refreshPlaybackUi();				
						updatePlayPauseButtons(true);	
		        		
		        		//stop time flicker
		        		if (timeTextBlinker != null && currentTimeView != null)
		        		{
	        				timeTextBlinker.stop();
	        				currentTimeView.setVisibility(View.VISIBLE);
	        			}
	        			break;
	        			
		        	// Paused shows play and starts the blink; the next Preparing, Stopped or
		        	// Playing stops it.
		        	case Paused:
		        		updatePlayPauseButtons(false);
		        		//start time flicker
		        		if (timeTextBlinker != null)
		        		{
		        			timeTextBlinker.start();
		        		}
		        		break;
		        		
		        	default: 
		        		break;
		        }
		        
				// Every state change redraws the list so row indicators follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}
			
			// With a seek bar both bar and time update; without one only the time text does.
			if ("com.dalvitix.dev26.sinach.broadcast.POSITION_CHANGED".equals(action))
	    	{	
				//Update the current audio file position
				if (seekBar != null)
				{
					final int pos = intent.getIntExtra("com.dalvitix.dev26.sinach.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);	
					setTimeText(TimeFormat.format(pos));
					return;
				}
				
				isTimeDisplayEnabled();
				final int pos = intent.getIntExtra("com.dalvitix.dev26.sinach.extra.SEEK_POSITION", 0);
				setTimeText(TimeFormat.format(pos));
				return;
	    	}
			
			// Empty text shows the no_track string. When the service is stopped and the title
			// still names a track, late text is replaced with "" so a finished track doesn't come
			// back.
			if ("com.dalvitix.dev26.sinach.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
	    	{	
				isNowPlayingEnabled();
	    		String szStatus = intent.getStringExtra("com.dalvitix.dev26.sinach.extra.NOW_PLAYING_TEXT");
                
	    		if (szStatus != null && szStatus.length() != 0)
	    		{
	    			if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
	    					&& statusText != null && !statusText.equals(getString(R.string.no_track)))
	    			{
	    				szStatus = "";
	    			}
	    		}
	    		else
	    		{
	    			szStatus = getString(R.string.no_track);
	    		}
				
	    		setTrackTitle(szStatus);
	    		return;
	    	}
			
			// TRACK_CHANGED leads to no change here; ERROR puts its message in the title view, and
			// a null message leaves the title as is.
			if (!"com.dalvitix.dev26.sinach.broadcast.TRACK_CHANGED".equals(action)
					&& "com.dalvitix.dev26.sinach.broadcast.ERROR".equals(action))
        	{
				final String errorMessage = intent.getStringExtra("com.dalvitix.dev26.sinach.extra.ERROR_MESSAGE");					
				//show the error message in the track title view
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
        	}
		}
  	}
	
	// keeps the audio cache item states in line with the playlist and the audio service
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * The activity whose playlist, services and list the task reads; it must be set before
		 * execute.
		 */
		Radio246703 radio;

		/**
		 * Runs on the main thread after the background pass and redraws only when something
		 * changed and the task wasn't cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			
			if (!isCancelled() && changed && radio.recyclerView != null)
			{
				RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		/**
		 * Walks the playlist and reconciles each cached entry with the files on disk and with the
		 * player. With the service bound it also corrects playing, streaming and paused marks.
		 * Without it only the file checks run. Returns whether any entry changed.
		 */
		@Override
		protected final Object doInBackground(Object[] args)
		{
			Playlist currentPlaylist = radio.playlist;
			boolean changed = false;
			
			if (currentPlaylist != null && radio.audioCacheService != null)
			{
				// Both settings are read once per pass, so a change made mid-pass applies on the
				// next run.
				boolean cacheAvailable = CacheSettings.isCacheAvailable();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				
				if (radio.audioService != null)
				{
					// On another playlist no item counts as current; the empty item matches
					// nothing.
					boolean samePlaylist = radio.playlist.matches(radio.audioService.getPlaylist());
					AudioItem serviceItem = samePlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
					
					final int trackCount = radio.playlist.size();
					changed = false;
	
					for (int i = 0; i < trackCount && !isCancelled(); i++)
					{
						AudioItem media = radio.playlist.itemAt(i);
						if (media == null)
						{
							continue;
						}
	
						String source = media.source;
						boolean isCurrentTrack = media.isSameAs(serviceItem);
					    
						if (radio.audioCacheService.hasItem(source))
						{
							CacheItem item = radio.audioCacheService.getCacheItem(source);
							
							// Kept entries lose their cached mark when the cache is unavailable or
							// the file is gone; otherwise they are left as they are.
							if (item.keep)
							{
								if (!(cacheAvailable && radio.cachedFileExists(item.path)))
								{
	                            	radio.audioCacheService.setCached(source, false);
	                            	changed = true;
				        		}
							}
							else if (item.status == CacheItem.CacheStatus.DOWNLOADED)
							{
				        		// A downloaded entry is marked cached when its file exists, or
				        		// reset to NONE when it doesn't; either way the row changed.
				        		if (cacheAvailable && radio.cachedFileExists(item.path))
				        		{
				        			radio.audioCacheService.setCached(source, true);
								}
				        		else // cached file no longer exists
				        		{	
				        			radio.audioCacheService.setStatus(source, CacheItem.CacheStatus.NONE);
								}
				        		changed = true;
							}
	
							// status is the value read before the calls above, so a reset to NONE
							// in this pass doesn't affect the checks below.
							CacheItem.CacheStatus status = item.status;
	
				        	// With auto-download on, queued entries are queued again, but never
				        	// live or non-downloadable ones.
				        	if (autoDownload && status == CacheItem.CacheStatus.QUEUED)
				        	{
				        		if (media.isDownloadable() && !media.streamType.isLive())
				        		{
									radio.audioCacheService.queueDownload(media.source);
	                            }
	                        }
				        	// playing / streaming should be reset if
				        	// the player is not actually playing this track
				        	else if ((status == CacheItem.CacheStatus.PLAYING
									|| status == CacheItem.CacheStatus.STREAMING)
	                            	&& (!samePlaylist || !isCurrentTrack))
							{				        		
				        		radio.audioCacheService.setStatus(source, CacheItem.CacheStatus.STOPPED);
	                            changed = true;
	                        }
						}
					    
						// check status of current track
						if (samePlaylist && isCurrentTrack)
				        {
							// The current track's mark follows the service: streaming, playing, or
							// paused. A stopped service leaves the entry unchanged.
							if (radio.audioService.isPlaying())
							{
								if (radio.audioService.isStreaming())
								{
					        		radio.audioCacheService.setStatus(source, CacheItem.CacheStatus.STREAMING);
					        	}
					        	else
					        	{
					        		radio.audioCacheService.setStatus(source, CacheItem.CacheStatus.PLAYING);
					        	}
							}
							else
							{
								if (!radio.audioService.isPaused())
								{
									continue;
								}
								radio.audioCacheService.setStatus(source, CacheItem.CacheStatus.PAUSED);
							}
							changed = true;
						}
					}
				}
				else // no audio service connection
				{
					// Without the service only file state is reconciled; playing and streaming
					// marks are left for a pass with the service.
					int trackCount = radio.playlist.size();
					changed = false;
	
				    for (int i = 0; i < trackCount && !isCancelled(); i++)
				    {
						AudioItem media = radio.playlist.itemAt(i);
						if (media == null)
						{
	                    	continue;
					    }
						
						String source = media.source;
						if (radio.audioCacheService.hasItem(source))
						{
							CacheItem item = radio.audioCacheService.getCacheItem(source);
							
						    if (item.keep)
						    {
						    	if (cacheAvailable && radio.cachedFileExists(item.path))
						    	{
						    		continue;
						    	}
	                            radio.audioCacheService.setCached(source, false);
							}
							else
							{
								if (item.status != CacheItem.CacheStatus.DOWNLOADED)
								{
									continue;
								}
						       	if (cacheAvailable && radio.cachedFileExists(item.path))
						       	{
						    		radio.audioCacheService.setCached(source, true);
								}
						       	else // cached file does not exist
						       	{
						       		radio.audioCacheService.setStatus(source, CacheItem.CacheStatus.NONE);
						    	}
							}
							changed = true;
						}
					}
				}
			}
			else if (radio.playlist != null)
			{
				AudioCacheService service = radio.audioCacheService;
			}
			
			return changed;
		}

	    @Override
		protected final void onCancelled()
	    {
		}
	}
    
	@Override
	protected void onUserLeaveHint()
  	{
    }
	
 	/**
 	 * Updates position once a second while the service plays, rescheduling itself on the seek bar
 	 * or the time view; it stops when the service is no longer playing.
 	 */
 	final private Runnable progressUpdater = new Runnable()
 	{
 		@Override
 		public final void run()
 		{
 			if (audioService != null)
 			{
 				if (seekBar != null)
 				{
 					int pos = audioService.getPosition();

 					// -1 means the service has no position; the time then reads "0:00".
 					if (pos != -1) 
 					{
 						seekBar.setProgress(pos);
 						setTimeText(TimeFormat.format(pos));
 					}
 					else
 					{
 						seekBar.setProgress(pos);
 						setTimeText("0:00");
 					}

 					// Scheduling only while playing ends the loop on pause or stop; the Playing
 					// broadcast starts it again through refreshPlaybackUi.
 					if (audioService.isPlaying())
 					{
 						seekBar.postDelayed(progressUpdater, 1000L);
 					}
 					return;
 				}
 				
 				isTimeDisplayEnabled();
				int pos = audioService.getPosition();

				if (pos != -1)
				{
					setTimeText(TimeFormat.format(pos));
				}
				else
				{
					setTimeText("0:00");
				}

				if (audioService.isPlaying())
				{
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
 			}
 		}
    };
  	
	/**
	 * Shows the pause button only when playing this screen's playlist, and shows play otherwise,
	 * so another screen's playback never shows pause here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{     	
		boolean showPause = isPlaying && matchesServicePlaylist();
       		
		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) 
		{
			if (showPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) 
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) 
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Syncs the bar with the service only when it is bound and playing this playlist. The title
	 * comes from the service only when the title view isn't looked up yet, after onStop or
	 * playTrack cleared it. Time, the progress loop and the buttons follow.
	 */
	private void refreshPlaybackUi()
	{
		// player ui update
  		if (audioService != null && matchesServicePlaylist())
  		{	
  			// Without a track the time reads "0:00" and the title is left as it was.
  			if (audioService.hasTrack())
  			{
  				if (trackTitleView == null)
  				{
  					setTrackTitle(audioService.getTrackName());
  				}

  				int pos = audioService.getPosition(); 
    			if (pos != -1)
    			{   
    				setTimeText(TimeFormat.format(pos));
    			} 
  				else
  				{
  					setTimeText("0:00");
  				}

  				// Each call while playing posts one more progress update.
  				if (audioService.isPlaying() && currentTimeView != null)
  				{
					currentTimeView.postDelayed(progressUpdater, 1000L);
    			}
  			}
  			else
  			{
  				setTimeText("0:00");
  			}
    			
			// keep play/pause buttons in sync with actual state
			updatePlayPauseButtons(audioService.isPlaying()); 				
		}
	}
	
 	/**
 	 * Asks the manager for the saved playlist no older than maxAgeMilliSecs. It answers with
 	 * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED (which starts expansion), or ERROR.
 	 */
 	private void loadPlaylist(final long maxAgeMilliSecs)
 	{
 		Intent intent = new Intent("com.dalvitix.dev26.sinach.Radio246703.PlaylistManager.action.LOAD", null,
                this, Radio246703_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev26.sinach.PlaylistManager.extra.FILENAME", "Radio246703_playlist.json");
		intent.putExtra("com.dalvitix.dev26.sinach.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
 	}
 	
 	/**
 	 * Hands the current playlist to the manager's static slot and then sends SAVE. The intent is
 	 * handled after startService returns, and the slot is already filled by then.
 	 */
 	private void savePlaylist()
 	{
 		Intent intent = new Intent("com.dalvitix.dev26.sinach.Radio246703.PlaylistManager.action.SAVE", null,
                this, Radio246703_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev26.sinach.PlaylistManager.extra.FILENAME", "Radio246703_playlist.json");
		
		Radio246703_PlaylistManager.setLoadedPlaylist(playlist);
        
		startService(intent);
 	}
  	
  	//
  	//	listen for Playlist Manager broadcasts
  	//
 	public class PlaylistManagerReceiver extends BroadcastReceiver
 	{
 		/**
 		 * Applies the manager's results: a loaded or expanded playlist replaces this one and is
 		 * synced with the service. NOT_LOADED starts expansion, and errors may stop the spinner.
 		 * PLAYLIST_SAVED leads to no change here.
 		 */
 		@Override
 		public void onReceive(Context context, Intent intent)
 		{
 			String action = intent.getAction();
 			
 			if ("com.dalvitix.dev26.sinach.Radio246703.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
 			{
 				// Decided against the old playlist, before it is replaced; a service with no
 				// playlist counts as matching.
 				boolean samePlaylist = false;
 				if (audioService != null
 						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)))
 				{
 					samePlaylist = true;
 				}
 				
 				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
 				
 				// The loaded playlist takes the preferred shuffle mode, read before the swap so it
 				// comes from the stored preference or the old playlist, and repeat is reset to
 				// OFF.
 				final Playlist loaded = Radio246703_PlaylistManager.getLoadedPlaylist();
 				if (loaded != null)
 				{
 					Radio246703.this.playlist = loaded;
 					Radio246703.this.playlist.repeatMode = Playlist.RepeatMode.OFF;
 					Radio246703.this.playlist.shuffleMode = shuffleMode;
 					
 					// Sync must come before the adapter refresh so the list shows the service's
 					// current track.
 					syncServicePlaylist(Radio246703.this.playlist);
 					
 					refreshPlaylistAdapter();
 					// The loaded copy is saved again right away, with the modes just applied.
 					savePlaylist();
 					
 					// Repeats the handover for the case syncServicePlaylist skipped, when the
 					// service had no playlist.
 					if (samePlaylist) // matches Service playlist
 					{
 						audioService.setPlaylist(Radio246703.this.playlist);
						audioService.playerType = 3;
 					} 
 					
 					isSeekEnabled();
 					isTimeDisplayEnabled();
 					refreshPlaybackUi();

 					if (audioService != null && matchesServicePlaylist()
 							&& audioService.getState() == AudioService.PlaybackState.Paused)
 					{
 						if (timeTextBlinker != null)
 						{
 							timeTextBlinker.start();
 						}
 					}
 					isCachingEnabled();
 				}
 				return;
 			}
 			
 			// No usable saved copy (missing or older than the max age): rebuild it from the
 			// resource arrays.
 			if ("com.dalvitix.dev26.sinach.Radio246703.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
 			{
 				//start playlist expansion
 				expandPlaylist();
 				return;
 			}
 			
 			// Same handling as LOADED but without savePlaylist, since the manager saves after
 			// expanding. The spinner stops even if no playlist came back.
 			if ("com.dalvitix.dev26.sinach.Radio246703.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
 			{
 				boolean samePlaylist = false;
 				if (audioService != null
 						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)))
 				{
 					samePlaylist = true;
 				}
 				
 				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
 				
 				final Playlist loaded = Radio246703_PlaylistManager.getLoadedPlaylist();
  				if (loaded != null)
 				{
 					Radio246703.this.playlist = loaded;
 					Radio246703.this.playlist.repeatMode = Playlist.RepeatMode.OFF;
 					Radio246703.this.playlist.shuffleMode = shuffleMode;			
 					
 					syncServicePlaylist(Radio246703.this.playlist);
 					
 					refreshPlaylistAdapter();
 					
 					if (samePlaylist) // matches Service playlist
 					{
 						audioService.setPlaylist(Radio246703.this.playlist);
						audioService.playerType = 3;
 					}
 					isCachingEnabled();
 				}
 				stopRefreshAnimation();
 				return;
 			}
 			
 			// Only ERROR reaches the status switch. Load and save errors leave the screen as it
 			// is, and only ERROR_EXPANDING stops the spinner.
 			if (!"com.dalvitix.dev26.sinach.Radio246703.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
 					&& "com.dalvitix.dev26.sinach.Radio246703.PlaylistManager.broadcast.ERROR".equals(action))
 			{
 				String statusName = intent.getStringExtra("com.dalvitix.dev26.sinach.PlaylistManager.extra.STATUS");
 				if (statusName != null)
 				{
 					// The STATUS extra must name a LoadStatus constant, or valueOf throws.
 					LoadStatus status = LoadStatus.valueOf(statusName);
 					switch(status)
 					{
						case ERROR_SAVING:
 							return;
 						case ERROR_LOADING:
 							return;
 						case ERROR_EXPANDING:
 							stopRefreshAnimation();
 							break;
 						default:
 							break;
 					}
 				}		
 			}
 		}
 	}
 	
 	@Override
 	protected final String getActivityTypeName() 
	{
		return "Radio";
	}
}
