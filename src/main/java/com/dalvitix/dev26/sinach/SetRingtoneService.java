/*
 * Runs one request per intent on IntentService's worker thread, so the copy stays off the main
 * thread and requests are handled one at a time. The outcome is reported only by a local broadcast
 * whose action is RINGTONE_SET or ERROR, with no extras, so nothing tells a receiver which track
 * or type it was about.
 */
package com.dalvitix.dev26.sinach;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: registers a new file in
 * the shared sound folder of that type with MediaStore, copies the track's bundled file (assets,
 * folder/source) or its file on the device (a path or file: address) into it, sets it with
 * RingtoneManager and broadcasts RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService
{
    public static final String AUDIO_ITEM = "com.dalvitix.dev26.sinach.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.dalvitix.dev26.sinach.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.dalvitix.dev26.sinach.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = "com.dalvitix.dev26.sinach.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.dalvitix.dev26.sinach.SetRingtoneService.ERROR";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A missing type extra means a ringtone; any value other than alarm or notification also
        // lands in the ringtones folder, though then none of the IS_ flags below is true.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Starts as ERROR so that any failure below leaves the error broadcast; only the last step
        // inside the try switches it.
        String action = ERROR;
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        // A source starting with "/" is read from the device even when the item says it is an
        // asset.
        boolean bundled = item.isAsset() && !item.source.startsWith("/");
        try (InputStream in = bundled
                ? getAssets().open(folder == null || folder.isEmpty() ? item.source : folder + "/" + item.source)
                : new FileInputStream(Uri.parse(item.source).getPath()))
        {
            // The display name is the source's last path segment, "a.mp3" for either example
            // above; the title falls back to it when the item has none.
            String name = new File(item.source).getName();
            String mimeType = URLConnection.guessContentTypeFromName(name);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title != null && !item.title.isEmpty() ? item.title : name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            // From Android Q the folder goes in RELATIVE_PATH; older versions take the full file
            // path in DATA, so the folder is created first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            }
            else
            {
                File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                target.getParentFile().mkdirs();
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
            }
            // MediaStore makes the file in shared storage; the copy is written through it
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            try (OutputStream out = getContentResolver().openOutputStream(uri))
            {
                byte[] buffer = new byte[8192];
                // Copies in 8 KiB chunks until read returns -1 at the end of the stream; the
                // output is closed before the URI is made the default.
                for (int n; (n = in.read(buffer)) > 0; )
                    out.write(buffer, 0, n);
            }
            // Runs after the copy is complete, so a failure here still reports ERROR while the new
            // entry stays in MediaStore.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            action = RINGTONE_SET;
        }
        catch (IOException | RuntimeException e)
        {
            // the file could not be read, copied or registered
        }
        Intent result = new Intent(action);
        // Receivers must list CATEGORY_DEFAULT in their filter, because an intent matches only a
        // filter that holds all of its categories.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
