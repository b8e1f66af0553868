package com.dalvitix.dev26.sinach;

import android.Manifest;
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
import java.lang.reflect.Method;

public class Html142649 extends AndromoActivity {
    /**
     * Requested as a pair in ChromeClient, so the result must grant both entries.
     */
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * The helper is static, so all instances of this activity share it.
     */
    private static AndromoActivity.AppMenuHelper andromoHelper = new AndromoActivity.AppMenuHelper();
    WebView webView;
    MenuItem refreshItem;
    int noValue = -1;
    private int noCode = -1;
    private String currentUrl;
    private boolean externalHandling = false;
    private boolean loading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    private boolean resumed;
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    @Override
    protected final boolean hasAppMenu() {
        return andromoHelper.hasMenu(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Html142649_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    /**
     * Perform any final initialization before displaying the application.
     * @param savedInstanceState  Any previously saved state of the activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Display page title
        setActivityTitle(R.string.Html142649_activity_title);

        // Initialize the cookie manager
        CookieSyncManager.createInstance(this);

        // Initialize the WebView
        webView = findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new UrlWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from the package name, e.g. /data/data/<package>/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

        // Enable web storage (local storage) APIs
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content mode and third-party cookies exist only from Lollipop on, so older devices
        // keep their defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

            // Allow third-party cookies on Android 5.0+
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            // Enable plugins
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // zoomEnabled drives all zoom and overview settings together. The on-screen zoom buttons
        // stay hidden even when pinch zoom is on.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are handed to an app that can view the MIME type. If none exists, the URL is
        // opened through IntentUtils instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimeType,
                                        long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // If no app can handle the content type, open the URL instead
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });

        // Check the intent that launched this activity from a navigation button
        String navigationPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra yields null, and a null or empty value falls through to saved state
            // or the configured URL.
            navigationPage = intent.getStringExtra("com.dalvitix.dev26.sinach.NAVIGATION_PAGE");
        }

        // Load initial content
        if (navigationPage != null && !navigationPage.equals("")) {
            // If available, load content specified by the navigation button
            String navigationUrl = "file:///android_asset/Html142649" + navigationPage;
            webView.loadUrl(navigationUrl);
        } else if (savedInstanceState != null) {
            // If available, restore previous state
            webView.restoreState(savedInstanceState);
        } else {
            // Otherwise, load the URL configured in the app
            webView.loadUrl(getString(R.string.Html142649_webview_content));
        }

        // Display the content ad
        LinearLayout contentLayout = findViewById(R.id.contentAdLayout);
        AdLoader.load(this, contentLayout, AdLayout.AdPosition.CONTENT);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the back/forward list that onCreate restores when no navigation page is given.
        webView.saveState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Code 1 matches the only requests this activity makes (in ChromeClient), and the result
        // is used only while a WebView geolocation prompt is waiting. An empty grantResults counts
        // as a denial, and one denied entry is enough to deny the origin.
        if (requestCode == 1 && this.pendingGeoCallback != null && this.pendingGeoOrigin != null) {
            boolean allowed = true;
            if (grantResults.length > 0) {
                for (int i : grantResults) {
                    if (i != PackageManager.PERMISSION_GRANTED) {
                        allowed = false;
                        break;
                    }
                }
            } else {
                allowed = false;
            }
            // The final false asks the WebView not to keep this decision, so the origin is asked
            // again next time. The pending fields are cleared afterwards so a later result cannot
            // answer a stale prompt.
            this.pendingGeoCallback.invoke(this.pendingGeoOrigin, allowed, false);
            this.pendingGeoCallback = null;
            this.pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Does nothing before the menu exists. onCreateOptionsMenu applies the state once refreshItem
     * is set.
     */
    protected final void setRefreshLoading() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    /**
     * If the user presses the back key inside the WebView window, then instead of exiting our
     * application, only exit the web page.
     * @param keyCode The code for the key that was pressed.
     * @param event The key event.
     * @return Whether the key event was handled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        // If it isn't the Back key or there's no web page history, bubble up to the default system behavior (exit the activity)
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

    /**
     * Called when the activity is paused (user navigates away).
     */
    @Override
    protected void onPause() {
        super.onPause();
        // The WebView is paused after the activity itself, and cookie syncing stops while the
        // activity is in the background.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
    }

    /**
     * Called when the activity is destroyed (user quits the activity).
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Called when the activity is resumed (user resumes the entry).
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The WebView is resumed after the activity. The resumed flag gates the error dialog in
        // UrlWebViewClient.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
    }

    /**
     * Called when the user presses the back key.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();

        // Display the content ad
        LinearLayout contentLayout = findViewById(R.id.contentAdLayout);
        AdLoader.load(this, contentLayout, AdLayout.AdPosition.CONTENT);
    }

    @Override
    protected final String getActivityTypeName() {
        return "HTML Archive";
    }

    /**
     * Perform any action required when the menu option is selected.
     * @param item  The view to handle the selection.
     * @return Whether the action was handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.refresh) {
            // Bubble up to the default item selection handler
            return super.onOptionsItemSelected(item);
        }

        // Handle the refresh selection
        if (webView != null) {
            // After a load error the view shows about:blank, but onPageStarted never records
            // about:blank. Loading currentUrl therefore retries the failed page, where reload()
            // would only reload the blank page.
            if (currentUrl != null) {
                webView.loadUrl(currentUrl);
            } else {
                webView.reload();
            }
        }
        return true;
    }

    /**
     * Add any menu items to the activity.
     * @param menu  The menu handler.
     * @return Whether the menu was created.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // Catches up with a load that started before the menu was inflated.
        if (loading) {
            setRefreshLoading();
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The method is looked up by name. A missing method or a failed call is silently ignored, so
     * pause and resume never throw from here.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            // Invoke the method by reflection
            Method method;
            try {
                method = WebView.class.getMethod(methodName);
            } catch (NoSuchMethodException e) {
                return;
            }
            try {
                method.invoke(webView);
            } catch (InvocationTargetException e) {
                return;
            } catch (IllegalAccessException e) {
                return;
            }
        }
    }

    /**
     * onExceededDatabaseQuota grants twice the estimate regardless of the current quota, e.g. 3 MB
     * requested gives a 6 MB quota.
     */
    private final class ChromeClient extends WebChromeClient {

        /**
         * This event occurs when the JavaScript runs out of storage space, so we just double the
         * estimated storage requirement by default.
         * @param url  The URI of the page requesting storage space.
         * @param databaseIdentifier  The name of the database associated with the request.
         * @param currentQuota  The current quota.
         * @param estimatedSize  The estimated size being requested.
         * @param totalUsedQuota  The total used quota.
         * @param quotaUpdater  The callback for updating the quota.
         */
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier,
                                            long currentQuota, long estimatedSize, long totalUsedQuota,
                                            WebStorage.QuotaUpdater quotaUpdater) {
            // Allocate 2x the requested size
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (Html142649.this.geolocationEnabled) {
                // Both location permissions are requested together, and the origin is allowed
                // without a request only when both are already granted.
                if (ContextCompat.checkSelfPermission(Html142649.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Html142649.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                    return;
                }
                // These fields are stored before any request or dialog, so the result handler and
                // the dialog listeners can answer the WebView later. Only one prompt is held at a
                // time, and a newer prompt replaces an older one.
                Html142649.this.pendingGeoCallback = callback;
                Html142649.this.pendingGeoOrigin = origin;
                // The explanation dialog appears only when the system suggests a rationale. Its
                // positive button goes on to the permission request, while its negative button and
                // cancel deny the origin.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Html142649.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html142649.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    String description = Html142649.this.getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener answerListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Html142649.this, Html142649.locationPermissions, 1);
                                    return;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    Html142649.this.pendingGeoCallback.invoke(Html142649.this.pendingGeoOrigin, false, false);
                                    break;
                                default:
                                    break;
                            }
                        }
                    };
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            Html142649.this.pendingGeoCallback.invoke(Html142649.this.pendingGeoOrigin, false, false);
                        }
                    };
                    new AlertDialog.Builder(Html142649.this).setMessage(description).setPositiveButton(android.R.string.ok, answerListener).setNegativeButton(android.R.string.cancel, answerListener).setOnCancelListener(cancelListener).create().show();
                    return;
                }
                ActivityCompat.requestPermissions(Html142649.this, Html142649.locationPermissions, 1);
                return;
            }
            // With geolocation off, every origin is refused without asking the user.
            callback.invoke(origin, false, false);
        }
    }

    private final class UrlWebViewClient extends WebViewClient {

        String lastUrl = "";

        /**
         * Errors for other URLs, such as subresources reported by the request-based overload, are
         * ignored. about:blank replaces the error page, and currentUrl keeps the failed URL so
         * that Retry and refresh reload it.
         */
        private void handleLoadError(final WebView view, final String url) {
            // Only handle errors for the page currently being displayed
            if (currentUrl != null && currentUrl.equals(url)) {
                view.loadUrl("about:blank");
                // The dialog is only shown while the activity is in the foreground and not
                // finishing, because it needs a live window to attach to.
                if (resumed && !isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Html142649.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (currentUrl != null) {
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        /**
         * When the page starts to load, remember the current URL so it can be reloaded later.
         * @param view  The web view that raised the event.
         * @param url  The URL that is just starting to load.
         * @param favicon  Any favicon that is associated with the web page.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // If the about:blank page was started, don't save it as the current URL
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }

            // The flag lets onCreateOptionsMenu apply the loading state if the menu is created
            // after the page has started loading.
            loading = true;
            setRefreshLoading();
        }

        /**
         * When the page has finished entirely loading, provide a visual indicator that the
         * page is loaded and no longer accessing data.
         * @param view  The web view that raised the event.
         * @param url  The page that has finished loading.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            loading = false;
            if (refreshItem != null) {
                MenuItemCompat.setActionView(refreshItem, null);
            }

            // Cookies are written out after every finished page, in addition to the sync run
            // between onResume and onPause.
            CookieSyncManager.getInstance().sync();

            // Don't keep track of about:blank history so the back button skips it
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        /**
         * If an error occurred in the WebView, handle it gracefully in the App itself by
         * displaying an appropriate message to the user.
         * @param view  The web view that raised the event.
         * @param errorCode  The unique code of the error.
         * @param description  The description of the error.
         * @param failingUrl  The URL of the page where the error occurred.
         */
        @Override
        public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
            handleLoadError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            handleLoadError(view, request.getUrl().toString());
        }

        /**
         * When any resource is starting to be loaded by the WebView, we don't do anything.
         * @param view  The web view that raised the event.
         * @param url  The resource being loaded.
         */
        @Override
        public void onLoadResource(WebView view, String url) {
        }

        /**
         * Generally we don't process requests sent internally within the WebView.
         * @param view  The view that requested the new URL.
         * @param url  The URL of the source page requesting the new URL.
         * @return A WebResourceResponse to use for downloading the new URL instead of the
         * normal built-in handling.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Allow URL loading within the web view (for standard HTTP requests).
         * @param view  The view that requested the new URL.
         * @param url  The URL that the user requested.
         * @return Whether the regular system URL handler should be used instead.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Check for a null or empty URL
            if (url == null || url.equals("")) {
                // Don't handle a null or empty URL
                lastUrl = url;
                return true;
            }

            return handleUrl(view, Uri.parse(url));
        }

        /**
         * Both overloads route through handleUrl, so the routing is the same on every API level.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        /**
         * lastUrl is recorded before the attempt so about:blank can replay it. An errorMessageID
         * of 0 suppresses the toast. Callers return true even when this returns false, so the
         * WebView never loads these URIs itself.
         */
        private boolean launchIntent(String action, Uri uri, int errorMessageID) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorMessageID != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageID,
                            Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Like launchIntent, but always shows a toast on failure.
         */
        private boolean openUriWithApp(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentUtils.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * The order of the checks matters. App URIs come first, then the fixed schemes, then
         * external handling, then about:blank. Returning true keeps the WebView from loading the
         * URL, and returning false lets it load in place.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String urlString = uri.toString();

            if (UrlUtils.isAppLink(uri)) {
                // Let the app handle its own URLs
                if (!IntentUtils.openAppLink(Html142649.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                launchIntent(Intent.ACTION_DIAL, UriBuilder.build(UrlUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // Use the default system messaging application
                openUriWithApp(UriBuilder.build(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriBuilder.build(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriBuilder.build(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriBuilder.build(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriBuilder.build(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (externalHandling) {
                String externalUrl = null;
                Uri normalizedUri = null;
                try {
                    // Internal URLs are loaded in the web view itself
                    if (UrlUtils.shouldLoadInWebView(uri)) {
                        lastUrl = urlString;
                        return false;
                    }
                    normalizedUri = UriBuilder.normalize(uri);
                    externalUrl = normalizedUri.toString();

                    try {
                        // Otherwise, open the URL externally
                        IntentUtils.openUrl(view.getContext(), externalUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = externalUrl;
                    return true;
                } catch (Exception ex) {
                    // Fall through to the error message below
                }

                String failedUrl = "";
                if (UrlUtils.shouldLoadInWebView(uri)) {
                    failedUrl = UrlUtils.formatForDisplay(UrlUtils.getDisplayUrl(uri));
                    Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.failed_to_open_url, failedUrl), Toast.LENGTH_SHORT).show();
                    lastUrl = urlString;
                } else if (normalizedUri != null) {
                    failedUrl = UrlUtils.getDisplayUrl(normalizedUri);
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, failedUrl), Toast.LENGTH_SHORT).show();
                    lastUrl = externalUrl;
                } else {
                    failedUrl = UrlUtils.getDisplayUrl(uri);
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, failedUrl), Toast.LENGTH_SHORT).show();
                    lastUrl = urlString;
                }

                return true;
            } else if ("file:///android_asset/webkit/".equals(urlString)) {
                // Silently ignore requests for the internal webkit asset folder
                return false;
            } else if ("about:blank".equalsIgnoreCase(urlString)) {
                // For "about:blank", handle the previous URL instead
                Uri lastUri = Uri.parse(lastUrl);
                boolean relaunchScheme = false;
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    relaunchScheme = "andromo".equals(lastScheme) ||
                            "tel".equals(lastScheme) ||
                            "mailto".equals(lastScheme) ||
                            "geo".equals(lastScheme) ||
                            "market".equals(lastScheme) ||
                            "vnd.youtube".equals(lastScheme) ||
                            "sms".equals(lastScheme) ||
                            "smsto".equals(lastScheme);
                }

                if (relaunchScheme) {
                    // Handle the special URL with the normal handler again
                    handleUrl(view, lastUri);
                } else {
                    // Otherwise, just ask the web view to load the previous page
                    view.loadUrl(lastUrl);
                }
                return true;
            }

            // Every URL that is loaded in place is recorded, so an about:blank navigation can
            // return to it.
            lastUrl = urlString;
            return false;
        }
    }
}
