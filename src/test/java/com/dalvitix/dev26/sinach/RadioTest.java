/*
 * Runs Radio246703 against one AudioService that the test creates and registers as the bound
 * service, with ShadowMediaPlayer playing the two station URLs. Robolectric only records
 * startService calls and never runs them, so pump delivers each one by hand. AudioService intents
 * go to the shared service's onStartCommand, and everything else goes to a new
 * Radio246703_PlaylistManager. Every test begins with launch, which builds the activity and pumps
 * until no starts remain, so loading, expanding and starting playback are done before any
 * assertion. recorder keeps the STATE extra of each local STATE_CHANGED broadcast, and handled
 * keeps the last segment of each delivered action.
 */
package com.dalvitix.dev26.sinach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import station.StationServer;

/** The radio screen with its playback service and playlist manager, Android's part played here. */
@RunWith(RobolectricTestRunner.class)
public class RadioTest
{
    /**
     * Both URLs are served by the StationServer on port 8765; TWO appears only once the first
     * station's .pls has been expanded.
     */
    private static final String ONE = "http://localhost:8765/stream", TWO = "http://localhost:8765/stream2";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Both lists are in delivery order and pump never clears them, so tests clear them to look at
     * a single phase.
     */
    private final List<String> states = new ArrayList<>(), handled = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            states.add(intent.getStringExtra("com.dalvitix.dev26.sinach.extra.STATE"));
        }
    };
    private StationServer station;
    private AudioService service;
    private ActivityController<Radio246703> controller;
    private Radio246703 radio;

    @Before
    public void setUp() throws Exception
    {
        station = new StationServer(8765);
        station.start();
        // Without registered media info, ShadowMediaPlayer cannot prepare a source: 3600000 ms
        // duration, 100 ms preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ONE), new ShadowMediaPlayer.MediaInfo(3600000, 100));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TWO), new ShadowMediaPlayer.MediaInfo(3600000, 100));
        service = Robolectric.buildService(AudioService.class).create().get();
        // bindService on the app then returns this service's binder, so the activity and the test
        // work on the same service object.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        IntentFilter filter = new IntentFilter("com.dalvitix.dev26.sinach.broadcast.STATE_CHANGED");
        // Needed so broadcasts carrying the DEFAULT category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown()
    {
        // The controller is null when a test never launched.
        if (controller != null)
            controller.pause().stop().destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        station.stop();
    }

    /** Runs each service start the app asks for (the manager's on a new instance, as Android would) until none is left. */
    private void pump()
    {
        // At most 49 rounds, so a loop of starts cannot hang the test; i also serves as the
        // startId passed to onStartCommand.
        for (int i = 1; i < 50; i++)
        {
            // Each round advances 200 ms, longer than the 100 ms preparation delay, so prepares
            // and posted work finish before the next start is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            // getNextStartedService removes what it returns, so each start is handled once.
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null)
                return;
            if (intent.getAction().endsWith("audio.action.START"))
                continue; // Robolectric lists the bind intent too; binding starts nothing
            handled.add(intent.getAction().replaceAll(".*\\.", ""));
            // Audio starts all reach the single shared instance, while the IntentService manager
            // gets a new instance for every intent.
            if (intent.getComponent().getClassName().equals(AudioService.class.getName()))
                service.onStartCommand(intent, 0, i);
            else
                Robolectric.buildIntentService(Radio246703_PlaylistManager.class, intent).create().handleIntent();
        }
    }

    private ActivityController<Radio246703> launch()
    {
        // setup() runs create, start, resume and visible; pump then handles the starts those steps
        // requested.
        controller = Robolectric.buildActivity(Radio246703.class).setup();
        radio = controller.get();
        pump();
        return controller;
    }

    /**
     * findViewByPosition returns only rows that are currently laid out, and null otherwise.
     */
    private View row(int position)
    {
        return ((RecyclerView)radio.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(position);
    }

    private String text(int id)
    {
        return ((TextView)radio.findViewById(id)).getText().toString();
    }

    private boolean shown(int id)
    {
        return radio.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id)
    {
        // A click can request service starts, so pump runs them before the test asserts anything.
        radio.findViewById(id).performClick();
        pump();
    }

    @Test
    public void listsTheExpandedStationsAndPlaysTheTappedOne()
    {
        launch();
        // These three are the only starts a first launch makes, and they come in this order.
        assertEquals(Arrays.asList("LOAD", "EXPAND", "PLAY"), handled);
        assertEquals("Sinach Live", ((TextView)row(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Localhost Station Two", ((TextView)row(1).findViewById(R.id.row_title)).getText().toString());
        assertEquals("A second station of praise songs", ((TextView)row(1).findViewById(R.id.row_description)).getText().toString());
        // a fresh launch plays the first station
        assertEquals(ONE, service.getCurrentItem().source);

        // Clearing first keeps launch's own states out of the comparison.
        states.clear();
        row(1).performClick();
        pump();
        // Switching stations reports exactly Preparing then Playing, with no other state in
        // between.
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertTrue(service.isPlaying());
        assertEquals(TWO, service.getCurrentItem().source);
        assertEquals("Localhost Station Two", text(R.id.track_title));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        // Only the playing row shows its row_playing marker.
        assertTrue(row(0).findViewById(R.id.row_playing).getVisibility() != View.VISIBLE
                && row(1).findViewById(R.id.row_playing).getVisibility() == View.VISIBLE);

        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Radio246703.class.getName(), open.getComponent().getClassName());
        // The notification reopens this screen with fromNotification set to true.
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void pausePlayAgainAndStop()
    {
        launch();
        click(R.id.pause);
        assertTrue(service.isPaused() && shown(R.id.play) && !shown(R.id.pause));
        // The position is read while paused, so a resumed position that is not lower shows
        // playback continued rather than restarting at 0.
        int position = service.getPosition();
        click(R.id.play);
        assertTrue(service.isPlaying() && shown(R.id.pause));
        assertTrue("resumed, not restarted", service.getPosition() >= position);
        click(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        // Stopping also empties the track title.
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void nextAndPreviousChangeStation()
    {
        launch();
        click(R.id.next);
        assertEquals(TWO, service.getCurrentItem().source);
        assertEquals("Localhost Station Two", text(R.id.track_title));
        click(R.id.prev);
        assertEquals(ONE, service.getCurrentItem().source);
        assertTrue(service.isPlaying());
    }

    @Test
    public void timeAdvancesWhilePlaying()
    {
        launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Both 0:05 and 0:06 are allowed, since playback already ran during launch's pump rounds
        // before these five seconds.
        assertTrue(text(R.id.time_current), text(R.id.time_current).matches("0:0[5-6]"));
    }

    @Test
    public void shuffleAndRepeatIndicatorsAndMenuItemsCycleTheModes()
    {
        launch();
        // This is the service's own list, so mode changes made through the activity appear on it
        // directly.
        Playlist playlist = service.getPlaylist();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist.shuffleMode);

        String[] toasts = { "Repeating the current station", "Repeating all stations", "Repeat is off" };
        Playlist.RepeatMode[] modes = { Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF };
        // Starting from off, each tap moves one step: ONE_TRACK, then ALL_TRACKS, then back to
        // OFF.
        for (int i = 0; i < 3; i++)
        {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], playlist.repeatMode);
        }

        // onCreateOptionsMenu inflates into a MenuBuilder, so items can be selected without an
        // action bar.
        MenuBuilder menu = new MenuBuilder(radio);
        radio.onCreateOptionsMenu(menu);
        radio.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
        radio.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_on));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);

        // after a restart the list that is loaded again keeps the chosen shuffle mode
        controller.pause().stop().destroy();
        // A new service is bound before relaunching, so the shuffle mode can only come back
        // through the list the relaunch loads.
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        launch();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
    }

    @Test
    public void shareSendsTheStationFromTheMenuAndFromATracksContextMenu()
    {
        launch();
        MenuBuilder menu = new MenuBuilder(radio);
        radio.onCreateOptionsMenu(menu);
        radio.onOptionsItemSelected(menu.findItem(R.id.share));
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Sinach Live " + ONE, sent.getStringExtra(Intent.EXTRA_TEXT));

        ContextMenuBuilder contextMenu = new ContextMenuBuilder(radio);
        row(1).createContextMenu(contextMenu);
        // Share is the last item the row's context menu adds.
        MenuItem share = contextMenu.getItem(contextMenu.size() - 1);
        assertEquals("Share", share.getTitle().toString());
        radio.onContextItemSelected(share);
        assertEquals("Listening to Localhost Station Two " + TWO,
                shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aPlayerErrorShowsItsMessage()
    {
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(3600000, 100);
        // The server-died error fires 1000 ms into TWO's playback; registering this replaces the
        // info that setUp gave TWO.
        failing.scheduleErrorAtOffset(1000, android.media.MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TWO), failing);
        launch();
        row(1).performClick();
        pump();
        // Two seconds cover the 100 ms preparation and the 1000 ms offset, so the error has fired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Unable to play Localhost Station Two", text(R.id.track_title));
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertTrue(shown(R.id.play));
    }

    @Test
    public void leavingAndReopeningTheScreenFindsTheSameStationPlaying()
    {
        ActivityController<Radio246703> first = launch();
        row(1).performClick();
        pump();
        // Destroying the activity leaves the service playing, and pump handles whatever the
        // teardown started.
        first.pause().stop().destroy();
        pump();
        handled.clear();

        launch();
        // A relaunch while the service plays only loads and saves; it neither expands nor starts
        // playback again.
        assertEquals(Arrays.asList("LOAD", "SAVE"), handled);
        assertTrue(service.isPlaying());
        assertEquals(TWO, service.getCurrentItem().source);
        assertEquals("Localhost Station Two", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
    }

    @Test
    public void refreshShowsTheIndicatorAndExpandsAgain()
    {
        launch();
        MenuBuilder menu = new MenuBuilder(radio);
        radio.onCreateOptionsMenu(menu);
        handled.clear();
        radio.onOptionsItemSelected(menu.findItem(R.id.refresh));
        // While the refresh runs, the item shows an action view, which the assertion after pump
        // requires to be gone once expansion has finished.
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        pump();
        assertEquals(Arrays.asList("EXPAND"), handled);
        assertNull(menu.findItem(R.id.refresh).getActionView());
        assertEquals("Localhost Station Two", ((TextView)row(1).findViewById(R.id.row_title)).getText().toString());
    }
}
