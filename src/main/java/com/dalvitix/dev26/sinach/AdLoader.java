/*
 * Ads are reduced to hiding: load makes the given layout GONE whatever the position, and onRestart
 * does nothing.
 */
package com.dalvitix.dev26.sinach;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Fills a screen's ad layout. This app's ad type is "none": no ad shows and the layout is hidden.
 */
public final class AdLoader
{
    public static void load(Activity activity, LinearLayout adLayout, AdLayout.AdPosition position)
    {
        // A null layout is skipped, so load never throws for it.
        if (adLayout != null)
            adLayout.setVisibility(View.GONE);
    }

    public static void onRestart()
    {
    }
}
