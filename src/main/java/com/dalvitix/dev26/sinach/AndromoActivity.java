/*
 * Screen setup runs through overridable hooks: onCreate calls setContentLayout first, then sets
 * the title from getActivityTitle and reports getActivityTypeName. onPostCreate passes -1 colours
 * once the views exist, and onRestart calls refreshAds. The retained-instance call is final and
 * forwards to onRetainCustomNonConfigurationInstance, which subclasses override instead. The
 * defaults set no layout, use the app name as title, report an empty screen name and show no app
 * menu.
 */
package com.dalvitix.dev26.sinach;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;

/**
 * Base of every screen of the app. Its onCreate sets the subclass's layout and title, and reports
 * the screen; the subclasses fill in the hooks below.
 */
public class AndromoActivity extends Activity
{
    /** Tells whether a screen shows the app menu of the given type; "none" means no app menu. */
    public static class AppMenuHelper
    {
        public boolean hasMenu(Activity activity, String menuType)
        {
            // Only the exact string "none" turns the menu off; null or any other value counts as
            // having a menu.
            return !"none".equals(menuType);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentLayout();
        setTitle(getActivityTitle());
        Analytics.trackScreen(getActivityTypeName());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // The screen's views exist now: -1 keeps the theme's colours.
        setControlColors(-1, -1);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        refreshAds();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // True lets the options menu display; no items are added to it here.
        return true;
    }

    @Override
    public final Object onRetainNonConfigurationInstance()
    {
        // Final, so a subclass keeps its state through the custom hook; the default null retains
        // nothing across a configuration change.
        return onRetainCustomNonConfigurationInstance();
    }

    public Object onRetainCustomNonConfigurationInstance()
    {
        return null;
    }

    protected boolean hasAppMenu()
    {
        return false;
    }

    public String[] getActivityClasses()
    {
        // Read from resources on every call; nothing is cached.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected String getActivityTitle()
    {
        return getString(R.string.app_name);
    }

    protected String getActivityTypeName()
    {
        return "";
    }

    protected void setContentLayout()
    {
    }

    protected void setActivityTitle(int resId)
    {
        setTitle(resId);
    }

    protected void setControlColors(int controlColor, int barTextColor)
    {
    }

    public void refreshAds()
    {
    }
}
