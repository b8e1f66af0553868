/*
 * Runs SetRingtoneService synchronously under Robolectric and judges it by the local broadcasts it
 * sends and the system sound settings it writes. A receiver registered before each test and
 * removed after it records broadcast actions in order, so a test can assert the exact sequence.
 * setSound builds the request intent, runs the service's handler once, then drains the main looper
 * so queued broadcasts reach the receiver before any assertion runs.
 */
package com.dalvitix.dev26.sinach;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Setting a track as the default sound of a type. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds actions in arrival order. It starts empty for each test because JUnit builds a new
     * instance per test method.
     */
    private final List<String> broadcasts = new ArrayList<>();

    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            broadcasts.add(intent.getAction());
        }
    };

    @Before
    public void listen()
    {
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        // Only RINGTONE_SET and ERROR are recorded; any other local broadcast the service might
        // send is ignored by this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void stopListening()
    {
        // LocalBroadcastManager keeps one instance per application, so a receiver left registered
        // would also collect the next test's broadcasts.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private void setSound(AudioItem item, String folder, int type)
    {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.AUDIO_FOLDER, folder)
                .putExtra(SetRingtoneService.RINGTONE_TYPE, type);
        // handleIntent does the service's work on the test thread, so the service has finished
        // when it returns. LocalBroadcastManager delivers through the main looper, which the idle
        // call then runs.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aCachedFileBecomesTheDefaultRingtone() throws Exception
    {
        File cached = new File(app.getCacheDir(), "hymn.mp3");
        // The cache file holds a few arbitrary bytes; the test only needs them to arrive unchanged
        // in the copy the service makes.
        Files.write(cached.toPath(), new byte[]{(byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0, 1, 2, 3});
        setSound(new AudioItem(cached.getAbsolutePath(), "Hymn", "", StreamType.FILE), "Radio246703", RingtoneManager.TYPE_RINGTONE);

        assertEquals(List.of(SetRingtoneService.RINGTONE_SET), broadcasts);
        ContentResolver resolver = app.getContentResolver();
        // The RINGTONE setting must now hold a content URI for a copy, not the cache path. Reading
        // through the resolver proves that the copy's bytes match, that its MediaStore row sits
        // under the ringtones directory and that IS_RINGTONE is 1.
        Uri copy = Uri.parse(Settings.System.getString(resolver, Settings.System.RINGTONE));
        try (InputStream in = resolver.openInputStream(copy);
             Cursor row = resolver.query(copy, new String[]{MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.Audio.Media.IS_RINGTONE}, null, null, null))
        {
            assertArrayEquals(Files.readAllBytes(cached.toPath()), in.readAllBytes());
            assertTrue(row.moveToFirst());
            assertTrue(row.getString(0).startsWith(Environment.DIRECTORY_RINGTONES));
            assertEquals(1, row.getInt(1));
        }
    }

    @Test
    public void aTrackWhoseFileIsMissingGivesError()
    {
        // Two failing routes: a relative name with the Radio246703 folder, and an absolute cache
        // path that was never written with a null folder. Each must broadcast ERROR once and leave
        // its own setting unset.
        setSound(new AudioItem("not-bundled.mp3", "Missing", "", StreamType.FILE), "Radio246703", RingtoneManager.TYPE_ALARM);
        setSound(new AudioItem(new File(app.getCacheDir(), "gone.mp3").getPath(), "Gone", "", StreamType.FILE), null, RingtoneManager.TYPE_NOTIFICATION);

        assertEquals(List.of(SetRingtoneService.ERROR, SetRingtoneService.ERROR), broadcasts);
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.ALARM_ALERT));
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
    }
}
