// Stand-in for the support library's AlertDialog: the same dialog and builder as c and c.a_2. The
// code calls a/b(listener) on the builder, which the served class lacks.
package android.support.v7.app;

import android.content.Context;

public class AlertDialog extends c
{
    public static class Builder extends c.a_2
    {
        public Builder(Context context)
        {
            super(context);
        }
    }
}
