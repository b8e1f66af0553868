/*
 * Exercises the web screen activities through their WebView, WebViewClient, options menu, back key
 * and download hooks under Robolectric. Small helpers build a fully set-up activity and fetch its
 * webView1 and the client installed on it. Each test then calls the client's callbacks directly,
 * as the WebView would, and inspects what the activity started, loaded or showed. Started intents
 * come from the activity's shadow, loaded URLs from the WebView's shadow, and toasts and dialogs
 * from their shadows' latest values.
 */
package com.dalvitix.dev26.sinach;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The eleven web screens, each rule tried once through one screen's own code. */
@RunWith(RobolectricTestRunner.class)
public class WebScreensTest
{
    private static <T extends Activity> T start(Class<T> screen)
    {
        // setup runs the activity through create, start, postCreate, resume and visible, so its
        // web view and client exist on return.
        return Robolectric.buildActivity(screen).setup().get();
    }

    private static WebView web(Activity screen)
    {
        return screen.findViewById(R.id.webView1);
    }

    private static WebViewClient client(Activity screen)
    {
        return shadowOf(web(screen)).getWebViewClient();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void eachScreenOpensWithItsTitleAndPage() throws Exception
    {
        // Each class name is also the prefix of its two string resources, looked up by name; a
        // missing resource makes getString throw and fails the test.
        Class<?>[] screens = { Html19682.class, Html68811.class, Html19160.class, Html50745.class, Html50744.class,
                Html50755.class, Html142649.class, Html109815.class, Html22598.class, Facebook38339.class, Facebook43653.class };
        for (Class<?> screen : screens)
        {
            Activity a = start((Class<Activity>)screen);
            String name = screen.getSimpleName();
            String pkg = a.getPackageName();
            String title = a.getString(a.getResources().getIdentifier(name + "_activity_title", "string", pkg));
            String page = a.getString(a.getResources().getIdentifier(name + "_webview_content", "string", pkg));
            assertEquals(name, title, a.getActionBar().getTitle().toString());
            assertEquals(name, page, shadowOf(web(a)).getLastLoadedUrl());
            // Html screens load a bundled asset in a folder named after the class, and opening it
            // proves the file exists; the Facebook screens load an https page instead.
            if (name.startsWith("Html"))
            {
                assertEquals("file:///android_asset/" + name + "/index.html", page);
                a.getAssets().open(name + "/index.html").close();
            }
            else
                assertTrue(page, page.startsWith("https://"));
        }
    }

    @Test
    public void navigationPageOpensThatPageOfTheArchive()
    {
        // The NAVIGATION_PAGE extra is a path resolved inside the screen's asset folder in place
        // of index.html.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Html50744.class)
                .putExtra("com.dalvitix.dev26.sinach.NAVIGATION_PAGE", "/about.html");
        Html50744 a = Robolectric.buildActivity(Html50744.class, intent).setup().get();
        assertEquals("file:///android_asset/Html50744/about.html", shadowOf(web(a)).getLastLoadedUrl());
    }

    @Test
    public void schemeLinksStartTheirApps()
    {
        Html19160 a = start(Html19160.class);
        // Each row gives the link, the expected action and the expected data. In the tel row the
        // expected number has no dash, and sms links expect SENDTO rather than VIEW.
        String[][] links = { { "tel:555-0100", Intent.ACTION_DIAL, "tel:5550100" },
                { "mailto:fan@example.com", Intent.ACTION_VIEW, "mailto:fan@example.com" },
                { "geo:6.45,3.39", Intent.ACTION_VIEW, "geo:6.45,3.39" },
                { "market://details?id=com.example", Intent.ACTION_VIEW, "market://details?id=com.example" },
                { "vnd.youtube:abc123", Intent.ACTION_VIEW, "vnd.youtube:abc123" },
                { "sms:5550100", Intent.ACTION_SENDTO, "sms:5550100" } };
        for (String[] link : links)
        {
            // True means the client handled the link itself instead of letting the WebView load
            // it.
            assertTrue(link[0], client(a).shouldOverrideUrlLoading(web(a), link[0]));
            Intent started = shadowOf(a).getNextStartedActivity();
            assertEquals(link[0], link[1], started.getAction());
            assertEquals(link[0], link[2], started.getDataString());
        }
    }

    @Test
    public void schemeLinksWithNoAppShowTheirToast()
    {
        Html50755 a = start(Html50755.class);
        // With checkActivities on, startActivity throws when no activity resolves the intent,
        // which pushes each link onto its toast path.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // The message depends on the scheme; sms and vnd.youtube share the generic no-app message.
        Object[][] links = { { "tel:5550100", R.string.dialer_not_available },
                { "sms:5550100", R.string.no_app_found_to_open_url },
                { "mailto:fan@example.com", R.string.no_email_clients_configured },
                { "geo:6.45,3.39", R.string.no_app_found_to_open_map_location },
                { "market://details?id=com.example", R.string.no_app_found_to_open_market_link },
                { "vnd.youtube:abc123", R.string.no_app_found_to_open_url } };
        for (Object[] link : links)
        {
            // Reset before each link, so the latest toast can only be this link's.
            ShadowToast.reset();
            assertTrue(client(a).shouldOverrideUrlLoading(web(a), (String)link[0]));
            assertEquals((String)link[0], a.getString((Integer)link[1]), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void webLinksLoadInPageButHtml68811SendsThemOut()
    {
        String link = "https://example.com/news.html";
        Html22598 plain = start(Html22598.class);
        // False lets the WebView load the https link itself, and no activity is started.
        assertFalse(client(plain).shouldOverrideUrlLoading(web(plain), link));
        assertNull(shadowOf(plain).getNextStartedActivity());

        Html68811 a = start(Html68811.class);
        assertTrue(client(a).shouldOverrideUrlLoading(web(a), link));
        Intent out = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals(link, out.getDataString());
        assertFalse(client(a).shouldOverrideUrlLoading(web(a), "file:///android_asset/Html68811/about.html"));
        assertTrue(client(a).shouldOverrideUrlLoading(web(a), "andromo://Html50755"));
        assertEquals(Html50755.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refreshShowsWhileLoadingAndReloadsTheCurrentPage()
    {
        Html50745 a = start(Html50745.class);
        String page = "file:///android_asset/Html50745/about.html";
        // The menu is created mid-load, and refresh then carries an action view. onPageFinished
        // removes it, and the next onPageStarted puts it back.
        client(a).onPageStarted(web(a), page, null);
        RoboMenu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        MenuItem refresh = menu.findItem(R.id.refresh);
        assertNotNull(refresh.getActionView());
        client(a).onPageFinished(web(a), page);
        assertNull(refresh.getActionView());
        client(a).onPageStarted(web(a), page, null);
        assertNotNull(refresh.getActionView());

        // The loaded URL becomes the about page that was reported only through onPageStarted, so
        // refresh reloads the page the client last saw start.
        assertTrue(a.onOptionsItemSelected(refresh));
        assertEquals(page, shadowOf(web(a)).getLastLoadedUrl());
    }

    @Test
    public void backWalksThePageHistoryBeforeLeaving()
    {
        Html142649 a = start(Html142649.class);
        // With history, one back press goes back a page and leaves the activity open. Without
        // history, the same press finishes the activity and the goBack count stays at 1. Down and
        // up are both sent so either one can trigger the action.
        shadowOf(web(a)).setCanGoBack(true);
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        a.dispatchKeyEvent(down);
        a.dispatchKeyEvent(up);
        assertEquals(1, shadowOf(web(a)).getGoBackInvocations());
        assertFalse(a.isFinishing());
        shadowOf(web(a)).setCanGoBack(false);
        a.dispatchKeyEvent(down);
        a.dispatchKeyEvent(up);
        assertEquals(1, shadowOf(web(a)).getGoBackInvocations());
        assertTrue(a.isFinishing());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void errorOnTheCurrentPageBlanksItAndRetryReloads()
    {
        Html109815 a = start(Html109815.class);
        String page = a.getString(R.string.Html109815_webview_content);
        client(a).onPageStarted(web(a), page, null);
        // An error for a URL other than the current page is ignored and shows no dialog.
        client(a).onReceivedError(web(a), -2, "lost", "file:///android_asset/Html109815/logo.png");
        assertNull(ShadowDialog.getLatestDialog());

        // An error on the current page blanks the view with about:blank and shows a dialog whose
        // positive button loads the page again.
        client(a).onReceivedError(web(a), -2, "lost", page);
        assertEquals("about:blank", shadowOf(web(a)).getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page, shadowOf(web(a)).getLastLoadedUrl());
    }

    @Test
    public void downloadGoesToAnAppForItsTypeOrOpensAsUrl()
    {
        Facebook38339 a = start(Facebook38339.class);
        DownloadListener downloads = shadowOf(web(a)).getDownloadListener();
        String url = "https://example.com/song.mp3";
        // Before checkActivities any start succeeds, so the first attempt, an ACTION_VIEW intent
        // carrying the download's MIME type, is the one started.
        downloads.onDownloadStart(url, "agent", "", "audio/mpeg", 1000);
        Intent typed = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, typed.getAction());
        assertEquals(url, typed.getDataString());
        assertEquals("audio/mpeg", typed.getType());

        // Now the only handler is a browser filtered for https VIEW with no type, so the typed
        // intent cannot resolve and the screen falls back to a typeless intent for the same URL.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(browser, web);
        downloads.onDownloadStart(url, "agent", "", "audio/mpeg", 1000);
        Intent plain = shadowOf(a).getNextStartedActivity();
        assertEquals(url, plain.getDataString());
        assertNull(plain.getType());
    }
}
