/*
 * Hosts a WebView that shows a bundled asset page or a URL from a string resource, hands
 * special-scheme links to other apps through intents, and answers the page's geolocation prompts
 * with runtime permission requests. PageClient records the current page in currentUrl when a load
 * starts; the network-error dialog, its Retry button and the refresh menu item all reload that
 * value. ChromeClient keeps a pending geolocation callback and origin until
 * onRequestPermissionsResult answers it under request code 1. The resumed flag, set in onResume
 * and cleared in onPause, decides whether the error dialog may be shown. The pageLoading flag and
 * refreshMenuItem together switch the refresh item to a spinner while a page loads.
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
import android.view.MenuInflater;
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
import java.lang.reflect.Method;

public class Html109815 extends AndromoActivity {

    WebView webView;

    int unusedValue = -1;
    private int unusedCode = -1;
    /**
     * When true, sms and smsto links skip the SMS intent path, and any link that
     * UrlUtils.shouldLoadInWebView rejects is opened in an outside app; it starts false and this
     * class never assigns it again.
     */
    private boolean externalHandling = false;
    /**
     * True from onPageStarted to onPageFinished; onCreateOptionsMenu reads it so a menu built in
     * mid-load still shows the spinner.
     */
    private boolean pageLoading = false;
    /**
     * While false, onCreate leaves WebView geolocation off and ChromeClient denies every origin at
     * once.
     */
    private boolean locationEnabled = false;
    /**
     * One switch that drives five zoom and viewport settings in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Null until onCreateOptionsMenu runs, so every spinner change checks it first.
     */
    MenuItem refreshMenuItem;
    /**
     * Holds the WebView's geolocation request while the system permission dialog is open;
     * onRequestPermissionsResult answers it and then clears both fields.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    /**
     * Last loaded URL other than about:blank, kept so that Retry and refresh reload the real page
     * after an error.
     */
    private String currentUrl;
    /**
     * True only between onResume and onPause; the error dialog is shown only while it is true.
     */
    private boolean resumed;

    /**
     * Fine and coarse location are always requested together, under request code 1, which
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = new String[] {
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    };

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final boolean hasAppMenu() {
        return activityHelper.hasMenu(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Html109815_activity_title);
    }

    private final class ChromeClient extends WebChromeClient {
        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // The third argument of invoke is false, so the WebView does not remember the answer
            // and asks again on the next request.
            if (locationEnabled) {
                // Check the permission
                if (ContextCompat.checkSelfPermission(Html109815.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(Html109815.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // Stored before any dialog opens, because the answer comes back later through
                    // the rationale dialog or onRequestPermissionsResult.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    // Show a message explaining why the permission is needed
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html109815.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(Html109815.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String msg = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE: // Grant
                                        ActivityCompat.requestPermissions(Html109815.this, locationPermissions, 1);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE: // Deny
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        // The cancel listener covers dismissal by Back or by an outside touch, so
                        // the page still gets a denial instead of waiting forever.
                        new AlertDialog.Builder(Html109815.this).setMessage(msg).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        }).create().show();
                    } else {
                        // With no rationale due, the system dialog is requested directly.
                        ActivityCompat.requestPermissions(Html109815.this, locationPermissions, 1);
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier,
                                                  long currentQuota, long estimatedSize, long totalUsedQuota,
                                                  WebStorage.QuotaUpdater quotaUpdater) {
            // Each time a page exceeds its database quota, the quota is set to twice the size the
            // page estimated; for example, a 3 MB estimate grants 6 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }
    }

    /**
     * Decides which navigations load in the WebView and which go to other apps; lastUrl remembers
     * the last URL handled so that an about:blank navigation can replay it.
     */
    private final class PageClient extends WebViewClient {
        String lastUrl = "";

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so that currentUrl still names the real page after
            // showNetworkError has replaced it with a blank page.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }

            pageLoading = true;
            showLoadingIcon();
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            pageLoading = false;
            // Removing the action view turns the spinner back into the plain refresh icon.
            if (refreshMenuItem != null) MenuItemCompat.setActionView(refreshMenuItem, null);

            // Pushes cookies set by the finished page to persistent storage.
            CookieSyncManager.getInstance().sync();

            // The blank page appears only after an error, so the whole back/forward list is
            // cleared and Back cannot step onto the placeholder.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        /**
         * This variant also fires for failed subresources such as images, which is why
         * showNetworkError compares the URL with currentUrl.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();

            showNetworkError(view, request.getUrl().toString());
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showNetworkError(view, failingUrl);
        }

        private void showNetworkError(final WebView view, final String url) {
            // Show the network error only if it is relevant to the currently shown url
            if (currentUrl == null || !currentUrl.equals(url)) return;

            // The blank page is loaded even while paused, so the WebView's built-in error page
            // never stays visible.
            view.loadUrl("about:blank");

            // No dialog is built for an activity that is paused or finishing, since it has no
            // visible window to attach to.
            if (!resumed || isFinishing()) return;

            AlertDialog.Builder builder = new AlertDialog.Builder(Html109815.this);
            builder.setTitle("No Internet connection");
            builder.setMessage("Please check your connection and try again.");
            builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int which) {
                    if (currentUrl != null) {
                        // Retry reloads currentUrl, which still holds the failed page because
                        // about:blank never overwrites it.
                        view.loadUrl(currentUrl);
                    }
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }

        @Override
        public final void onLoadResource(WebView view, String url) {

        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Newer variant of the callback; both variants end in handleUrl.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is swallowed, because returning true stops the WebView from
            // loading it, and the URL is still recorded in lastUrl.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }

            return handleUrl(view, Uri.parse(url));
        }

        /**
         * Records the URI before trying, so a later about:blank can launch the same intent again;
         * an errorMsg of 0 suppresses the toast, and callers here ignore the return value.
         */
        private boolean launchIntent(String action, Uri uri, int errorMsg) {
            lastUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
            } catch (Exception e) {
                if (errorMsg != 0) {
                    Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
                }
                return false;
            }

            return true;
        }

        /**
         * Same pattern as launchIntent, but IntentUtils builds the intent from the scheme and the
         * failure toast is fixed.
         */
        private boolean launchSmsIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();

            try {
                Intent intent = IntentUtils.createIntent(uri, scheme);
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }

            return true;
        }

        /**
         * Returning true means the WebView does not load the URL itself, and false lets it load.
         * The checks run in order: app links, tel, sms, mailto, geo, market, vnd.youtube, external
         * handling, the asset webkit URL, about:blank recovery, and finally a normal load.
         */
        private boolean handleUrl(WebView view, Uri url) {
            String scheme = url.getScheme();
            String urlStr = url.toString();

            // App links are consumed whether they open or not; a failure only shows a toast naming
            // the display form of the URL.
            if (UrlUtils.isAppLink(url)) {
                if (!IntentUtils.openAppLink(Html109815.this, url)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(url)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = url.toString();
                return true;
            }

            if ("tel".equals(scheme)) {
                // The URL is converted by UrlUtils.toDialUri and opened with ACTION_DIAL, which
                // brings up the dialer pre-filled and does not place the call.
                launchIntent(Intent.ACTION_DIAL, UriBuilder.build(UrlUtils.toDialUri(url), 5432), R.string.dialer_not_available);
                return true;
            }

            // Only while externalHandling is false; otherwise sms links fall through to the
            // external branch below.
            if (!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchSmsIntent(UriBuilder.build(url, 5432), scheme);
                return true;
            }

            if ("mailto".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriBuilder.build(url, 5418), R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriBuilder.build(url, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(scheme))   {
                launchIntent(Intent.ACTION_VIEW, UriBuilder.build(url, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriBuilder.build(url, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // A URL that shouldLoadInWebView accepts loads here; any other URL is normalized and
            // opened outside. A missing app still returns true after a toast, while any other
            // exception drops to the fallback toasts below.
            if (externalHandling) {
                String newUrlStr = null;
                Uri newUrl = null;

                try {
                    if (UrlUtils.shouldLoadInWebView(url)) {
                        lastUrl = urlStr;
                        return false;
                    }

                    newUrl = UriBuilder.normalize(url);
                    newUrlStr = newUrl.toString();

                    try {
                        IntentUtils.openUrl(view.getContext(), newUrlStr);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = newUrlStr;
                    return true;
                } catch (Exception e) {
                }

                // The fallback picks the URL shown in the toast: the normalized form if
                // normalization succeeded before the failure, otherwise the original.
                if (UrlUtils.shouldLoadInWebView(url)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.formatForDisplay(UrlUtils.getDisplayUrl(url))), Toast.LENGTH_SHORT).show();
                    lastUrl = urlStr;
                } else if (newUrl != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(newUrl)), Toast.LENGTH_SHORT).show();
                    lastUrl = newUrlStr;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(url)), Toast.LENGTH_SHORT).show();
                    lastUrl = urlStr;
                }

                return true;
            }

            // The asset webkit folder URL loads normally and leaves lastUrl unchanged.
            if ("file:///android_asset/webkit/".equals(urlStr)) {
                return false;
            }

            // An about:blank navigation is replaced by replaying lastUrl. For example, if lastUrl
            // is "mailto:a@b", handleUrl runs again and relaunches the email intent; if lastUrl is
            // an http page, that page is reloaded instead.
            if ("about:blank".equalsIgnoreCase(urlStr)) {
                Uri lastUrlUri = Uri.parse(lastUrl);
                boolean relaunchScheme = false;
                if (lastUrlUri != null) {
                    String lastScheme = lastUrlUri.getScheme();
                    relaunchScheme = "andromo".equals(lastScheme) ||
                             "tel".equals(lastScheme) ||
                             "mailto".equals(lastScheme) ||
                             "geo".equals(lastScheme) ||
                             "market".equals(lastScheme) ||
                             "vnd.youtube".equals(lastScheme) ||
                             "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                }

                if (relaunchScheme) {
                    handleUrl(view, lastUrlUri);
                } else {
                    // Try reloading the last url
                    view.loadUrl(lastUrl);
                }

                return true;
            }

            // Every other URL loads in the WebView and becomes the new lastUrl.
            lastUrl = urlStr;
            return false;
        }
    }

    private static AndromoActivity.AppMenuHelper activityHelper = new AndromoActivity.AppMenuHelper();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Html109815_activity_title);

        // Must run before onPageFinished, onPause or onResume call CookieSyncManager.getInstance.
        CookieSyncManager.createInstance(this);

        webView = findViewById(R.id.webView1);

        webView.setWebChromeClient(new ChromeClient());

        if (locationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new PageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        // Lets scripts open windows without a user gesture.
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        // Set database path
        webView.getSettings().setDatabaseEnabled(true);
        // Web databases are stored under the app's own data directory, built from its package
        // name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets an HTTPS page load some insecure content, following
            // WebView's own compatibility policy.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

            // Enables Third Party Cookies
            CookieManager cm = CookieManager.getInstance();
            // Third-party cookies are off by default from Lollipop on, so they are switched on for
            // this WebView.
            cm.setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom works without the on-screen zoom buttons.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        // Overview mode and the wide viewport make pages fit the screen width when they first
        // load.
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent,
                                              String contentDisposition, String mimetype,
                                              long contentLength) {
                // Downloads go to any app that views the MIME type. If none exists, the URL is
                // opened through IntentUtils instead.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Context ctx = webView.getContext();

                    IntentUtils.openUrl(ctx, url);
                }
            }
        });

        // The source is chosen in order: a navigation page passed in the intent, then saved state,
        // then the default URL from resources.
        String navPage = "";

        Intent intent = getIntent();
        if (intent != null) {
            // getStringExtra gives null when the extra is absent, which the check below treats the
            // same as an empty string.
            navPage = intent.getStringExtra("com.dalvitix.dev26.sinach.NAVIGATION_PAGE");
        }

        if (navPage != null && !navPage.equals("")) {
            String url = "file:///android_asset/" + "Html109815" + navPage;
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            // Restores the back/forward list that onSaveInstanceState stored.
            webView.restoreState(savedInstanceState);
        } else {
            String url = getString(R.string.Html109815_webview_content);
            webView.loadUrl(url);
        }

        AdLoader.load(this, findViewById(R.id.contentAdLayout), AdLayout.AdPosition.DEFAULT);
    }

    @Override
    protected final String getActivityTypeName() {
        return "HTML Archive";
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The WebView state is put in the bundle after the base state; onCreate restores it.
        webView.saveState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only request code 1 with a pending callback is handled here; any other result goes to
        // the superclass.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            boolean allowed = true;

            // An empty result, as happens when the request is interrupted, counts as denied, and
            // one denied permission denies both.
            if (grantResults.length > 0) {
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        allowed = false;
                        break;
                    }
                }
            } else {
                allowed = false;
            }

            // The page gets its answer once and the fields are cleared, so a later result cannot
            // answer a stale callback.
            pendingGeoCallback.invoke(pendingGeoOrigin, allowed, false);
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    protected final void showLoadingIcon() {
        // Replaces the refresh icon with the progress layout; does nothing until the menu exists.
        if (refreshMenuItem != null) MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView's history before it falls through to the activity's default
        // handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
        {
            webView.goBack();
            return true;
        }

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
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // The item is kept for the spinner; if a page is already loading, the spinner is shown
        // right away.
        refreshMenuItem = menu.findItem(R.id.refresh);

        if (pageLoading) {
            showLoadingIcon();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // currentUrl is loaded instead of calling reload, because after an error the
                    // WebView is showing about:blank and reload would only reload the blank page.
                    if (currentUrl != null) {
                        webView.loadUrl(currentUrl);
                    } else {
                        webView.reload();
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing the WebView goes through reflection; see invokeWebViewMethod.
        invokeWebViewMethod("onPause");
        // Cookie syncing stops while the activity is in the background and restarts in onResume.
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
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        // Loads a new ad into the same container that onCreate filled.
        AdLoader.load(this, findViewById(R.id.contentAdLayout), AdLayout.AdPosition.DEFAULT);
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it; if the method is missing
     * or the call fails, the error is ignored and the lifecycle step goes on.
     */
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                Method m = WebView.class.getMethod(name);
                m.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }
}
