package com.dalvitix.dev26.sinach;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/** Tells the web screens' links apart and gives their display forms. */
public final class UrlUtils
{
    /** A link to another screen or action of this app: andromo://NAME[/PAGE]. */
    public static boolean isAppLink(Uri uri)
    {
        return "andromo".equalsIgnoreCase(uri.getScheme());
    }

    /** The app's own bundled pages and about: pages load in the WebView itself. */
    public static boolean shouldLoadInWebView(Uri uri)
    {
        String scheme = uri.getScheme();
        if ("about".equalsIgnoreCase(scheme))
            return true;
        String path = uri.getPath();
        return "file".equalsIgnoreCase(scheme) && path != null && path.startsWith("/android_asset/");
    }

    /** The tel: URI for ACTION_DIAL, with the number's visual separators removed. */
    public static Uri toDialUri(Uri uri)
    {
        // Example: "tel:555-123 4567" becomes "tel:5551234567".
        String number = PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart());
        return Uri.fromParts("tel", number, null);
    }

    /** A readable form of the link, with escapes decoded. */
    public static String getDisplayUrl(Uri uri)
    {
        return uri == null ? "" : Uri.decode(uri.toString());
    }

    /** The short form for a toast: the last part of the path, without query or fragment. */
    public static String formatForDisplay(String display)
    {
        String s = display;
        // Cuts at the first '?', or at the first '#' only when there is no '?'. Example:
        // ".../music/song.mp3?x=1" gives "song.mp3", while a display ending in "/" has an empty
        // last part, so the whole text is returned.
        int end = s.indexOf('?');
        if (end < 0)
            end = s.indexOf('#');
        if (end >= 0)
            s = s.substring(0, end);
        String name = s.substring(s.lastIndexOf('/') + 1);
        return name.isEmpty() ? display : name;
    }
}
