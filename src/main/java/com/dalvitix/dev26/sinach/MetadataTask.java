/*
 * Base class for an AsyncTask that fetches track metadata. Subclasses supply doInBackground, this
 * class routes its result to the listener, and readFile is a shared helper for local files.
 */
package com.dalvitix.dev26.sinach;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Looks a track up off the main thread and hands the result to its listener on the main thread:
 * onMetadataReady with the info (ShoutcastInfo.empty() when there is none), or onMetadataError
 * when the lookup failed (doInBackground returns null). A cancelled task calls neither.
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, ShoutcastInfo>
{
    public interface Listener
    {
        void onMetadataReady(ShoutcastInfo shoutcastInfo);

        void onMetadataError();
    }

    private final Listener listener;

    protected MetadataTask(Listener listener)
    {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info)
    {
        // A null result is the only error signal, so a track that simply has no metadata must come
        // back as a non-null empty info.
        if (info != null)
            listener.onMetadataReady(info);
        else
            listener.onMetadataError();
    }

    /** A file's genre and bitrate from a retriever whose data source is set, then releases it. */
    static ShoutcastInfo readFile(MediaMetadataRetriever retriever)
    {
        try
        {
            String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            if (genre == null && bitrate == null)
                return ShoutcastInfo.empty();
            ShoutcastInfo info = new ShoutcastInfo();
            info.setGenre(genre);
            // The retriever gives bits per second, and this stores whole kilobits: "128000"
            // becomes 128. A bitrate that is not a number throws, and the retriever is still
            // released.
            info.bitrate = bitrate != null ? Integer.parseInt(bitrate) / 1000 : 0;
            return info;
        }
        finally
        {
            try
            {
                retriever.release();
            }
            catch (Exception e)
            {
                // nothing to free
            }
        }
    }
}
