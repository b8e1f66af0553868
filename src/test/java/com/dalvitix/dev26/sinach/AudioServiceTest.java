/*
 * Drives AudioService directly under Robolectric: the shadow media player knows both test URLs as
 * 1000 ms tracks, onStartCommand is called by hand, and time moves only when the test advances the
 * main looper, so tracks end at chosen moments. Extra names carry the service's EXTRA prefix.
 */
package com.dalvitix.dev26.sinach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/** The playback service's own rules: moving on when a track ends, and a cold start. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    private static final String EXTRA = "com.dalvitix.dev26.sinach.extra.";
    private static final String A = "http://localhost/a.mp3", B = "http://localhost/b.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;

    @Before
    public void setUp()
    {
        // MediaInfo(1000, 0) gives each source a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(A), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(B), new ShadowMediaPlayer.MediaInfo(1000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    private static Playlist files()
    {
        return new Playlist.PlaylistBuilder("list", "List").addTracks(new String[] { A, B }, new String[] { "A", "B" },
                new String[] { "", "" }, new String[] { "file", "file" }).build();
    }

    /**
     * Every call uses start id 1; advancing the looper by millis runs whatever falls due in that
     * span, including a track's completion.
     */
    private void play(Intent intent, long millis)
    {
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void aTrackThatEndsMovesOnByTheRepeatModeOrStops()
    {
        Playlist playlist = files();
        service.setPlaylist(playlist);
        // Timeline: A plays from 0 to 1000 ms and ends, B starts, and at 1500 ms B is half done.
        // One more second ends B, the last track, and with the default repeat mode playback stops.
        play(new Intent(service.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", 0), 1500);
        assertEquals(B, service.getCurrentItem().source);
        assertTrue(service.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, B ending after 1000 ms wraps round to the first track, A.
        play(new Intent(service.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", 1), 1500);
        assertEquals(A, service.getCurrentItem().source);
        assertTrue(service.isPlaying());
    }

    @Test
    public void aColdPlayHasTheManagerLoadThePlaylistThenPlaysTheTrack() throws Exception
    {
        new Playlist.PlaylistLoader(files()).save(app, "list.json");
        Intent load = Radio246703_PlaylistManager.createLoadIntent(app, "list.json");
        // The service holds no playlist "list", so it has to fire the PendingIntent; the zero wait
        // means nothing can play before the manager has run.
        play(new Intent(service.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", 1).putExtra(EXTRA + "PLAYLIST_ID", "list")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE)), 0);
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(Radio246703_PlaylistManager.ACTION_LOAD, sent.getAction());
        // The manager runs synchronously here, then a short idle lets the service take the loaded
        // playlist and start track 1, B.
        Robolectric.buildIntentService(Radio246703_PlaylistManager.class, sent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(B, service.getCurrentItem().source);
        assertTrue(service.isPlaying());
    }
}
