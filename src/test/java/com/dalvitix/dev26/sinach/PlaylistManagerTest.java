/*
 * Drives Radio246703_PlaylistManager and Audio41835_PlaylistManager one intent at a time through
 * handle. handle builds a new IntentService, runs handleIntent synchronously, idles the main
 * looper so LocalBroadcastManager delivers, and reduces each broadcast to the last segment of its
 * action plus its STATUS extra. Each manager's playlist is static state set through
 * setLoadedPlaylist or setCurrentPlaylist, so setUp seeds it and later calls to handle read what
 * earlier ones left. setUp also starts a StationServer on port 8765 for expansion to reach, and
 * stopping it makes expansion fail.
 */
package com.dalvitix.dev26.sinach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import station.StationServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The playlist managers' LOAD, EXPAND and SAVE jobs, answered by local broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Action prefix of the radio's manager; handle routes every intent whose action does not start
     * with it to Audio41835_PlaylistManager.
     */
    private static final String RADIO = "com.dalvitix.dev26.sinach.Radio246703.PlaylistManager.";
    /**
     * Key prefix for request extras and for the STATUS extra that handle reads from replies.
     */
    private static final String EXTRA = "com.dalvitix.dev26.sinach.PlaylistManager.extra.";
    /**
     * STATION_TWO has to be one of the entries the station's .pls lists, because the assertions
     * look it up by source.
     */
    private static final String FILE = "Radio246703_playlist.json", STATION_TWO = "http://localhost:8765/stream2";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled when broadcasts are delivered on the main looper; handle clears it first, so it only
     * ever holds one job's broadcasts.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context c, Intent intent)
        {
            received.add(intent);
        }
    };
    private StationServer station;
    private Playlist base;

    /** The station stand-in serves the radio's .pls (one station, /stream2) on the port its track list names. */
    @Before
    public void setUp() throws Exception
    {
        station = new StationServer(8765);
        station.start();
        IntentFilter filter = new IntentFilter();
        // Registers all five outcomes for both prefixes on one receiver; a broadcast sent under
        // another prefix is not recorded and shows up as a missing entry.
        for (String prefix : new String[] { RADIO, Audio41835_PlaylistManager.getActionPrefix() })
            for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" })
                filter.addAction(prefix + "broadcast." + name);
        // A filter matches only if every category of the intent is in it, so DEFAULT must be
        // listed for broadcasts that carry that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        Playlist.Builder builder = new Playlist.Builder(context);
        // base is built without withResources and is installed as the radio manager's loaded
        // playlist before every test.
        builder.storageFilename = "Radio246703/radio_playlist_355243_214224_246703";
        builder.playerClass = Radio246703.class.getName();
        base = builder.build();
        Radio246703_PlaylistManager.setLoadedPlaylist(base);
    }

    @After
    public void tearDown()
    {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        station.stop();
    }

    /** Runs one intent through a new manager and gives the broadcasts it sent, as "NAME STATUS". */
    private List<String> handle(Intent intent)
    {
        received.clear();
        Class<? extends IntentService> manager = intent.getAction().startsWith(RADIO) ? Radio246703_PlaylistManager.class
                : Audio41835_PlaylistManager.class;
        // create().handleIntent() runs the job on the test thread, so it has finished before the
        // looper is idled.
        Robolectric.buildIntentService(manager, intent).create().handleIntent();
        // LocalBroadcastManager.sendBroadcast posts delivery to the main looper; without this
        // idle, received would stay empty.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent broadcast : received)
        {
            String status = broadcast.getStringExtra(EXTRA + "STATUS");
            // For example, action RADIO + "broadcast.PLAYLIST_NOT_LOADED" with STATUS "STALE"
            // becomes "PLAYLIST_NOT_LOADED STALE", and a broadcast without STATUS gives the name
            // alone.
            names.add(broadcast.getAction().substring(broadcast.getAction().lastIndexOf('.') + 1) + (status == null ? "" : " " + status));
        }
        return names;
    }

    private Intent load(String filename, long maxAge)
    {
        // Because the parameter is a long, the max-age extra is always stored as a long, even for
        // literals such as 10.
        return new Intent(RADIO + "action.LOAD").putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private Intent expand(String prefix, String extra)
    {
        // The extra-key prefix is a parameter because the audio manager is sent its keys under a
        // different prefix; SAVE_AFTER_EXPANDING makes a successful expand also save to FILE.
        return new Intent(prefix + "action.EXPAND")
                .putExtra(extra + "FILES_RES_ID", R.array.Radio246703_track_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.Radio246703_track_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Radio246703_track_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Radio246703_track_types)
                .putExtra(extra + "FILENAME", FILE)
                .putExtra(extra + "SAVE_AFTER_EXPANDING", true);
    }

    private static void assertHasPlsEntries(Playlist playlist)
    {
        // Each .pls entry must have been replaced by its streams: STATION_TWO is present and no
        // source still ends in .pls, in any letter case.
        assertTrue(playlist.indexOf(STATION_TWO) >= 0);
        for (int i = 0; i < playlist.size(); i++)
            assertTrue(playlist.sourceAt(i), !playlist.sourceAt(i).toLowerCase().endsWith(".pls"));
    }

    @Test
    public void expandSavesAndALaterLoadGivesTheSameTracks()
    {
        // A single EXPAND with saving answers twice, in this order, and leaves the expanded list
        // as the loaded playlist.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(expand(RADIO, EXTRA)));
        Playlist expanded = Radio246703_PlaylistManager.getLoadedPlaylist();
        assertHasPlsEntries(expanded);
        assertEquals("Localhost Station Two", expanded.itemAt(expanded.indexOf(STATION_TWO)).title);

        // With the static playlist cleared, LOAD can only get its result from the file; a one-day
        // max age keeps the file just written fresh.
        Radio246703_PlaylistManager.setLoadedPlaylist(null);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), handle(load(FILE, 24 * 60 * 60 * 1000L)));
        assertTrue(Radio246703_PlaylistManager.getLoadedPlaylist().matches(expanded));
        // playerClass has to survive the save and the load.
        assertEquals(Radio246703.class.getName(), Radio246703_PlaylistManager.getLoadedPlaylist().playerClass);
    }

    @Test
    public void loadOfAMissingOrOldFileIsNotLoaded() throws Exception
    {
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), handle(load("missing.json", 1000)));
        new Playlist.PlaylistLoader(base).save(context, "old.json");
        // The 20 ms sleep makes the file older than the 10 ms max age, so LOAD reports STALE
        // instead of loading it.
        Thread.sleep(20);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), handle(load("old.json", 10)));
    }

    /** As after a restart: the list is saved under an id this run never expanded, then read back and played. */
    @Test
    public void aPlaylistLoadedFromItsFileOpensItsScreenFromTheNotification()
    {
        Playlist.Builder builder = new Playlist.Builder(context).withResources(context, R.array.Radio246703_track_files,
                R.array.Radio246703_track_titles, R.array.Radio246703_track_descriptions, R.array.Radio246703_track_types);
        builder.storageFilename = "Radio246703/saved_by_an_earlier_run";
        builder.playerClass = Radio246703.class.getName();
        Radio246703_PlaylistManager.setLoadedPlaylist(builder.build());
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), handle(new Intent(RADIO + "action.SAVE").putExtra(EXTRA + "FILENAME", "earlier.json")));
        Radio246703_PlaylistManager.setLoadedPlaylist(null);
        // A max age of 0 must still load a file written moments earlier, so 0 does not demand a
        // brand-new file.
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), handle(load("earlier.json", 0)));

        // ShadowMediaPlayer can only prepare a source that has registered media info: here a
        // duration of 3600000 ms and a preparation delay of 100 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8765/stream"), new ShadowMediaPlayer.MediaInfo(3600000, 100));
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(Radio246703_PlaylistManager.getLoadedPlaylist());
        // The play action puts the service in the foreground, and the content intent of its
        // notification must reopen Radio246703.
        service.onStartCommand(new Intent(service.getPlayAction()), 0, 1);
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Radio246703.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void expandWithNothingLoadedOrAnUnreachablePlsIsAnError()
    {
        Radio246703_PlaylistManager.setLoadedPlaylist(null);
        // Nothing loaded and an unreachable .pls both end in the same ERROR status, with no
        // expanded or saved broadcast.
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), handle(expand(RADIO, EXTRA)));
        Radio246703_PlaylistManager.setLoadedPlaylist(base);
        station.stop();
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), handle(expand(RADIO, EXTRA)));
    }

    @Test
    public void audioManagerExpandsAndSavesWithItsOwnStrings()
    {
        Audio41835_PlaylistManager.setCurrentPlaylist(base);
        // The audio manager is sent its request keys under its own prefix instead of EXTRA.
        List<String> sent = handle(expand(Audio41835_PlaylistManager.getActionPrefix(), "com.exampledev.dev26.sinach.PlaylistManager.extra."));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), sent);
        assertHasPlsEntries(Audio41835_PlaylistManager.getCurrentPlaylist());
        // The save goes to app-private storage under FILE, which getFileStreamPath resolves.
        assertTrue(context.getFileStreamPath(FILE).exists());
    }
}
