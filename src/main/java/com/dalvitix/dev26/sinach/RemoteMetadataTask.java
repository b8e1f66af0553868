/*
 * Reads a remote file's tags on the task's background thread: only urls[0] is opened with
 * MediaMetadataRetriever, with no extra request headers, and MetadataTask's readFile turns the
 * retriever into the result.
 */
package com.dalvitix.dev26.sinach;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** A remote file's genre and bitrate; ShoutcastInfo.empty() when it has neither. */
public class RemoteMetadataTask extends MetadataTask<String>
{
    public RemoteMetadataTask(MetadataTask.Listener listener)
    {
        super(listener);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls)
    {
        try
        {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readFile(retriever);
        }
        catch (RuntimeException e)
        {
            // Any RuntimeException from opening or reading the source, such as setDataSource
            // failing, yields null rather than an info object.
            return null;
        }
    }
}
