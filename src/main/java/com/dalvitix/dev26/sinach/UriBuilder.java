/*
 * Both methods return a URI built only from their argument; for example, normalize turns a scheme
 * "HTTP" into "http" and leaves the host and path as they are.
 */
package com.dalvitix.dev26.sinach;

import android.net.Uri;

/** Makes the URIs that the web screens hand to intents. */
public final class UriBuilder
{
    /** The URI as the intent needs it; the code does not change it. */
    public static Uri build(Uri uri, int code)
    {
        return uri;
    }

    /** The URI handed to another app, with its scheme in lower case. */
    public static Uri normalize(Uri uri)
    {
        return uri.normalizeScheme();
    }
}
