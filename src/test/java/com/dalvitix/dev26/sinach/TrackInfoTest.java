/*
 * Drives the radio screen's Track info action end to end and checks metadata lookup for files.
 * launch starts StationServer on port 8765, registers media info for its stream, binds a real
 * AudioService instance and then runs by hand each service the activity starts. pickTrackInfo
 * opens the first track's context menu, picks the info item, waits until the progress dialog is
 * removed and returns the info dialog so its texts can be read. tearDown shuts down the activity
 * and the server after every test, so the fixed port is free for the next launch.
 */
package com.dalvitix.dev26.sinach;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import station.StationServer;

/** The radio screen's "Track info". */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    private StationServer station;
    private ActivityController<Radio246703> controller;

    @After
    public void tearDown()
    {
        // Either field may be null if a test failed early; the first test also clears station
        // after stopping it itself.
        if (controller != null)
            controller.pause().stop().destroy();
        if (station != null)
            station.stop();
    }

    /** Opens the radio screen with the stand-in on the arrays' port, running the services it starts as Android would. */
    private Radio246703 launch() throws Exception
    {
        station = new StationServer(8765);
        station.start();
        // Gives the shadow player a duration of 3600000 ms and a preparation delay of 100 for this
        // stream URL, so the service can prepare that source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8765/stream"), new ShadowMediaPlayer.MediaInfo(3600000, 100));
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // Binding to AudioService hands back this instance's binder, so the activity and the loop
        // below share one service object.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        controller = Robolectric.buildActivity(Radio246703.class).setup();
        // Up to 49 rounds. Each advances the main looper 200 ms, then takes the next
        // started-service intent and runs it by hand: AudioService through onStartCommand with the
        // round number as start id, anything else as a Radio246703_PlaylistManager intent. The
        // loop stops as soon as no service start is pending.
        for (int i = 1; i < 50; i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null)
                break;
            if (intent.getComponent().getClassName().equals(AudioService.class.getName()))
                service.onStartCommand(intent, 0, i);
            else
                Robolectric.buildIntentService(Radio246703_PlaylistManager.class, intent).create().handleIntent();
        }
        return controller.get();
    }

    /**
     * Picks "Track info" in the first station's context menu and waits for the progress dialog
     * (dialog 3) to be removed. Robolectric's removeDialog only drops the dialog from the
     * activity's managed dialogs, so that is what is checked; the info dialog is dialog 2.
     */
    private Dialog pickTrackInfo(Radio246703 radio) throws Exception
    {
        ContextMenuBuilder menu = new ContextMenuBuilder(radio);
        radio.onCreateTrackContextMenu(menu, 0);
        MenuItem trackInfo = menu.getItem(0);
        // Group 6 marks the Track info item, and the test relies on it being the menu's first
        // entry.
        assertEquals(6, trackInfo.getGroupId());
        radio.onContextItemSelected(trackInfo);
        assertTrue(shadowOf(radio).getDialogById(3) instanceof ProgressDialog);
        // Polls up to 500 times at 20 ms, about 10 seconds, idling the main looper each time so
        // the background lookup's result can post and remove dialog 3.
        for (int i = 0; i < 500 && shadowOf(radio).getDialogById(3) != null; i++)
        {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(shadowOf(radio).getDialogById(3));
        return shadowOf(radio).getDialogById(2);
    }

    private static String text(Dialog dialog, int id)
    {
        View view = dialog.findViewById(id);
        // A hidden view gives null, so a test can tell an absent section from an empty one.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void showsTheStationsFiguresOrClosesTheProgressWhenTheStationIsGone() throws Exception
    {
        Radio246703 radio = launch();
        // The reader on stream2 stays open while the info is fetched, and the expected stats text
        // counts exactly one listener.
        HttpURLConnection listener = (HttpURLConnection) new URL("http://localhost:8765/stream2").openConnection();
        try (InputStream in = listener.getInputStream())
        {
            // Reading some bytes makes sure the connection is established before the lookup runs.
            assertTrue(in.read(new byte[4]) > 0);
            Dialog info = pickTrackInfo(radio);
            assertTrue(info.isShowing());
            assertEquals("Track info", text(info, R.id.alertTitle));
            assertEquals("Sinach Live\n\nGospel", text(info, R.id.title_text));
            assertEquals("Online\nListeners: 1 of 100\nPeak listeners: 1\nMax listeners: 100\nBitrate: 128 kbps",
                    text(info, R.id.shoutcast_text));
            assertEquals("Worship and praise, live around the clock", text(info, R.id.description_text));
            assertNull(text(info, R.id.artist_text));
            // With no artist, both the artist text and its heading are hidden.
            assertEquals(View.GONE, info.findViewById(R.id.artist_heading).getVisibility());
            ((AlertDialog) info).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(info.isShowing());
        }
        finally
        {
            listener.disconnect();
        }

        // Clearing the field keeps tearDown from stopping the server twice. With nothing on the
        // port, the lookup must still remove the progress dialog and show no info dialog.
        station.stop();
        station = null;
        assertFalse("no info without the station", pickTrackInfo(radio).isShowing());
    }

    @Test
    public void aFileGivesItsGenreAndBitrateOrTheEmptyInfo() throws Exception
    {
        // Tagged carries a genre and a bitrate; plain has only a duration, so it has neither field
        // the info needs.
        ShadowMediaMetadataRetriever.addMetadata("http://localhost/tagged.mp3", MediaMetadataRetriever.METADATA_KEY_GENRE, "Gospel");
        ShadowMediaMetadataRetriever.addMetadata("http://localhost/tagged.mp3", MediaMetadataRetriever.METADATA_KEY_BITRATE, "192000");
        ShadowMediaMetadataRetriever.addMetadata("http://localhost/plain.mp3", MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        final ShoutcastInfo[] result = new ShoutcastInfo[2];
        // i is final so each anonymous listener can store into its own slot of result.
        for (final int i : new int[]{0, 1})
        {
            new RemoteMetadataTask(new MetadataTask.Listener()
            {
                @Override
                public void onMetadataReady(ShoutcastInfo info)
                {
                    result[i] = info;
                }

                @Override
                public void onMetadataError()
                {
                }
            }).execute(i == 0 ? "http://localhost/tagged.mp3" : "http://localhost/plain.mp3").get(10, TimeUnit.SECONDS);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Gospel", result[0].getGenre());
        // The tag's 192000 is expected back as 192, the bitrate in thousands.
        assertEquals(192, result[0].bitrate);
        // A file with neither genre nor bitrate must yield the shared empty instance itself,
        // checked by identity rather than by equality.
        assertSame(ShoutcastInfo.empty(), result[1]);
    }
}
