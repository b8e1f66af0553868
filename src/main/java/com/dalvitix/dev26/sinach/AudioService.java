/*
 * Plays one playlist at a time. Commands arrive as start intents in onStartCommand, and bound
 * screens call the getters and setters directly. A cold PLAY can arrive before any playlist
 * exists: the service stores the wanted track and fires the PendingIntent extra, and a later
 * onPlaylistLoaded call supplies the list. Every state change goes through setState, which mirrors
 * it into the playlist and broadcasts STATE_CHANGED. Foreground mode starts with Preparing, is
 * detached on pause and removed on stop.
 */
package com.dalvitix.dev26.sinach;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the tracks of a playlist with MediaPlayer. The player screens start it with the actions
 * below and bind to it; it tells them what it does through local broadcasts, and stays in the
 * foreground with a notification while a track is preparing or playing. Used on the main thread.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    /**
     * Stopped is both the start state and the state after a stop or an error.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION = "com.dalvitix.dev26.sinach.audio.action.";
    private static final String EXTRA = "com.dalvitix.dev26.sinach.extra.";
    private static final String BROADCAST = "com.dalvitix.dev26.sinach.broadcast.";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the playlist managers' hooks. */
    private static AudioService running;
    /** The screen that plays each playlist id, as the playlists built by the screens name it. */
    private static final Map<String, String> playerClasses = Collections.synchronizedMap(new HashMap<String, String>());

    /**
     * Kept from the last start intent that carried PLAYER_TYPE, and echoed in every STATE_CHANGED
     * broadcast.
     */
    public int playerType;
    /**
     * onBind hands this same binder, built around this service, to every client.
     */
    private final LocalBinder<AudioService> binder = new LocalBinder<>(this);
    /**
     * Created lazily by startTrack and reused after reset; null again after releasePlayer.
     */
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Consulted only by setPlaylist.
     */
    private boolean autoStart;
    /** A cold start's track and playlist id, waiting for the playlist manager's load. */
    private int awaitedTrack = -1;
    /**
     * Null accepts whichever playlist loads first.
     */
    private String awaitedPlaylistId;

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Cleared in onDestroy only if it still points at this instance, so the static hooks reach
        // either the live service or nothing.
        running = this;
        // The channel must exist before startForeground posts on it; creating it again with the
        // same id only updates its name.
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                getString(R.string.audio_playback_channel), NotificationManager.IMPORTANCE_LOW));
    }

    @Override
    public void onDestroy()
    {
        releasePlayer();
        if (running == this)
            running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent != null ? intent.getAction() : null;
        // An intent that is null or has no action does nothing; START_NOT_STICKY keeps the system
        // from restarting the service after it is killed.
        if (action == null)
            return START_NOT_STICKY;
        // The current value is the default, so an intent without PLAYER_TYPE keeps the last one.
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        if (action.equals(getPlayAction()))
            play(intent);
        else if (action.equals(getPauseAction()))
            pause();
        else if (action.equals(getStopAction()))
            stop();
        else if (action.equals(getPreviousAction()) && playlist != null)
        {
            // movePrevious's result is not checked, so startTrack plays whatever the current index
            // is afterwards; NEXT starts a track only when moveNext returns true, and passes
            // MANUAL where onCompletion passes AUTOMATIC.
            playlist.movePrevious();
            startTrack(playlist.currentIndex());
        }
        else if (action.equals(getNextAction()) && playlist != null && playlist.moveNext(Playlist.AdvanceMode.MANUAL))
            startTrack(playlist.currentIndex());
        return START_NOT_STICKY;
    }

    /** Resumes a paused track when it is the one asked for; otherwise starts the track asked for. */
    private void play(Intent intent)
    {
        // -1 when absent, and startTrack then falls back to the current or first track.
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        if (playlist == null && load != null)
        {
            // Started cold: the playlist manager loads the list, and onPlaylistLoaded plays the track.
            awaitedTrack = Math.max(index, 0);
            awaitedPlaylistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            try
            {
                // The service keeps running and waits; until a list arrives, each later PLAY with
                // a load intent starts the wait again.
                load.send();
            }
            catch (PendingIntent.CanceledException e)
            {
                // A cancelled PendingIntent clears the wait, so a later onPlaylistLoaded is
                // ignored.
                awaitedTrack = -1;
            }
            return;
        }
        // Resuming needs a paused state and an asked-for item that matches the current one by
        // source and title; anything else, including PLAY while playing, restarts the asked-for
        // track from the start.
        if (state == PlaybackState.Paused && playlist != null && AudioItem.isSame(currentItem, playlist.itemAt(index)))
        {
            player.start();
            setState(PlaybackState.Playing);
            // Resuming re-enters the foreground, which pause had detached.
            startForeground(NOTIFICATION_ID, buildNotification());
        }
        else
            startTrack(index);
    }

    /** Prepares and plays a track of the playlist; an index that names none means the current track, or the first. */
    private void startTrack(int index)
    {
        if (playlist == null)
            return;
        // e.g. if isValid rejects the index and currentIndex is -1, track 0 is tried; if that is
        // rejected too, nothing happens and the state stays as it was.
        if (!playlist.isValid(index))
            index = Math.max(playlist.currentIndex(), 0);
        if (!playlist.isValid(index))
            return;
        // The current index moves before playback starts, so NEXT and PREVIOUS count from this
        // track even if preparation fails.
        playlist.setCurrent(index);
        currentItem = playlist.itemAt(index);
        if (player == null)
        {
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            // A partial wake lock keeps the CPU running while the screen is off; it needs the
            // WAKE_LOCK permission.
            player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        }
        else
            player.reset();
        // Screens hear Preparing, the track change and the new text before preparation begins, and
        // startForeground runs before prepareAsync, so the service is in the foreground for the
        // whole preparation.
        setState(PlaybackState.Preparing);
        send(new Intent(BROADCAST + "TRACK_CHANGED"));
        send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getTrackName()));
        startForeground(NOTIFICATION_ID, buildNotification());
        try
        {
            player.setDataSource(currentItem.source);
            // prepareAsync returns at once; onPrepared or onError follows on the player's
            // callbacks.
            player.prepareAsync();
        }
        catch (IOException e)
        {
            // Only a data-source failure is caught here; failures during preparation arrive
            // through onError.
            fail();
        }
    }

    private void pause()
    {
        // Pausing anything but a playing track, e.g. one still preparing, is ignored.
        if (state == PlaybackState.Playing)
        {
            player.pause();
            setState(PlaybackState.Paused);
            // DETACH keeps the notification on screen while letting the system stop the service.
            stopForeground(STOP_FOREGROUND_DETACH);
        }
    }

    private void stop()
    {
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopForeground(STOP_FOREGROUND_REMOVE);
        // stopSelf ends the started service; a bound screen keeps it alive until it unbinds.
        stopSelf();
    }

    /** Stops and tells the screens that the track can't be played. */
    private void fail()
    {
        // The message names the failed track; stop keeps currentItem, so hasTrack stays true
        // afterwards.
        String message = getString(R.string.audio_error_playing, getTrackName());
        stop();
        // This ERROR follows the Stopped STATE_CHANGED that stop has already sent.
        send(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void releasePlayer()
    {
        if (player != null)
        {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        // The service is already in the foreground from startTrack, so only the state changes
        // here.
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // Asks the playlist for the following track with AUTOMATIC; false stops the service and
        // removes the notification.
        if (playlist != null && playlist.moveNext(Playlist.AdvanceMode.AUTOMATIC))
            startTrack(playlist.currentIndex());
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        fail();
        // True marks the error as handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void setState(PlaybackState newState)
    {
        state = newState;
        // A copy of the state is kept in the playlist so that holders of the playlist can read it
        // without the service.
        if (playlist != null)
            playlist.playerState = newState;
        // The state goes out by name, e.g. "Playing", together with the player type.
        send(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType));
    }

    private void send(Intent broadcast)
    {
        // A receiver's filter must list CATEGORY_DEFAULT to match, because every category of a
        // broadcast has to appear in the filter.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** The notification shows the track and reopens the screen that plays the playlist. */
    private Notification buildNotification()
    {
        String screen = getPlayerClass(playlist);
        // Falls back to the app's launch screen when no screen is known for the playlist.
        Intent open = screen != null ? new Intent().setClassName(this, screen)
                : getPackageManager().getLaunchIntentForPackage(getPackageName());
        // The extra lets the opened screen tell that it was reached from the notification.
        open.putExtra("fromNotification", true);
        return new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_play)
                .setContentTitle(getTrackName())
                .setContentText(getString(R.string.app_name))
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, open,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .build();
    }

    /** Called by the playlist managers, off the main thread, with each playlist they load. */
    public static void onPlaylistLoaded(final Playlist loaded)
    {
        // Posted to the main looper because the service's fields are touched only on the main
        // thread.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                AudioService service = running;
                // Accepted only while a cold start waits with no playlist set and a matching id,
                // or no id at all; a different playlist that loads first is ignored and the wait
                // goes on.
                if (service != null && service.awaitedTrack >= 0 && service.playlist == null
                        && (service.awaitedPlaylistId == null || service.awaitedPlaylistId.equals(loaded.id)))
                {
                    service.playlist = loaded;
                    int track = service.awaitedTrack;
                    // The wait is cleared before starting, so a second load can't restart the
                    // track.
                    service.awaitedTrack = -1;
                    service.startTrack(track);
                }
            }
        });
    }

    /** Called by the playlist managers with a playlist as it was before expanding: it names its screen. */
    public static void onPlaylistExpanded(Playlist base)
    {
        // Only playlists that name a screen are remembered; a later one with the same id
        // overwrites the entry.
        if (base.playerClass != null)
            playerClasses.put(base.id, base.playerClass);
    }

    /** The screen that plays a playlist: the one it names, or the one that its id was expanded for. */
    static String getPlayerClass(Playlist playlist)
    {
        // The playlist's own screen wins over the remembered one.
        return playlist.playerClass != null ? playlist.playerClass : playerClasses.get(playlist.id);
    }

    public String getPlayAction() { return ACTION + "PLAY"; }
    public String getPauseAction() { return ACTION + "PAUSE"; }
    public String getStopAction() { return ACTION + "STOP"; }
    public String getPreviousAction() { return ACTION + "PREVIOUS"; }
    public String getNextAction() { return ACTION + "NEXT"; }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    /** Hands over the playlist; the track playing goes on. With auto start, a stopped service plays its current track. */
    public void setPlaylist(Playlist playlist)
    {
        // The new playlist's playerState is not set here; it follows only at the next setState.
        this.playlist = playlist;
        if (autoStart && playlist != null && state == PlaybackState.Stopped && playlist.isValid(playlist.currentIndex()))
            startTrack(playlist.currentIndex());
    }

    public void setAutoStart(boolean autoStart)
    {
        this.autoStart = autoStart;
    }

    /** True while the service is free for a new track: nothing is preparing, playing or paused. */
    public boolean isStopped()
    {
        return state == PlaybackState.Stopped;
    }

    public boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    public boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    /** True while a track comes from the network rather than from a file on the device. */
    public boolean isStreaming()
    {
        // A bundled file (no "://") is not streaming; a paused network track still is.
        return state != PlaybackState.Stopped && currentItem != null && !currentItem.isAsset();
    }

    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        // Without a playlist the mode is dropped, not kept for the next one.
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        // Reports SEQUENTIAL when there is no playlist.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public boolean hasTrack()
    {
        return currentItem != null;
    }

    public String getTrackName()
    {
        // Shows the no_track string until a track has been started.
        if (currentItem == null)
            return getString(R.string.no_track);
        // Falls back to the source, e.g. a URL, when the title is null or empty.
        return currentItem.title != null && !currentItem.title.isEmpty() ? currentItem.title : currentItem.source;
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public PlaybackState getState()
    {
        return state;
    }

    /** The position in ms, or -1 when no track is playing or paused. */
    public int getPosition()
    {
        // Only Playing and Paused ask the player, since a player that is preparing or released has
        // no position to give.
        return state == PlaybackState.Playing || state == PlaybackState.Paused ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int milliseconds)
    {
        if (state == PlaybackState.Playing || state == PlaybackState.Paused)
        {
            player.seekTo(milliseconds);
            // The broadcast carries the requested position, not one read back from the player.
            send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", milliseconds));
        }
    }
}
