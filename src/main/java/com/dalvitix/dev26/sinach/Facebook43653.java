/*
 * Hosts one WebView that opens either a bundled asset page named by an intent extra, a saved
 * WebView state or a configured start URL, and sends every link click through handleUrlOverride so
 * that special schemes go to other apps as intents. WebViewClientImpl records each started
 * non-blank URL in lastUrl; when that URL fails it swaps in about:blank and, only while the
 * activity is resumed, offers a Retry dialog. ChromeClientImpl answers geolocation prompts,
 * parking the callback and origin until onRequestPermissionsResult or a rationale dialog answers
 * them. The lifecycle methods keep the resumed flag, cookie syncing and the WebView's own pause
 * and resume in step, and the refresh menu item shows a progress view while pageLoading is true.
 */
package com.dalvitix.dev26.sinach;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

/**
 * A WebView based container that shows a retry dialog on network errors.
 */
@SuppressWarnings("deprecation")
public class Facebook43653 extends AndromoActivity {
    /**
     * Static, so every instance shares one helper; hasAppMenu asks it about the menu keyed by
     * "none".
     */
    private static AndromoActivity.AppMenuHelper appMenuHelper = new AndromoActivity.AppMenuHelper();
    int unusedCode = -1;
    WebView webView;
    MenuItem refreshMenuItem;
    /**
     * Last non-blank URL whose load started; it is null until the first page starts and is used by
     * the error filter, Retry and refresh.
     */
    private String lastUrl;
    /**
     * True between onResume and onPause; while false, a failed load still shows the blank page but
     * no dialog.
     */
    private boolean resumed;
    private int unusedCounter = -1;
    /**
     * While false, sms and smsto links go to startIntentForUri and the external-handling branch of
     * handleUrlOverride is skipped.
     */
    private boolean externalHandling = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so a menu built in the middle of a load
     * can restore the spinner.
     */
    private boolean pageLoading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the answer to each geolocation
     * prompt.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives built-in zoom, zoom support, overview mode and wide viewport together.
     */
    private boolean zoomEnabled = true;

    /* Geolocation permission handling */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    /**
     * Holds at most one outstanding geolocation prompt; a newer prompt overwrites both fields, and
     * they are cleared once the permission result answers them.
     */
    private String pendingGeoOrigin = null;

    @Override
    protected final boolean hasAppMenu() { return appMenuHelper.hasMenu(this, "none"); }
    @Override
    public final String[] getActivityClasses() { return getResources().getStringArray(R.array.activity_000_classes); }
    @Override
    protected final String getActivityTitle() { return getString(R.string.Facebook43653_activity_title); }
    @Override
    protected final void setContentLayout() { setContentView(R.layout.webview_main); }

    /**
     * Requested together under request code 1, which onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    }; // For geolocation Functionality

    private final class WebViewClientImpl extends WebViewClient {
        /**
         * Errors for other URLs, such as an image on the page rather than the page itself, fail
         * the equality test and are ignored. Loading about:blank afterwards does not overwrite
         * lastUrl, so Retry still reloads the failing page.
         */
        private void showRetryDialog(final WebView view, String failingUrl) {
            // only react to errors of the last started URL
			if (lastUrl == null || !lastUrl.equals(failingUrl)) return;

            // we use blank page trick, so user never see default error page
            view.loadUrl("about:blank");    // this will trigger onPageStarted and onPageFinished callbacks

            // if the app is paused, don't ask for retry now.
            if (!resumed || isFinishing()) return;

            // display a cancelable network error with Retry option
            AlertDialog.Builder builder = new AlertDialog.Builder(Facebook43653.this);
            builder.setTitle("No Internet connection");
            builder.setMessage("Please check your connection and try again.");
            builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // lastUrl still names the failed page here, because onPageStarted skips
                    // about:blank.
                    if (lastUrl != null) view.loadUrl(lastUrl);
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            // The dialog has no cancel listener, so dismissing it leaves the blank page until the
            // user refreshes.
            builder.create().show();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // don't change 'lastUrl' if it's blank url
            if (!url.equals("about:blank")) lastUrl = url;
            // Paired with the clear in onPageFinished; onCreateOptionsMenu reads it to restore the
            // indicator.
            pageLoading = true;
            startRefreshIndicator();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The spinner is removed by clearing the action view, the reverse of
            // startRefreshIndicator.
            pageLoading = false;

            if (refreshMenuItem != null)
                MenuItemCompat.setActionView(refreshMenuItem, null);

            // Flushes cookies on every finished page; needs CookieSyncManager.createInstance from
            // onCreate.
            CookieSyncManager.getInstance().sync();

            // After an error the whole back list is emptied, so onKeyDown finds no history and
            // Back falls through to the activity instead of returning to the blank page.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Older overload; it passes the failing URL straight to the lastUrl filter.
            showRetryDialog(view, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();   // return value unused
            // This overload also fires for subresource requests, which the lastUrl match in
            // showRetryDialog filters out.
            showRetryDialog(view, request.getUrl().toString());
        }

        @Override
        public void onLoadResource(WebView view, String url) { }

        @Override
        @SuppressWarnings("deprecation")
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // returning false means allowing WebView handling it, just like normal.

            if (url == null || url.equals("")) { lastRequestedUrl = url; return true; }

            return handleUrlOverride(view, Uri.parse(url));
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrlOverride(view, request.getUrl());
        }

        /**
         * The URL that handleUrlOverride last handled or sent to an intent; the about:blank case
         * re-handles it. Starts empty.
         */
        String lastRequestedUrl = "";

        /**
         * Returns true once an activity starts; any exception, including no matching app, shows
         * the given toast unless the id is 0. Callers in handleUrlOverride consume the URL
         * whatever this returns.
         */
        private boolean startIntentForAction(String action, Uri uri, int errorStrId) {
            lastRequestedUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorStrId != 0) Toast.makeText(getApplicationContext(), errorStrId, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Same pattern as startIntentForAction, but IntentUtils builds the intent from the URI and
         * scheme and the toast text is fixed.
         */
        private boolean startIntentForUri(Uri uri, String scheme) {
            lastRequestedUrl = uri.toString();
            try {
                Intent intent = IntentUtils.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        private boolean handleUrlOverride(WebView view, Uri url) {
            String scheme = url.getScheme();
            String surl = url.toString();

            // URLs handled by the app itself
            if (UrlUtils.isAppLink(url)) {
                // App links are tested before any scheme, and a failed open still consumes the URL
                // and records it.
                if (!IntentUtils.openAppLink(Facebook43653.this, url))
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(url)), Toast.LENGTH_SHORT).show();
                lastRequestedUrl = url.toString();
                return true;
            }

            if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in rather than placing the
                // call.
                startIntentForAction(Intent.ACTION_DIAL,
                    UriBuilder.build(UrlUtils.toDialUri(url), 5432),
                    R.string.dialer_not_available);
                return true;
            }

            // With externalHandling true, sms links skip this and reach the external-handling
            // branch below.
            if (!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                startIntentForUri(UriBuilder.build(url, 5432), scheme);
                return true;
            }

            if ("mailto".equals(scheme)) {
                startIntentForAction(Intent.ACTION_VIEW,
                    UriBuilder.build(url, 5418),
                    R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(scheme)) {
                startIntentForAction(Intent.ACTION_VIEW,
                    UriBuilder.build(url, 5418),
                    R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(scheme)) {
                startIntentForAction(Intent.ACTION_VIEW,
                    UriBuilder.build(url, 5432),
                    R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(scheme)) {
                startIntentForAction(Intent.ACTION_VIEW,
                    UriBuilder.build(url, 5383),
                    R.string.no_app_found_to_open_url);
                return true;
            }

            // Every path in this branch returns, so while externalHandling is true the asset and
            // about:blank checks below are never reached.
            if (externalHandling) {
                Uri externalUri = null;
                try {
                    if (UrlUtils.shouldLoadInWebView(url)) {
                        lastRequestedUrl = surl;
                        return false;
                    }
                    // URLs UrlUtils keeps in the WebView return false above; all others are
                    // normalized and handed to IntentUtils.openUrl.
                    externalUri = UriBuilder.normalize(url);

                    String sWebUrl = externalUri.toString();
                    Context context = view.getContext();
                    try {
                        IntentUtils.openUrl(context, sWebUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastRequestedUrl = sWebUrl;
                    return true;
                } catch (Exception e) {
                    // The toast shows the most specific URL known when the exception was thrown.
                    // If it came before normalize finished, externalUri is still null.
                    if (UrlUtils.shouldLoadInWebView(url)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.formatForDisplay(UrlUtils.getDisplayUrl(url))), Toast.LENGTH_SHORT).show();
                        lastRequestedUrl = surl;

                    } else if (externalUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(externalUri)), Toast.LENGTH_SHORT).show();
                        lastRequestedUrl = externalUri.toString();

                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(url)), Toast.LENGTH_SHORT).show();
                        lastRequestedUrl = surl;
                    }
                    return true;
                }
            }

            // This exact asset URL loads in the WebView without updating lastRequestedUrl.
            if ("file:///android_asset/webkit/".equals(surl)) return false;

            // a blank page replaces the last requested URL: handle that URL again
            if ("about:blank".equalsIgnoreCase(surl)) {
                Uri lastUri = Uri.parse(lastRequestedUrl);
                boolean relaunchScheme = false;
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    relaunchScheme = "andromo".equals(lastScheme)
                    || "tel".equals(lastScheme)
                    || "mailto".equals(lastScheme)
                    || "geo".equals(lastScheme)
                    || "market".equals(lastScheme)
                    || "vnd.youtube".equals(lastScheme)
                    || "sms".equals(lastScheme)
                    || "smsto".equals(lastScheme)
                    ;
                }

                // The nested call's result is ignored; the blank load itself is always consumed.
                if (relaunchScheme)
                    handleUrlOverride(view, lastUri);
                else
                    view.loadUrl(lastRequestedUrl);

                return true;
            }

            // Any other URL is recorded and left to the WebView.
            lastRequestedUrl = surl;

            // WebView handle other URLs, just like normal
            return false;
        }
    }

    private final class ChromeClientImpl extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                            long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the requested estimate, so a 5 MB estimate raises the quota to 10 MB.
            quotaUpdater.updateQuota(2 * estimatedSize);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // The third argument false means the decision is not retained, so the WebView asks
            // again on the next prompt.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            // Both fine and coarse location must already be granted before the prompt is allowed
            // without asking.
            if (ContextCompat.checkSelfPermission(Facebook43653.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(Facebook43653.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Permission is already granted
                callback.invoke(origin, true, false);
                return;
            }

            // Parked before any request so onRequestPermissionsResult or the rationale dialog can
            // answer it later.
            pendingGeoCallback = callback;
            pendingGeoOrigin = origin;

            // Check if permission rationale should be shown.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(Facebook43653.this, Manifest.permission.ACCESS_FINE_LOCATION)
                    && !ActivityCompat.shouldShowRequestPermissionRationale(Facebook43653.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                // Directly request for runtime permission.
                ActivityCompat.requestPermissions(Facebook43653.this, locationPermissions, 1);
                return;
            }

            String message = getString(R.string.location_permission_request);

            // same listener for both dialog buttons
            DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // OK leads to the system prompt, whose result arrives in
                            // onRequestPermissionsResult; Cancel denies at once.
                            ActivityCompat.requestPermissions(Facebook43653.this, locationPermissions, 1);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            break;
                    }
                }
            };

            // Show rationale for the use of this permission.
            new AlertDialog.Builder(Facebook43653.this).setMessage(message)
                    .setPositiveButton(android.R.string.ok, buttonListener)
                    .setNegativeButton(android.R.string.cancel, buttonListener)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    // Backing out of the rationale dialog denies, like Cancel, so the page is not
                    // left waiting.
                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                }
            }).create().show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // CookieSyncManager.createInstance must run before getInstance is used in onPageFinished,
        // onPause and onResume, and both clients are set before any loadUrl so the first load goes
        // through their callbacks.
        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Facebook43653_activity_title);

        CookieSyncManager.createInstance(this);

        webView = findViewById(R.id.webView1);

        webView.setWebChromeClient(new ChromeClientImpl());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new WebViewClientImpl());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from the package name under the app's data directory.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // Compatibility mode lets some insecure content load inside HTTPS pages, and
            // third-party cookies are accepted for this WebView.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // With zoomEnabled true, pinch zoom works but the on-screen zoom buttons stay hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download is handed with its MIME type to a viewing app; if none exists, the bare URL
        // goes to IntentUtils.openUrl.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    // fall back to opening the URL itself
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });

        // load navigate page URL if available; or navigate to Website URL
        String strNavigatePage = "";

        Intent intent = getIntent();
        if (intent != null) {
            // Null when the intent carries no such extra, which the test below treats like an
            // empty string.
            strNavigatePage = intent.getStringExtra("com.dalvitix.dev26.sinach.NAVIGATION_PAGE");
        }

        if (strNavigatePage != null && !strNavigatePage.equals("")) {
            String url = "file:///android_asset/" + "Facebook43653" + strNavigatePage;
            webView.loadUrl(url);

        } else if (savedInstanceState != null) {
            // Pairs with saveState in onSaveInstanceState and is used only when no page extra is
            // given.
            webView.restoreState(savedInstanceState);

        } else {
            webView.loadUrl(getString(R.string.Facebook43653_webview_content));
        }

        AdLoader.load(this, findViewById(R.id.contentAdLayout), AdLayout.AdPosition.CONTENT);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved into the same bundle that onCreate restores from.
        webView.saveState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only request code 1 with a parked prompt is handled here; anything else goes to the
        // superclass.
        if (requestCode != 1 || pendingGeoCallback == null || pendingGeoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        boolean allow = false;
        // For example, {GRANTED, DENIED} fails at the second entry and denies; an empty array
        // leaves allow false and also denies; all granted allows.
        if (grantResults.length > 0) {
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    pendingGeoCallback.invoke(pendingGeoOrigin, allow, false);
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                    return;
                }
            }
            allow = true;
        }
        pendingGeoCallback.invoke(pendingGeoOrigin, allow, false);
        // Cleared after answering, so a later stray result falls through to the superclass.
        pendingGeoCallback = null;
        pendingGeoOrigin = null;
    }

    protected final void startRefreshIndicator() {
        // Does nothing before the menu exists; onCreateOptionsMenu restarts it from pageLoading.
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and handle which view to go back
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            // Back walks the WebView history first and leaves the activity only when none remains.
            webView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu for refresh item
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Kept so page callbacks can switch its action view between the progress layout and none.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            startRefreshIndicator();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Process the refresh item on the action bar
        int id = item.getItemId();
        if (id != R.id.refresh) return super.onOptionsItemSelected(item);

        if (webView != null) {
            // refresh the last url, or app started url if not changed
            if (lastUrl != null) {
                // lastUrl is preferred because after an error the current page is about:blank,
                // which reload would just reload.
                webView.loadUrl(lastUrl);
            } else {
                webView.reload();
            }
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
		// resumed is cleared after pausing, so errors arriving while paused leave the blank page
		// without a dialog.
		callWebViewMethod("onPause");
        // Stops the syncing that onResume restarts with startSync.
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
		callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        // Set last, so a retry dialog can appear only once resuming has finished.
        resumed = true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        // Reloads the content ad into the same layout that onCreate fills.
        AdLoader.load(this, findViewById(R.id.contentAdLayout), AdLayout.AdPosition.CONTENT);
    }

    /** Invokes a no-argument WebView method by reflection. */
    private void callWebViewMethod (String methodName) {
        // Looks up a public no-argument WebView method by name; a missing method, an access
        // failure or an exception thrown by the method is ignored.
        if (webView != null)
            try {
                WebView.class.getMethod(methodName)
                        .invoke(webView);
            } catch (NoSuchMethodException | IllegalAccessException e) {
                 /* no-op */
            } catch (InvocationTargetException e) {
                return;
            }
    }

    /**
     * Returns the fixed type name "Website" for this activity.
     */
    @Override protected final String getActivityTypeName() { return "Website"; }
}
