/*
 * Writes analytics events and screen views only as info-level log lines under the tag Analytics;
 * nothing is sent anywhere else.
 */
package com.dalvitix.dev26.sinach;

import android.util.Log;

/** Analytics: each event and screen view is written to the log. */
public final class Analytics
{
    private static final String TAG = "Analytics";

    public static void logEvent(String category, String action, String label)
    {
        // Null parts print as "null" through string concatenation, e.g. "event a / b / null".
        Log.i(TAG, "event " + category + " / " + action + " / " + label);
    }

    public static void trackScreen(String name)
    {
        Log.i(TAG, "screen " + name);
    }
}
