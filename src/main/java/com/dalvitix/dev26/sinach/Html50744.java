/*
 * Shows a bundled HTML archive in a WebView inside an app activity, with a refresh menu item,
 * back-key history navigation, downloads handed to other apps and a content ad slot. onCreate
 * configures the WebView and attaches two inner clients. The WebViewClient keeps currentUrl and
 * loading up to date, which the refresh menu reads, and routes tapped links by scheme to dialer,
 * messaging, mail, map, store or browser intents. The ChromeClient grants database quota and
 * handles geolocation prompts; prompts that need a runtime permission wait in pendingGeoCallback
 * and pendingGeoOrigin until onRequestPermissionsResult answers them under request code 1. The
 * resumed flag, set in onResume and cleared in onPause, decides whether the connection error
 * dialog may be shown.
 */
package com.dalvitix.dev26.sinach;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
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
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Html50744 extends AndromoActivity {
    /**
     * Static, so every instance of this activity shares one helper; hasAppMenu asks it about this
     * activity with the key "none".
     */
    private static AndromoActivity.AppMenuHelper activityHelper = new AndromoActivity.AppMenuHelper();
    WebView webView;
    MenuItem refreshMenuItem;
    int navigationIndex = -1;
    /**
     * Last URL whose load started, excluding about:blank, so it still holds the failed page after
     * the error handler swaps in a blank page; refresh and the error dialog's Retry reload it.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause; the connection error dialog is only built while this is
     * true.
     */
    private boolean resumed;
    private int pendingCode = -1;
    /**
     * When true, sms and smsto links skip the in-app branch, and links not matched by a scheme go
     * to the browser unless UrlUtils.shouldLoadInWebView keeps them in the view.
     */
    private boolean externalLinks = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it because the
     * menu can be built after a load has already begun.
     */
    private boolean loading = false;
    private boolean geolocationEnabled = false;
    /**
     * Drives five zoom and viewport settings in onCreate at once.
     */
    private boolean zoomEnabled = true;
    /**
     * Callback and origin of a geolocation prompt waiting on a runtime permission request; both
     * must be non-null for onRequestPermissionsResult to answer it.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    @Override
    protected final boolean hasAppMenu() {
        return activityHelper.hasMenu(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Html50744_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Html50744_activity_title);

        // Creates the cookie sync singleton that onPause, onResume and onPageFinished later fetch
        // with getInstance.
        CookieSyncManager.createInstance(this);

        webView = findViewById(R.id.webView1);
        webView.setWebChromeClient(new ArchiveChromeClient());
        if (geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new ArchiveWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web SQL databases go under the app's own data directory, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookie control only exist from Lollipop, so older
        // devices keep their defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        // With on-screen zoom buttons hidden, zoom is by pinch only, and only when zoomEnabled is
        // true.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are not saved by the WebView; the URL and MIME type are offered to any app
        // that views them, and if none exists the URL goes to IntentUtils.openUrl instead.
        webView.setDownloadListener(new DownloadListener() {
            public final void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimeType, final long contentLength) {
                Intent i = new Intent(android.content.Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });

        // Start page priority: a navigation extra first, then restored WebView state, then the
        // default URL string resource.
        String pageName = "";
        final Intent i = getIntent();
        if (i != null)
            pageName = i.getStringExtra("com.dalvitix.dev26.sinach.NAVIGATION_PAGE");
        if (pageName != null && !pageName.equals("")) {
            pageName = "file:///android_asset/Html50744" + pageName;
            webView.loadUrl(pageName);
        } else {
            if (savedInstanceState != null) {
                // Restoring state brings back the history and page from before a recreation, which
                // is skipped whenever a navigation extra was given.
                webView.restoreState(savedInstanceState);
            } else
                webView.loadUrl(getString(R.string.Html50744_webview_content));
        }

        final LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        // Loads an ad into the content slot of the layout after the page request has been issued.
        AdLoader.load(this, contentAdLayout, AdLayout.AdPosition.CONTENT);

    }

    @SuppressLint("NewApi")
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with restoreState in onCreate so the WebView's history survives recreation.
        webView.saveState(outState);
    }

    /**
     * Answers the parked geolocation prompt when the reply carries request code 1. Location is
     * allowed only if grantResults is non-empty and every entry is granted; an empty array counts
     * as denial, and fine granted with coarse denied also gives false. Other request codes, or no
     * parked prompt, go to the superclass.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            boolean permissionGranted = false;
            if (grantResults.length > 0) {
                permissionGranted = true;
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        permissionGranted = false;
                        break;
                    }
                }
            }
            // The final false tells the WebView not to remember the decision, so the origin is
            // asked again next time.
            pendingGeoCallback.invoke(pendingGeoOrigin, permissionGranted, false);
            // Clearing both fields means a later prompt starts fresh.
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Swaps the refresh icon for a progress layout; does nothing when the menu has not been built
     * yet.
     */
    protected final void startRefreshIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        }
    }

    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // The back key first steps back through WebView history, and only leaves the activity when
        // no earlier page exists.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onStop() {
        super.onStop();
    }

    /**
     * Keeps the refresh item for the page callbacks and shows the spinner at once if a load is
     * already running.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (this.loading) {
            startRefreshIndicator();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        // Refresh loads currentUrl instead of calling reload, because after an error the view
        // shows about:blank, and reload would only reload that blank page.
        if (id == R.id.refresh) {
            if (webView != null) {
                if (currentUrl != null)
                    webView.loadUrl(currentUrl);
                else
                    webView.reload();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // WebView's onPause and onResume are called by name through reflection; if the lookup or
        // call throws, the step is skipped.
        invokeWebViewMethod("onPause");
        // Cookie syncing stops while paused and resumes in onResume, matching the lifecycle of the
        // activity.
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        // Reloads the ad into the same content slot that onCreate filled.
        AdLoader.load(this, findViewById(R.id.contentAdLayout), AdLayout.AdPosition.CONTENT);
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it on the current view; does
     * nothing before the view exists.
     */
    private void invokeWebViewMethod(final String methodName) {
        if (webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (final NoSuchMethodException e) {
            } catch (final InvocationTargetException e) {
            } catch (final IllegalAccessException e) {
            }
            return;
        }
    }

    @Override
    protected final String getActivityTypeName() {
        return "HTML Archive";
    }

    /**
     * Tracks page state for the activity and decides, through handleUrlScheme, which links the
     * WebView loads itself.
     */
    private final class ArchiveWebViewClient extends WebViewClient {
        /**
         * Last URL handled or dispatched; the about:blank branch of handleUrlScheme uses it to
         * resume or repeat that navigation.
         */
        String lastUrl = "";

        /**
         * Reacts only when the failing URL is the main page in currentUrl, so failed subresources
         * are ignored. The page is replaced by about:blank, and the dialog appears only while the
         * activity is resumed and not finishing; Retry reloads currentUrl.
         */
        private void showConnectionErrorDialog(final WebView view, final String url) {
            if (currentUrl != null && currentUrl.equals(url)) {
                view.loadUrl("about:blank");
                if (resumed && !isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Html50744.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public final void onClick(final DialogInterface dialog, final int which) {
                            if (currentUrl != null) {
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public final void onClick(final DialogInterface dialog, final int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        @Override
        public final void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            // about:blank is skipped so currentUrl still points at the page that failed.
            if (!url.equals("about:blank"))
                currentUrl = url;
            loading = true;
            startRefreshIndicator();
        }

        @Override
        public final void onPageFinished(final WebView view, final String url) {
            loading = false;
            if (refreshMenuItem != null)
                MenuItemCompat.setActionView(refreshMenuItem, null);
            // Writes cookies set by the finished page to storage.
            CookieSyncManager.getInstance().sync();
            // History is cleared whenever the blank placeholder loads, so after an error the back
            // key leaves the activity.
            if (url.equals("about:blank"))
                view.clearHistory();
        }

        @Override
        public final void onLoadResource(final WebView view, final String url) {
        }

        /**
         * Older error callback; both overloads pass the failing URL to the same dialog logic.
         */
        @Override
        public final void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
            showConnectionErrorDialog(view, failingUrl);
        }

        /**
         * Newer overload reads the URL from the request and uses the same dialog path as the
         * legacy callback.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final void onReceivedError(final WebView view, final WebResourceRequest req, final WebResourceError error) {
            error.getErrorCode();
            showConnectionErrorDialog(view, req.getUrl().toString());
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public final boolean shouldOverrideUrlLoading(final WebView view, final String urlString) {
            // A null or empty URL is recorded in lastUrl and cancelled by returning true, so the
            // WebView loads nothing.
            if (urlString != null && !urlString.equals("")) {
                return handleUrlScheme(view, Uri.parse(urlString));
            }
            lastUrl = urlString;
            return true;
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest req) {
            final Uri uri = req.getUrl();
            return handleUrlScheme(view, uri);
        }

        /**
         * Records the URI in lastUrl before trying, starts an activity for the given action, and
         * on any exception shows the error text unless errorTextId is zero. Returns whether the
         * start worked, though the callers in handleUrlScheme return true either way.
         */
        private boolean launchExternalActivity(final String action, final Uri uri, final int errorTextId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (final Exception e) {
                if (errorTextId != 0) {
                    Toast toast = Toast.makeText(getApplicationContext(), errorTextId, Toast.LENGTH_SHORT);
                    toast.show();
                }
                return false;
            }
        }

        /**
         * Like launchExternalActivity, but the intent comes from IntentUtils.createIntent for the
         * scheme, and the failure text is fixed.
         */
        private boolean openUriInApp(final Uri uri, final String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentUtils.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (final Exception e) {
                Toast toast = Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT);
                toast.show();
                return false;
            }
        }

        private boolean handleUrlScheme(final WebView view, final Uri uri) {
            final String scheme = uri.getScheme();
            final String urlString = uri.toString();
            if (UrlUtils.isAppLink(uri)) {
                boolean started = IntentUtils.openAppLink(Html50744.this, uri);
                // If the external application was not found, display an error toast
                if (!started) {
                    String message = getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri));
                    Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
                    toast.show();
                }
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call.
                Uri telUri = UriBuilder.build(UrlUtils.toDialUri(uri), 5432);
                launchExternalActivity(Intent.ACTION_DIAL, telUri, R.string.dialer_not_available);
                return true;
            } else if (!externalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                final Uri smsUri = UriBuilder.build(uri, 5432);
                openUriInApp(smsUri, scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                final Uri mailUri = UriBuilder.build(uri, 5418);
                launchExternalActivity(Intent.ACTION_VIEW, mailUri, R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                final Uri gmapUri = UriBuilder.build(uri, 5418);
                launchExternalActivity(Intent.ACTION_VIEW, gmapUri, R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                final Uri marketUri = UriBuilder.build(uri, 5432);
                launchExternalActivity(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                final Uri youtubeUri = UriBuilder.build(uri, 5383);
                launchExternalActivity(Intent.ACTION_VIEW, youtubeUri, R.string.no_app_found_to_open_url);
                return true;
            } else if (externalLinks) {
                String fallbackUrlString = null;
                Uri browserUri = null;
                try {
                    if (UrlUtils.shouldLoadInWebView(uri)) {
                        lastUrl = urlString;
                        return false;
                    }
                    browserUri = UriBuilder.normalize(uri);
                    fallbackUrlString = browserUri.toString();
                    try {
                        IntentUtils.openUrl(view.getContext(), fallbackUrlString);
                    } catch (final ActivityNotFoundException e) {
                        Toast toast = Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT);
                        toast.show();
                    }
                    lastUrl = fallbackUrlString;
                    return true;
                } catch (final Exception e) {
                }
                // The URL did not open successfully, display an error toast
                String message = null;
                if (UrlUtils.shouldLoadInWebView(uri)) {
                    message = getString(R.string.failed_to_open_url, UrlUtils.formatForDisplay(UrlUtils.getDisplayUrl(uri)));
                    fallbackUrlString = urlString;
                } else {
                    if (browserUri != null)
                        message = getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(browserUri));
                    else {
                        message = getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri));
                        fallbackUrlString = urlString;
                    }
                }
                Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
                toast.show();
                lastUrl = fallbackUrlString;
                return true;
            } else if ("file:///android_asset/webkit/".equals(urlString)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(urlString)) {
                // Analyze last known URL scheme
                final Uri lastUri = Uri.parse(lastUrl);
                final boolean lastUriIsExternal;
                if (lastUri != null) {
                    // Checks if scheme is a known valid scheme
                    final String lastLoadedUrlScheme = lastUri.getScheme();
                    // Only these scheme strings count as external for the redirect; any other
                    // scheme is reloaded inside the WebView.
                    lastUriIsExternal = "andromo".equals(lastLoadedUrlScheme)
                            || "tel".equals(lastLoadedUrlScheme)
                            || "mailto".equals(lastLoadedUrlScheme)
                            || "geo".equals(lastLoadedUrlScheme)
                            || "market".equals(lastLoadedUrlScheme)
                            || "vnd.youtube".equals(lastLoadedUrlScheme)
                            || "sms".equals(lastLoadedUrlScheme)
                            || "smsto".equals(lastLoadedUrlScheme);
                } else
                    lastUriIsExternal = false;

                if (lastUriIsExternal)
                    handleUrlScheme(view, lastUri);
                else
                    view.loadUrl(lastUrl);
                return true;
            } else
                lastUrl = urlString;
            return false;
        }

    }

    /**
     * A ChromeClient that handles database quota and geolocation prompts
     */
    private final class ArchiveChromeClient extends WebChromeClient {

        /**
         * Grants twice the estimated size each time the quota is exceeded, so a 1 MB estimate gets
         * a 2 MB quota.
         */
        public final void onExceededDatabaseQuota(
                String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            quotaUpdater.updateQuota(2 * estimatedSize);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                final boolean fine = ContextCompat.checkSelfPermission(Html50744.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                final boolean coarse = ContextCompat.checkSelfPermission(Html50744.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                if (fine && coarse) {
                    callback.invoke(origin, true, false);
                } else {
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    // The rationale dialog appears if the system reports it for either permission.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html50744.this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Html50744.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String reqText = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                // OK starts the permission request, whose answer arrives in
                                // onRequestPermissionsResult; Cancel denies the parked prompt
                                // directly.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html50744.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        // Dismissing the dialog by back or an outside tap also denies the prompt,
                        // so the page is not left waiting.
                        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };
                        final AlertDialog.Builder builder =
                                new AlertDialog.Builder(Html50744.this)
                                        .setMessage(reqText)
                                        .setPositiveButton(android.R.string.ok, listener)
                                        .setNegativeButton(android.R.string.cancel, listener)
                                        .setOnCancelListener(cancelListener);
                        builder.create().show();
                    } else {
                        // No rationale is needed, so the request goes out directly under the same
                        // code 1.
                        ActivityCompat.requestPermissions(Html50744.this, locationPermissions, 1);
                    }
                }
            } else
                callback.invoke(origin, false, false);
        }

    }

    /**
     * Both location permissions are requested together, and onRequestPermissionsResult allows
     * location only if all of them are granted.
     */
    private static String[] locationPermissions;

    static {
        locationPermissions = new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION};
    }

}
