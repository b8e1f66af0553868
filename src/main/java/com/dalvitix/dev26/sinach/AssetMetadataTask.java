/*
 * Reads metadata from a bundled file in the background. The descriptor's offset and length bound
 * the region that MediaMetadataRetriever reads, and MetadataTask's readFile builds the result from
 * it.
 */
package com.dalvitix.dev26.sinach;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** A bundled file's genre and bitrate; ShoutcastInfo.empty() when it has neither. */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor>
{
    public AssetMetadataTask(MetadataTask.Listener listener)
    {
        super(listener);
    }

    @Override
    protected ShoutcastInfo doInBackground(AssetFileDescriptor... files)
    {
        // Only the first descriptor is used; try-with-resources closes it whether reading succeeds
        // or fails.
        try (AssetFileDescriptor file = files[0])
        {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // Offset and length are needed because a bundled file can sit inside a larger packed
            // file.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readFile(retriever);
        }
        catch (IOException | RuntimeException e)
        {
            // Any read or retriever failure yields null instead of a result.
            return null;
        }
    }
}
