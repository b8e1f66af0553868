/*
 * Finds the launcher activity through the package manager, starts it with the same intent a
 * launcher tap would give, and shows it under Robolectric with native graphics so real pixels are
 * drawn. After the main looper settles, it renders the decor view into a bitmap and writes the
 * PNG. findWebView then searches the view tree for the first WebView and reads the URL Robolectric
 * recorded for it. When that URL points into the app's assets, it reads that asset file and prints
 * its anchors.
 */
package com.dalvitix.dev26.sinach;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts the app as Android would (the manifest's launcher activity), draws its window to
 * target/screen.png and prints its title and the page it loaded. Run: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch
{
    @Test
    public void start() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        // queryIntentActivities returns every match and only the first is used; get(0) throws
        // IndexOutOfBoundsException when no launcher activity is declared for this package.
        ResolveInfo launcher = context.getPackageManager().queryIntentActivities(main, 0).get(0);
        // An explicit class keeps the action and category while pointing the intent at the
        // resolved activity.
        main.setClassName(context, launcher.activityInfo.name);
        // asSubclass throws ClassCastException before anything is built if the resolved name is
        // not an Activity.
        Class<? extends Activity> cls = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        try (ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, main).setup().visible())
        {
            // Runs whatever setup posted to the main thread so the decor view has its final size
            // before it is measured.
            shadowOf(Looper.getMainLooper()).idle();
            Activity activity = controller.get();
            View root = activity.getWindow().getDecorView();
            // createBitmap throws IllegalArgumentException on a zero width or height, so this
            // depends on visible() and the idle above having laid out the window.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // Relative path, resolved against the working directory; FileOutputStream fails if the
            // target directory does not exist.
            try (FileOutputStream out = new FileOutputStream("target/screen.png"))
            {
                // PNG is lossless, so the quality argument has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen: " + activity.getTitle() + " (" + cls.getSimpleName() + ")");
            WebView webView = findWebView(root);
            // Null both when no WebView exists and when none was ever given a URL, and either case
            // skips the printing below.
            String url = webView == null ? null : shadowOf(webView).getLastLoadedUrl();
            if (url != null)
                System.out.println("Loaded: " + url);
            if (url != null && url.startsWith("file:///android_asset/"))
            {
                // The WebView draws nothing here, so the page's links are listed instead.
                try (InputStream in = activity.getAssets().open(url.substring("file:///android_asset/".length())))
                {
                    // Group 1 is the href, group 2 the body; DOTALL with the lazy .*? lets a body
                    // span lines and stop at the first closing tag, e.g. <a
                    // href="x"><b>Home</b></a> prints "link: Home -> x" once tags become spaces
                    // and are trimmed.
                    Matcher link = Pattern.compile("<a href=\"([^\"]*)\"[^>]*>(.*?)</a>", Pattern.DOTALL)
                            .matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    while (link.find())
                        System.out.println("  link: " + link.group(2).replaceAll("<[^>]*>|\\s+", " ").trim() + " -> " + link.group(1));
                }
            }
            System.out.println("Drawn to target/screen.png");
        }
    }

    /**
     * Depth-first in child order, returning the first match, or null when the tree has none; a
     * WebView is returned without searching its own children.
     */
    private static WebView findWebView(View view)
    {
        if (view instanceof WebView)
            return (WebView)view;
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
            {
                WebView found = findWebView(((ViewGroup)view).getChildAt(i));
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
