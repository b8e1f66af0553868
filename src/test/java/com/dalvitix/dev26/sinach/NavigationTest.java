/*
 * Each action test builds the home activity Html19682 and passes an andromo: link straight to the
 * WebViewClient the activity installed. The test then checks the returned boolean and whatever
 * Robolectric recorded: the next started activity, its extras, or the latest toast. The launcher
 * test checks that three things agree: the manifest's launcher activity, the first entry of
 * activity_000_classes, and the links in the home page's asset. The home field is the only state
 * the tests share, and follow overwrites it on every call.
 */
package com.dalvitix.dev26.sinach;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The home page and its andromo: links to the other screens and actions. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    private Html19682 home;

    /**
     * Builds a fresh activity per call, so a second follow in the same test reads only the starts
     * of its own instance; a true result means the client consumed the link instead of letting the
     * WebView load it.
     */
    private boolean follow(String link)
    {
        home = Robolectric.buildActivity(Html19682.class).setup().get();
        WebView web = home.findViewById(R.id.webView1);
        WebViewClient client = shadowOf(web).getWebViewClient();
        return client.shouldOverrideUrlLoading(web, link);
    }

    @Test
    public void launcherShowsTheHomePageLinkingEveryEntry() throws Exception
    {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
        String[] entries = app.getResources().getStringArray(R.array.activity_000_classes);
        // Entry 0 is a class name relative to the package, so the resolved launcher must be the
        // package name, a dot, and that entry.
        assertEquals(app.getPackageName() + "." + entries[0], launcher.activityInfo.name);

        home = Robolectric.buildActivity(Html19682.class, main).setup().get();
        assertEquals(app.getString(R.string.Html19682_activity_title), home.getActionBar().getTitle().toString());
        WebView web = home.findViewById(R.id.webView1);
        assertEquals("file:///android_asset/Html19682/index.html", shadowOf(web).getLastLoadedUrl());
        String html;
        try (InputStream in = app.getAssets().open("Html19682/index.html"))
        {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Index 0 is the home page itself and is skipped; every other entry must appear as an
        // exact quoted andromo link, so a link with a path or query appended would not match.
        for (int i = 1; i < entries.length; i++)
            assertTrue(entries[i], html.contains("href=\"andromo://" + entries[i] + "\""));
        // The archive entry is linked with a page path, so it is checked on its own.
        assertTrue(html.contains("href=\"andromo://Html68811/about.html\""));
    }

    @Test
    public void homeLinksOpenTheRadioAndAPageOfAnArchive()
    {
        assertTrue(follow("andromo://Radio246703"));
        // getNextStartedActivity removes the intent it returns, so the next follow sees only its
        // own start.
        assertEquals("com.dalvitix.dev26.sinach.Radio246703", shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        assertTrue(follow("andromo://Html68811/about.html"));
        Intent page = shadowOf(home).getNextStartedActivity();
        assertEquals(Html68811.class.getName(), page.getComponent().getClassName());
        assertEquals("/about.html", page.getStringExtra("com.dalvitix.dev26.sinach.NAVIGATION_PAGE"));
    }

    @Test
    public void emailEntryStartsTheMailIntent()
    {
        assertTrue(follow("andromo://Email13097"));
        Intent mail = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        // The address travels as the scheme-specific part of the mailto data, not as an extra.
        assertEquals(app.getString(R.string.Email13097_address), mail.getData().getSchemeSpecificPart());
        assertEquals(app.getString(R.string.Email13097_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(app.getString(R.string.Email13097_text), mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void unknownNameShowsFailedToOpen()
    {
        // An unknown name is still consumed (true) and starts nothing; the toast is
        // failed_to_open_url filled with the whole link.
        assertTrue(follow("andromo://Nowhere"));
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals(app.getString(R.string.failed_to_open_url, "andromo://Nowhere"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emailWithNoMailAppShowsItsToast()
    {
        // With checkActivities(true), Robolectric throws ActivityNotFoundException for an intent
        // that no activity resolves, which simulates a device with no mail app; the assertion
        // requires that failure to end in the no-clients toast.
        shadowOf(app).checkActivities(true);
        assertTrue(follow("andromo://Email15462"));
        assertEquals(app.getString(R.string.no_email_clients_configured), ShadowToast.getTextOfLatestToast());
    }
}
