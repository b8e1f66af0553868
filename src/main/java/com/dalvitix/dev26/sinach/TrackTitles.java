/*
 * Reads R.array.Radio246703_track_titles on every call; a negative or too-large index, or an empty
 * array, falls back to R.string.Radio246703_activity_title.
 */
package com.dalvitix.dev26.sinach;

import android.content.Context;

/** The radio's track titles by index; out of range, the screen's title. */
public final class TrackTitles
{
    public static String getTitle(Context context, int index)
    {
        String[] titles = context.getResources().getStringArray(R.array.Radio246703_track_titles);
        return index >= 0 && index < titles.length ? titles[index] : context.getString(R.string.Radio246703_activity_title);
    }
}
