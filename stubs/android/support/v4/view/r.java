// Stand-in for the support library's ViewCompat under the short name a built app gives it, which
// no served package holds: c(view) schedules a redraw on the next animation frame.
package android.support.v4.view;

import android.view.View;

public class r
{
    public static void c(View view)
    {
        view.postInvalidateOnAnimation();
    }
}
