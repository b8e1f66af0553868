/*
 * Hosts a WebView screen that loads a configured start page or a bundled asset page, keeps its
 * history across recreation, and sends special links out to other apps. onCreate configures the
 * view and attaches two inner clients. The chrome client answers storage quota and geolocation
 * prompts, parking a pending location callback that onRequestPermissionsResult later resolves. The
 * view client tracks the current URL, drives the refresh indicator and turns failed loads into a
 * retry dialog. handleUrl decides, scheme by scheme, whether a navigation stays in the view, and
 * the lifecycle methods pause and resume the view and cookie syncing.
 */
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

public class Html22598 extends AndromoActivity {
    WebView webView;
    MenuItem refreshItem;
    /**
     * Last non-blank URL whose load started; the refresh item and the Retry button reload it, so
     * the about:blank shown after an error never replaces it.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause; showRetryDialog only builds a dialog while this holds, so
     * none is shown for a screen in the background.
     */
    private boolean resumed;

    @Override
    protected final String getActivityTypeName() {
        return "HTML Archive";
    }

    int sentinel = -1;
    private int unusedCode = -1;
    /**
     * When true, handleUrl sends ordinary links out of the web view unless
     * UrlUtils.shouldLoadInWebView keeps them in, and sms/smsto links skip their own branch and
     * take this external path instead.
     */
    private boolean externalHandling = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it to restart
     * the spinner when the menu is built in the middle of a load.
     */
    private boolean loading = false;
    /**
     * Gates both the web view's geolocation setting in onCreate and the chrome client's prompt
     * handling; while false every page location request is denied at once.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;

    /**
     * Set together when a geolocation prompt has to wait for a runtime permission request;
     * onRequestPermissionsResult only acts when both are non-null, then clears them.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    /**
     * Both location permissions are requested together, and a grant needs every entry in the
     * result to be granted.
     */
    private static String[] locationPermissions = {
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION};

    private static AndromoActivity.AppMenuHelper appMenuHelper = new AndromoActivity.AppMenuHelper();

    @Override
    protected final boolean hasAppMenu() {
        return appMenuHelper.hasMenu(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Html22598_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    /**
     * Calls a public no-argument WebView method by name through reflection and ignores lookup,
     * access and invocation failures, so a method the view lacks is silently skipped; nothing
     * happens while the view is null.
     */
    private final void invokeWebViewMethod(String methodName) {
        try {
            if (this.webView != null) {
                WebView.class.getMethod(methodName).invoke(this.webView);
            }
        } catch (NoSuchMethodException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        String navigationPage;

        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Html22598_activity_title);
        // The sync manager must exist before onPause, onResume and onPageFinished call
        // CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(this);
        this.webView = findViewById(R.id.webView1);
        // The chrome client goes on before the view client and before any load, so geolocation and
        // quota prompts from the first page already reach it.
        this.webView.setWebChromeClient(new WebChromeClientImpl());
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new WebViewClientImpl());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Web SQL databases are kept under the app's own data directory, built from the package
        // name.
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        // On API 21+ use the mixed content compatibility mode and accept third party cookies
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        // Plugin support is switched on for every release above API level 7.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // With zoomEnabled true, pinch zoom works but the on-screen buttons stay hidden because
        // display zoom controls are turned off.
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                // A download is offered to any app that can view the URL with its MIME type. If
                // none can, the URL is passed to IntentUtils.openUrl instead.
                Uri source = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(source, mimeType);
                try {
                    Html22598.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // Falls back to the app's generic URL opener when no activity accepts the URL
                    // with this MIME type.
                    IntentUtils.openUrl(Html22598.this.webView.getContext(), url);
                }
            }
        });

        // Obtain the intent and check if another page was requested.
        navigationPage = "";
        // The page extra lets another screen open this one on a specific asset page instead of the
        // start page.
        final Intent intent = this.getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.dalvitix.dev26.sinach.NAVIGATION_PAGE");
        }
        if (navigationPage == null || navigationPage.equals("")) {
            // First-run load or re-constituting from state
            if (savedInstanceState != null) {
                this.webView.restoreState(savedInstanceState);
            } else {
                this.webView.loadUrl(getString(R.string.Html22598_webview_content));
            }
        }
        else {
            // Load the requested page from the bundled assets
            webView.loadUrl("file:///android_asset/Html22598" + navigationPage);
        }

        // Loads the content ad into its layout slot; refreshAds repeats this same call.
        AdLoader.load(this, findViewById(R.id.contentAdLayout), AdLayout.AdPosition.CONTENT);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the web view's history in the same bundle that onCreate hands to restoreState.
        this.webView.saveState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        // Request code 1 is the LOCATION_REQUEST_ID the chrome client uses; other codes, or a
        // result with no prompt waiting, go to the superclass.
        if(requestCode == 1 &&
                this.pendingGeoCallback != null && this.pendingGeoOrigin != null){
            boolean granted = false;
            // An empty result array counts as denied; otherwise one non-granted entry denies, so
            // [GRANTED, DENIED] gives false.
            if(grantResults.length > 0){
                // Check if all the permissions were granted
                granted = true;
                for(int result : grantResults){
                    if(result != PackageManager.PERMISSION_GRANTED){
                        granted = false;
                        break;
                    }
                }
            }
            // Notify the web view with the result
            this.pendingGeoCallback.invoke(this.pendingGeoOrigin, granted, false);
            // Clear pending origin and callback
            this.pendingGeoCallback = null;
            // Clearing both fields means a later result with code 1 and no new prompt falls
            // through to the superclass.
            this.pendingGeoOrigin = null;
        } else {
            // Invoke the default's implementation
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Swaps the refresh item's view for the progress layout, and onPageFinished clears it again.
     * Before the options menu exists this does nothing, and onCreateOptionsMenu catches up from
     * the loading flag.
     */
    protected final void startRefreshIndicator() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key steps back through the web history first and only reaches
        // the default handling when there is no history left.
        if (keyCode != KeyEvent.KEYCODE_BACK || !this.webView.canGoBack()) {
            return super.onKeyDown(keyCode, event);
        }
        this.webView.goBack();
        return true;
    }

    private final class WebChromeClientImpl extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the page's estimate, so an estimate of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if(geolocationEnabled){
                // Must match the request code that onRequestPermissionsResult checks.
                int LOCATION_REQUEST_ID = 1;
                boolean isFineLocationGranted = ContextCompat.checkSelfPermission(Html22598.this,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED;
                boolean isCoarseLocationGranted = ContextCompat.checkSelfPermission(Html22598.this,
                        Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED;

                // Grant the location request if the app already holds both permissions
                if(isFineLocationGranted && isCoarseLocationGranted){
                    callback.invoke(origin, true, false);
                } else {
                    // Stored before asking so that the permission result, or the dialog buttons,
                    // can answer the page later.
                    Html22598.this.pendingGeoCallback = callback;
                    Html22598.this.pendingGeoOrigin = origin;
                    // When the system advises no rationale for either permission, the request goes
                    // out directly; otherwise an explanation dialog comes first and its OK button
                    // sends the same request.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Html22598.this,
                            Manifest.permission.ACCESS_FINE_LOCATION) &&
                            !ActivityCompat.shouldShowRequestPermissionRationale(Html22598.this,
                                    Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(Html22598.this, locationPermissions,
                                LOCATION_REQUEST_ID);
                    } else {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Proceed to request location permission
                                        ActivityCompat.requestPermissions(Html22598.this,
                                                locationPermissions, LOCATION_REQUEST_ID);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Deny geo location access
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener(){
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Prompt was cancelled. Notify web view with the denied access
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };
                        AlertDialog.Builder builder = new AlertDialog.Builder(Html22598.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, buttonListener)
                                .setNegativeButton(android.R.string.cancel, buttonListener)
                                .setOnCancelListener(cancelListener);
                        builder.create().show(); // Show dialog alert
                    }
                }
            } else {
                callback.invoke(origin, false, false); // deny geo location permission
            }
        }
    }

    private final class WebViewClientImpl extends WebViewClient {
        /**
         * Last URL handleUrl saw or sent out; the about:blank branch replays it, so each branch
         * updates it before returning. It starts empty.
         */
        String lastUrl = "";

        /**
         * Reacts only when the failing URL is the current page, so a failed sub-resource leaves
         * the page alone. It then swaps the page for about:blank, which onPageStarted never
         * records as currentUrl and onPageFinished clears from history. The dialog only appears
         * while resumed and not finishing, and Retry reloads currentUrl.
         */
        private void showRetryDialog(final WebView view, String url) {
            if (Html22598.this.currentUrl != null && Html22598.this.currentUrl.equals(url)) {
                view.loadUrl("about:blank");
                if (Html22598.this.resumed && !Html22598.this.isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Html22598.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            if (Html22598.this.currentUrl != null) {
                                view.loadUrl(Html22598.this.currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so the error placeholder never becomes the URL that refresh
            // or Retry reloads.
            if (!url.equals("about:blank")) {
                Html22598.this.currentUrl = url;
            }
            Html22598.this.loading = true;
            // Shows the spinner for every page start, blank pages included; onPageFinished removes
            // it.
            Html22598.this.startRefreshIndicator();
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Null or empty URLs are swallowed: returning true stops the web view from loading
            // them.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            return handleUrl(view, Uri.parse(url));
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            Html22598.this.loading = false;
            if (Html22598.this.refreshItem != null) {
                MenuItemCompat.setActionView(Html22598.this.refreshItem, null);
            }
            // Flushes cookies to storage after each page finishes.
            CookieSyncManager.getInstance().sync();
            // Clearing history once the blank placeholder has loaded leaves the back key no page
            // to return to, so it falls through to the default handling.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode,
                                          String description, String failingUrl) {
            showRetryDialog(view, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // The newer error callback feeds into the same retry logic, using the request's URL as
            // the failing URL.
            showRetryDialog(view, request.getUrl().toString());
        }

        /**
         * Records the URI in lastUrl before trying so the about:blank branch can replay it, then
         * starts an activity for the action and data. Any failure shows the fallback text unless
         * its id is 0 and returns false; handleUrl ignores this result and still reports the link
         * as handled.
         */
        private boolean launchIntentWithFallback(final String action, final Uri data,
                                                 final int fallbackTextId) {
            lastUrl = data.toString();
            try {
                final Intent intent = new Intent(action, data);
                startActivity(intent);
            } catch (Exception e) {
                if (fallbackTextId != 0) {
                    Toast.makeText(getApplicationContext(),
                            fallbackTextId,
                            Toast.LENGTH_SHORT).show();
                }
                return false;
            }
            return true;
        }

        /**
         * Like launchIntentWithFallback, but the intent is built by IntentUtils.createIntent for
         * the given scheme, and any failure shows the generic no-app message.
         */
        private boolean launchUriIntent(Uri data, String scheme) {
            lastUrl = data.toString();
            try {
                final Intent intent = IntentUtils.createIntent(data, scheme);
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(),
                        R.string.no_app_found_to_open_url,
                        Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        }

        /**
         * Returns true when the web view must not load the URI itself and false when it should.
         * App links come first, then the fixed schemes in order, then the external mode, then the
         * asset and blank cases, and the first match wins. So with externalHandling on, the asset
         * and about:blank branches are never reached.
         */
        private boolean handleUrl(final WebView view, Uri uri) {
            final String scheme = uri.getScheme();
            boolean result = false;
            final String url = uri.toString();

            // App links always count as handled; a failed open only adds a toast naming the URL.
            if (UrlUtils.isAppLink(uri)) {
                if (!IntentUtils.openAppLink(Html22598.this, uri)) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)),
                            Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }
            else if ("tel".equals(scheme)) { // Telephone call?
                // tel links are converted to dial form and opened with ACTION_DIAL, which only
                // fills in the dialer and places no call.
                uri = UriBuilder.build(UrlUtils.toDialUri(uri), 5432);
                launchIntentWithFallback(Intent.ACTION_DIAL, uri,
                        R.string.dialer_not_available);
                result = true;
            }
            else if (!externalHandling &&
                    ("sms".equals(scheme) || "smsto".equals(scheme))) { // Send an SMS?
                uri = UriBuilder.build(uri, 5432);
                launchUriIntent(uri, scheme);
                result = true;
            }
            else if ("mailto".equals(scheme)) { // Create an email?
                uri = UriBuilder.build(uri, 5418);
                launchIntentWithFallback(Intent.ACTION_VIEW, uri,
                        R.string.no_email_clients_configured);
                result = true;
            }
            else if ("geo".equals(scheme)) { // Show a map?
                uri = UriBuilder.build(uri, 5418);
                launchIntentWithFallback(Intent.ACTION_VIEW, uri,
                        R.string.no_app_found_to_open_map_location);
                result = true;
            }
            else if ("market".equals(scheme)) { // Show an app store listing?
                uri = UriBuilder.build(uri, 5432);
                launchIntentWithFallback(Intent.ACTION_VIEW, uri,
                        R.string.no_app_found_to_open_market_link);
                result = true;
            }
            else if ("vnd.youtube".equals(scheme)) { // Show YouTube
                uri = UriBuilder.build(uri, 5383);
                launchIntentWithFallback(Intent.ACTION_VIEW, uri,
                        R.string.no_app_found_to_open_url);
                result = true;
            }
            else if (Html22598.this.externalHandling) { // all other URLs are handled externally
                boolean retVal = false;
                Uri externUri = null;
                String webUrl = null;
                try {
                    // Returning false here lets the web view load the URL as a normal navigation.
                    if (UrlUtils.shouldLoadInWebView(uri)) {
                        // Let the web view load this URL itself
                        lastUrl = url;
                        return false;
                    }
                    // Translate web address to external destination
                    externUri = UriBuilder.normalize(uri);
                    webUrl = externUri.toString();
                    // Only a missing activity is caught here; other failures reach the outer
                    // catch, which still reports the link as handled.
                    try {
                        // Start an external app for the translated destination
                        IntentUtils.openUrl(view.getContext(), webUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(),
                                R.string.no_app_found_to_open_url,
                                Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = webUrl;
                    retVal = true;
                } catch (Exception e) {
                    // For some reason, we can't handle this URL so show an alert
                    if (UrlUtils.shouldLoadInWebView(uri)) {
                        // Every failure path returns true and only the URL shown differs: the
                        // original when shouldLoadInWebView holds, the translated one when
                        // normalize succeeded, and the original otherwise.
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url,
                                        UrlUtils.formatForDisplay(UrlUtils.getDisplayUrl(uri))),
                                Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                        retVal = true;
                    } else if (externUri != null) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url,
                                        UrlUtils.getDisplayUrl(externUri)),
                                Toast.LENGTH_SHORT).show();
                        lastUrl = webUrl;
                        retVal = true;
                    } else {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url,
                                        UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                        retVal = true;
                    }
                }
                result = retVal;
            }
            else if ("file:///android_asset/webkit/".equals(url)) {
                result = false;
            }
            else if ("about:blank".equalsIgnoreCase(url)) {
                // Re-handle the last URL if it had a special scheme, otherwise load it again
                Uri lastUri = Uri.parse(lastUrl);
                // For the special schemes the last URI goes back through handleUrl and is launched
                // externally again, so after lastUrl "tel:123" the dialer reopens; any other last
                // URL is reloaded in the view. Either way the blank navigation itself is consumed.
                boolean strip = lastUri != null;
                if (strip) {
                    String lastScheme = lastUri.getScheme();
                    strip = "andromo".equals(lastScheme) ||
                            "tel".equals(lastScheme) ||
                            "mailto".equals(lastScheme) ||
                            "geo".equals(lastScheme) ||
                            "market".equals(lastScheme) ||
                            "vnd.youtube".equals(lastScheme) ||
                            "sms".equals(lastScheme) ||
                            "smsto".equals(lastScheme);
                    if (strip) {
                        handleUrl(view, lastUri);
                    }
                    else {
                        view.loadUrl(lastUrl);
                    }
                }
                else {
                    view.loadUrl(lastUrl);
                }
                result = true;
            }
            else {
                // Ordinary URLs are recorded so a later about:blank navigation can reload them.
                lastUrl = url;
                result = false; // let the default handler handle the URL
            }
            return result;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The newer overload shares handleUrl but has no null or empty guard of its own.
            return handleUrl(view, request.getUrl());
        }


    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Keeping the item lets the page callbacks swap its view while loads start and finish.
        this.refreshItem = menu.findItem(R.id.refresh);
        if (this.loading) {
            startRefreshIndicator();
        }
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(menuItem);
        }
        if (this.webView != null) {
            if (this.currentUrl != null) {
                // Reloading currentUrl instead of calling reload() fetches the failed page again
                // after an error has replaced it with about:blank.
                this.webView.loadUrl(this.currentUrl);
            } else {
                this.webView.reload();
            }
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the web view's own processing while the screen is in the background; onResume
        // reverses it.
        invokeWebViewMethod("onPause");
        // Paired with startSync in onResume, so cookies sync only while the screen is in the
        // foreground.
        CookieSyncManager.getInstance().stopSync();
        // Cleared last, after the view is paused, so errors reported from now on show no dialog.
        this.resumed = false;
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
        this.resumed = true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        // Reloads the content ad into the same slot that onCreate fills.
        AdLoader.load(this, findViewById(R.id.contentAdLayout), AdLayout.AdPosition.CONTENT);
    }
}
