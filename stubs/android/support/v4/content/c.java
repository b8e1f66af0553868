// Stand-in for the support library's LocalBroadcastManager under the short name a built app gives
// it, which no served package holds: the same single registry.
package android.support.v4.content;

import android.content.Context;

public class c extends LocalBroadcastManager
{
    c(Context context)
    {
        super(context);
    }

    public static c a(Context context)
    {
        return (c)getInstance(context);
    }
}
