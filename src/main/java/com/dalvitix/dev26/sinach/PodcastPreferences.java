/*
 * Reads the stream type stored as an enum constant's name under STREAM_TYPE in private
 * preferences, defaulting to STREAM; a stored name that matches no constant makes valueOf throw.
 */
package com.dalvitix.dev26.sinach;

import android.content.Context;

/** The user's playback preferences. */
public final class PodcastPreferences
{
    private static final String PREFS_NAME = "com.dalvitix.dev26.sinach.PodcastPreferences";

    public static StreamType getStreamType(Context context)
    {
        String name = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString("STREAM_TYPE", StreamType.STREAM.name());
        return StreamType.valueOf(name);
    }
}
