/*
 * Derives colours for controls from a theme: resolveThemeId finds the theme an attribute points
 * to, getThemeTextColor reads that theme's primary text colour, and getControlColor applies a
 * fixed alpha, switching to black or white when the contrast is too low.
 */
package com.dalvitix.dev26.sinach;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/** Colours for controls drawn over a themed bar. */
public final class ThemeUtils
{
    /**
     * Alpha 0xDF is 223 of 255, about 87% opaque; it replaces the text colour's own alpha, so
     * white becomes 0xDFFFFFFF.
     */
    private static final int CONTROL_ALPHA = 0xDF000000;

    /** The theme an attribute names, or 0. */
    public static int resolveThemeId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The primary text colour of a theme laid over the context's own. */
    public static int getThemeTextColor(Context context, int themeId)
    {
        Resources.Theme theme = context.getResources().newTheme();
        // Copying the context's theme first means attributes the overlay leaves unset keep the
        // context's values; white is used when no colour is found.
        theme.setTo(context.getTheme());
        theme.applyStyle(themeId, true);
        TypedArray a = theme.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        int color = a.getColor(0, Color.WHITE);
        a.recycle();
        return color;
    }

    /** A control colour from a text colour: the same colour, slightly see-through. */
    public static int getControlColor(int textColor)
    {
        return (textColor & 0x00FFFFFF) | CONTROL_ALPHA;
    }

    /** The same, turned to black or white where it would not stand out against the other colour. */
    public static int getControlColor(int textColor, int againstColor)
    {
        float against = Color.luminance(againstColor);
        // Example: text luminance 0.8 against 0.9 differs by 0.1, below 0.3, and the background is
        // above 0.5, so the control turns black.
        if (Math.abs(Color.luminance(textColor) - against) >= 0.3f)
            return getControlColor(textColor);
        return getControlColor(against > 0.5f ? Color.BLACK : Color.WHITE);
    }
}
