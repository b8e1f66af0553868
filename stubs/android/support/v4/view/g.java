// Stand-in for the support library's MenuItemCompat under the short name a built app gives it,
// which no served package holds: b(item) shows an indeterminate progress view in place of the item,
// a(item) removes it.
package android.support.v4.view;

import android.view.MenuItem;

public class g
{
    public static MenuItem b(MenuItem item)
    {
        return item.setActionView(com.dalvitix.dev26.sinach.R.layout.refresh_progress);
    }

    public static MenuItem a(MenuItem item)
    {
        return item.setActionView(null);
    }
}
