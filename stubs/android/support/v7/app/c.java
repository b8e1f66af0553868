// Stand-in for the support library's AlertDialog under the short name a built app gives it; the
// builder a_2 hands on to the Android framework's AlertDialog.Builder. No served package holds
// these names, and the served builder lacks the a/b(listener) that the code calls.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c
{
    public static class a_2
    {
        private final android.app.AlertDialog.Builder builder;

        public a_2(Context context)
        {
            builder = new android.app.AlertDialog.Builder(context);
        }

        /** Title. */
        public a_2 a(CharSequence title) { builder.setTitle(title); return this; }

        /** Message. */
        public a_2 b(CharSequence message) { builder.setMessage(message); return this; }

        /** Positive button. */
        public a_2 a(CharSequence text, DialogInterface.OnClickListener listener) { builder.setPositiveButton(text, listener); return this; }

        /** Negative button. */
        public a_2 b(CharSequence text, DialogInterface.OnClickListener listener) { builder.setNegativeButton(text, listener); return this; }

        /** Positive button with the platform's OK label. */
        public a_2 a(DialogInterface.OnClickListener listener) { builder.setPositiveButton(android.R.string.ok, listener); return this; }

        /** Negative button with the platform's Cancel label. */
        public a_2 b(DialogInterface.OnClickListener listener) { builder.setNegativeButton(android.R.string.cancel, listener); return this; }

        public a_2 a(DialogInterface.OnCancelListener listener) { builder.setOnCancelListener(listener); return this; }

        public a_2 setTitle(int titleId) { builder.setTitle(titleId); return this; }
        public a_2 setMessage(CharSequence message) { return b(message); }
        public a_2 setView(View view) { builder.setView(view); return this; }
        public a_2 setOnCancelListener(DialogInterface.OnCancelListener listener) { return a(listener); }

        /** Creates the dialog. */
        public android.app.AlertDialog a() { return builder.create(); }
        public android.app.AlertDialog create() { return a(); }
    }
}
