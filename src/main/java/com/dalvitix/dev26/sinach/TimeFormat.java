/*
 * Example: 125000 ms gives "2:05"; negative values show "0:00", and minutes are not wrapped into
 * hours, so 3725000 gives "62:05".
 */
package com.dalvitix.dev26.sinach;

import java.util.Locale;

/** Formats a playback position in ms as m:ss. */
public final class TimeFormat
{
    public static String format(int milliseconds)
    {
        int seconds = Math.max(milliseconds, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
