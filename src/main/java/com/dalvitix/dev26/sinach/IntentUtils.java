/*
 * Static helpers that start other activities from a Context: viewing URLs, sending to an sms URI,
 * opening in-app screens named by andromo links, and composing e-mail. openAppLink matches the
 * link's host against the screen's list of class names and loads the matching class by reflection
 * from the app's package.
 */
package com.dalvitix.dev26.sinach;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

/** Starts what the web screens' links and the e-mail actions ask for. */
public final class IntentUtils
{
    /**
     * Extra key for the path part of an app link, kept with its leading slash, e.g. "/page1".
     */
    public static final String EXTRA_NAVIGATION_PAGE = "com.dalvitix.dev26.sinach.NAVIGATION_PAGE";

    /** Opens the URL in another app; ActivityNotFoundException goes to the caller. */
    public static void openUrl(Context context, String url)
    {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** The intent that opens the messaging app on an sms: or smsto: URI. */
    public static Intent createIntent(Uri uri, String scheme)
    {
        return new Intent(Intent.ACTION_SENDTO, uri);
    }

    /**
     * Opens andromo://NAME or andromo://NAME/PAGE, NAME being an entry of the screen's activity
     * classes: an activity is started (with the page as NAVIGATION_PAGE), any other class is run.
     */
    public static boolean openAppLink(Activity activity, Uri uri)
    {
        String name = uri.getHost();
        String[] classes = activity instanceof AndromoActivity ? ((AndromoActivity)activity).getActivityClasses()
                : activity.getResources().getStringArray(R.array.activity_000_classes);
        for (String className : classes)
        {
            // The host matches an entry ignoring case, but the class is loaded with the entry's
            // own spelling. Only the first matching entry is tried.
            if (!className.equalsIgnoreCase(name))
                continue;
            try
            {
                Class<?> cls = Class.forName(activity.getPackageName() + "." + className);
                if (Activity.class.isAssignableFrom(cls))
                {
                    Intent intent = new Intent(activity, cls);
                    String page = uri.getPath();
                    if (page != null && page.length() > 1)
                        intent.putExtra(EXTRA_NAVIGATION_PAGE, page);
                    activity.startActivity(intent);
                }
                else
                {
                    // A class that is not an activity needs a public no-argument constructor and a
                    // public runIntent(Context) method; if either is missing the call throws and
                    // lands in the catch below.
                    cls.getMethod("runIntent", Context.class).invoke(cls.newInstance(), activity);
                }
                return true;
            }
            catch (Exception e)
            {
                Log.w("IntentUtils", "Unable to open " + uri, e);
                return false;
            }
        }
        return false;
    }

    /** Opens a mail app on a message to the address; without one, says so. */
    public static void sendEmail(Context context, String address, String subject, String body)
    {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", address, null));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try
        {
            context.startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
            Toast.makeText(context, R.string.no_email_clients_configured, Toast.LENGTH_SHORT).show();
        }
    }
}
