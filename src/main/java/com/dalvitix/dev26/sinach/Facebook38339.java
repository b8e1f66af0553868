/*
 * Shows web content in a WebView; the first page comes from a navigation extra naming a bundled
 * asset page, else from saved instance state, else from a string resource. A chrome client answers
 * geolocation prompts by checking runtime location permissions, parking the callback and origin in
 * fields until a dialog or onRequestPermissionsResult gives the answer. A web client tracks the
 * current and last URL, routes special schemes to external intents, can send other links to an
 * external browser, and shows a retry dialog when the main page fails. The page-loading flag
 * drives the refresh menu item's progress view, and lifecycle callbacks pause and resume the
 * WebView and cookie sync.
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

//
// Activity with Web View controls.
//
public class Facebook38339 extends AndromoActivity {
    //
    // Helper for the app menu.
    private final static AndromoActivity.AppMenuHelper appMenuHelper = new AndromoActivity.AppMenuHelper();

    int spareIndex = -1;

    private int spareCode = -1;

    // Handles Web View functions.
    WebView webView;
    // Used to store reference to the refresh menu item.
    MenuItem refreshItem;
    // Indicates if URL should open in external browser.
    private boolean openExternally = false;
    // Indicates if page loading is currently in progress.
    private boolean pageLoading = false;
    // Holds URL of the current page.
    private String currentUrl;
    // Indicates if geolocation support has been enabled.
    private boolean geolocationEnabled = false;
    // TRUE if the Activity is resumed.
    private boolean resumed;
    // Indicates if zoom support has been enabled.
    private boolean zoomEnabled = true;
    // Reference to the web view's current callback.
    private GeolocationPermissions.Callback geoCallback = null;
    // Reference to the web view's current origin;
    private String geoOrigin = null;
    /**
     * Both location permissions are requested together under request code 1, which
     * onRequestPermissionsResult matches; a geolocation prompt is allowed only if every one of
     * them is granted.
     */
    private final static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    @Override
    protected final boolean hasAppMenu() {
        // The answer comes from the shared static helper, given this activity and the literal
        // "none".
        return appMenuHelper.hasMenu(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Facebook38339_activity_title);
    }

    @Override
    protected final String getActivityTypeName() {
        return "Website";
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setActivityTitle(R.string.Facebook38339_activity_title);

        // The sync manager must be created before onResume, onPause and onPageFinished call
        // CookieSyncManager.getInstance(), which throws if createInstance has not run.
        CookieSyncManager.createInstance(this);

        webView = findViewById(R.id.webView1);
        
        webView.setWebChromeClient(new ChromeClient());
        // Geolocation is turned on in the WebView only when geolocationEnabled is set; the same
        // flag makes ChromeClient deny every prompt when it is false.
        if (geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new WebClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content mode and per-WebView third-party cookie control exist only from Lollipop,
        // so both are gated on the SDK level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
	        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // zoomEnabled drives built-in zoom, zoom support, overview mode and wide viewport
        // together, while the on-screen zoom buttons stay hidden so only pinch zoom is offered.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);

        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Set download listener
        webView.setDownloadListener(new DownloadListener() {
            // Each download is handed to any app that can view the URL with its MIME type; if no
            // such app exists, the URL is opened through IntentUtils instead.
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                }
                catch (ActivityNotFoundException e) {
	    		    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });

        // pageName starts empty so a null intent skips the asset branch; getStringExtra can still
        // return null, which the condition below checks before equals.
        String pageName = "";
        final Intent intent = getIntent();
        if (intent != null)
            pageName = intent.getStringExtra("com.dalvitix.dev26.sinach.NAVIGATION_PAGE");

        // If page name is specified, attempt to open that page
        if ((pageName != null) && !pageName.equals("")
                && isAssetPageUrl("file:///android_asset/" + "Facebook38339" + pageName)) {
            // Build and load page
            final String url = "file:///android_asset/" + "Facebook38339" + pageName;
            // The page name is appended straight after the activity's asset folder name, e.g. an
            // extra of "/about.html" loads that folder's about.html; isAssetPageUrl has already
            // rejected names with "..", "." or backslash segments.
            webView.loadUrl(url);
        }
        else if (savedInstanceState != null) {
            // Restore view
            webView.restoreState(savedInstanceState);
        }
        else {
            // Load initial content of WebView
            final String url = getString(R.string.Facebook38339_webview_content);
            // With no page name and no saved state, the starting URL comes from a string resource.
            webView.loadUrl(url);
        }

        // Ads are loaded into the content ad layout only after the view and WebView are set up;
        // refreshAds repeats the same call.
        AdLoader.load(this, findViewById(R.id.contentAdLayout), AdLayout.AdPosition.BOTTOM);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The WebView's state and history go into the bundle after the base state; onCreate
        // restores them when no page name is given.
        webView.saveState(outState);
    }

    /**
     * Parses the URL and scans each decoded path segment, failing on the first one equal to ".."
     * or "." or containing a backslash. For example ".../android_asset/X/../y" has a ".." segment
     * and returns false, while a URL with no path segments returns true.
     */
    private static boolean isAssetPageUrl(String url) {
        for (String segment : Uri.parse(url).getPathSegments()) {
            if (segment.equals("..") || segment.equals(".") || segment.contains("\\"))
                return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with both a pending callback and origin is handled here; any other
        // code, or a result arriving after the fields were cleared, goes to the base class.
        if (requestCode == 1 && (geoCallback != null) && (geoOrigin != null)) {
            boolean allow = false;
            // An empty result array, as delivered when the request is interrupted, counts as a
            // denial; otherwise every entry must be PERMISSION_GRANTED.
            if (grantResults.length > 0) {
                allow = true;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allow = false;
                        break;
                    }
                }
            }

            // The final false tells the WebView not to retain the decision, so the origin is asked
            // again next time; clearing the fields afterwards stops a later result from answering
            // the same callback twice.
            geoCallback.invoke(geoOrigin, allow, false);
            geoCallback = null;
            geoOrigin = null;
        }
        else {
            // Handle unknown request code
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /** Loading animation code **/
    protected final void startRefreshAnimation() {
        // refreshItem stays null until onCreateOptionsMenu runs, so a load that starts earlier
        // shows no progress here; onCreateOptionsMenu catches up using pageLoading.
        if (refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through WebView history first; only when there is no earlier page does the
        // activity handle the key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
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
    
    private final class ChromeClient extends WebChromeClient {
        /**
         * Grants twice the estimated size each time a database quota is exceeded, e.g. an estimate
         * of 5 MB raises the quota to 10 MB.
         */
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Simple database quota strategy
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // With geolocation disabled every origin is refused at once, and the refusal is not
            // retained.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            // Both permissions must already be held to allow at once; holding only one falls
            // through to a new request.
            if ((ContextCompat.checkSelfPermission(Facebook38339.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                &&
                (ContextCompat.checkSelfPermission(Facebook38339.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                callback.invoke(origin, true, false);
                return;
            }

            // Show rationale and request permission.
            geoCallback = callback;
            // Callback and origin are kept in fields so the dialog listeners or
            // onRequestPermissionsResult can answer after the asynchronous prompt; a newer prompt
            // overwrites an older pending one.
            geoOrigin = origin;
            // A rationale dialog appears if the system says either permission needs an
            // explanation; otherwise the system request goes out directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Facebook38339.this, Manifest.permission.ACCESS_FINE_LOCATION)
                    ||
                ActivityCompat.shouldShowRequestPermissionRationale(Facebook38339.this, Manifest.permission.ACCESS_COARSE_LOCATION))
            {
                String message = getString(R.string.location_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // OK hands over to the system permission request, whose result
                                // comes back through onRequestPermissionsResult with code 1.
                                ActivityCompat.requestPermissions(Facebook38339.this,
                                        locationPermissions, 1);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // Cancel denies the origin, as does dismissing the dialog through
                                // the cancel listener below.
                                geoCallback.invoke(geoOrigin, false, false);
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        geoCallback.invoke(geoOrigin, false, false);
                    }
                };
                new AlertDialog.Builder(Facebook38339.this).
                        setMessage(message).
                        setPositiveButton(android.R.string.ok, listener).
                        setNegativeButton(android.R.string.cancel, listener).
                        setOnCancelListener(cancelListener).create().show();
            }
            else {
                ActivityCompat.requestPermissions(Facebook38339.this, locationPermissions, 1); // return via onRequestPermissionsResult()
            }
        }
    }
    
    private final class WebClient extends WebViewClient {
        /**
         * Last URL this client let through, launched or redirected; it starts empty and is
         * replayed when the WebView is sent to about:blank.
         */
        String lastUrl = "";

        private void showLoadErrorDialog(final WebView view, String failingUrl) {
            // Only a failure of the main page held in currentUrl is reported; errors for other
            // URLs are ignored. The failed page is replaced with about:blank, and onPageFinished
            // then clears history so Back does not return to it.
            if ((currentUrl != null) && currentUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");
                // The dialog is built only while the activity is resumed and not finishing, so
                // none is attached to a paused or closing activity.
                if (resumed && !isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Facebook38339.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // Retry loads currentUrl, which onPageStarted never overwrites with
                            // about:blank, so it still names the failed page.
                            if (currentUrl != null)
                                view.loadUrl(currentUrl);
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is excluded so the error placeholder never replaces the real page URL
            // used by retry and refresh.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }

            // Notify page is starting to load
            pageLoading = true;
            startRefreshAnimation();
        }
        
        @Override
        public void onPageFinished(WebView view, String url) {
            // Notify page has finished loading
            pageLoading = false;
            if (refreshItem != null) {
                MenuItemCompat.setActionView(refreshItem, null);
            }
            
            // Cookies are synced to storage after each finished page.
            CookieSyncManager.getInstance().sync();
            // Clearing history on about:blank removes the failed page and earlier entries, so Back
            // leaves the activity instead of returning to the placeholder.
            if (url.equals("about:blank"))
                view.clearHistory();
        }

        @Override
        public void onLoadResource(WebView view, String url) {}

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showLoadErrorDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // The request-based error callback passes its request URL to the same main-page check
            // as the older callback.
            showLoadErrorDialog(view, request.getUrl().toString());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Null or empty URLs are consumed without loading and recorded as lastUrl.
            if ((url == null) || url.equals("")) {
                // Do not attempt relaunch for empty urls
                lastUrl = url;
                return true;
            }

            final Uri uri = Uri.parse(url);
            return handleUrlLoad(view, uri);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The request-based overload goes straight to handleUrlLoad; the empty-URL check
            // applies only to the string overload.
            return handleUrlLoad(view, request.getUrl());
        }

        /**
         * Records the URI as lastUrl before launching, so an about:blank navigation can relaunch
         * it. Any exception while starting the activity shows the given message unless it is 0,
         * and the return value tells whether an activity started.
         */
        private boolean launchIntentForUri(String action, Uri uri, int errorMessageRes) {
            lastUrl = uri.toString();
            try {
                final Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            }
            catch (Exception e) {
                if (errorMessageRes != 0) {
                    Context context = getApplicationContext();
                    Toast.makeText(context, errorMessageRes, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Like launchIntentForUri, but the intent comes from IntentUtils.createIntent and
         * failure always shows the same toast.
         */
        private boolean launchSchemeIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                final Intent intent = IntentUtils.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            }
            catch (Exception e) {
                Context context = getApplicationContext();
                Toast.makeText(context, R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        private boolean handleUrlLoad(WebView view, Uri uri) {
            final String scheme = uri.getScheme();
            final String url = uri.toString();

            // Checks run in a fixed order: app links, tel, sms/smsto, mailto, geo, market,
            // vnd.youtube; each of these is consumed by returning true even when launching fails.
            if (UrlUtils.isAppLink(uri)) {
                if (!IntentUtils.openAppLink(Facebook38339.this, uri)) {
                    Context context = getApplicationContext();
                    //noinspection deprecation
                    Toast.makeText(context, getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();
                return true;
            }
            else if ("tel".equals(scheme)) {
                // Telephone links are converted to a dial URI and open the dialer rather than
                // placing a call.
                Uri modifiedUri = UriBuilder.build(UrlUtils.toDialUri(uri), 5432);
                launchIntentForUri(Intent.ACTION_DIAL, modifiedUri, R.string.dialer_not_available);
                return true; // No further processing needed
            }
            else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // sms and smsto go to a messaging intent only when links stay in the app; with
                // openExternally set they fall through to the external-browser branch.
                launchSchemeIntent(UriBuilder.build(uri, 5432), scheme);
                return true; // No further processing needed
            }
            else if ("mailto".equals(scheme)) {
                launchIntentForUri(Intent.ACTION_VIEW, UriBuilder.build(uri, 5418), R.string.no_email_clients_configured);
                return true; // No further processing needed
            }
            else if ("geo".equals(scheme)) {
                launchIntentForUri(Intent.ACTION_VIEW, UriBuilder.build(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true; // No further processing needed
            }
            else if ("market".equals(scheme)) {
                launchIntentForUri(Intent.ACTION_VIEW, UriBuilder.build(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true; // No further processing needed
            }
            else if ("vnd.youtube".equals(scheme)) {
                launchIntentForUri(Intent.ACTION_VIEW, UriBuilder.build(uri, 5383), R.string.no_app_found_to_open_url);
                return true; // No further processing needed
            }


            // In external mode, URLs that UrlUtils says belong in the WebView stay inside by
            // returning false; everything else is normalized and opened through IntentUtils.
            if (openExternally) {
                // Open link in external browser
                Uri redirectUri = null;
                String redirectUrl = null;
                try {
                    if (UrlUtils.shouldLoadInWebView(uri)) {
                        lastUrl = url;
                        return false;
                    }

                    redirectUri = UriBuilder.normalize(uri);
                    redirectUrl = redirectUri.toString();
                    try {
                        IntentUtils.openUrl(view.getContext(), redirectUrl);
                    }
                    catch (android.content.ActivityNotFoundException e) {
                        Context context = getApplicationContext();
		    		    // A missing browser only produces a toast; the link still counts as
		    		    // handled.
		    		    Toast.makeText(context, R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
		    	    }

                    lastUrl = redirectUrl;
                    return true;
                }
                catch (Exception e) {
                    // Fall through to handle below
                }

                // Failed to open link
                if (UrlUtils.shouldLoadInWebView(uri)) {
                    // Reached only when something above threw; the toast names the original URL
                    // for in-WebView links, the normalized URL if normalization succeeded, and
                    // otherwise the original.
                    Context context = getApplicationContext();
                    Toast.makeText(context, getString(R.string.failed_to_open_url, UrlUtils.formatForDisplay(UrlUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                }
                else if (redirectUri != null) {
                    Context context = getApplicationContext();
                    Toast.makeText(context, getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(redirectUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = redirectUrl;
                }
                else {
                    Context context = getApplicationContext();
                    Toast.makeText(context, getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                }

                return true;
            }
            else if ("file:///android_asset/webkit/".equals(url)) {
                // This asset URL is left to the WebView without updating lastUrl.
                return false;
            }
            else if ("about:blank".equalsIgnoreCase(url)) {
                // Block and retry the last url
                boolean relaunchScheme = false;
                // An about:blank navigation is never loaded; the last URL is replayed instead. For
                // example, after a tel link lastUrl holds the tel URI, so it goes through
                // handleUrlLoad again, while an ordinary https page is reloaded in the WebView.
                Uri lastUri = Uri.parse(lastUrl);
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    relaunchScheme = ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) ||
                            "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) ||
                            "smsto".equals(lastScheme));
                }

                if (relaunchScheme)
                    handleUrlLoad(view, lastUri);
                else
                    view.loadUrl(lastUrl);

                return true;
            }
            else {
                // Let WebView handle it, but save url
                lastUrl = url;
                // Ordinary pages load in the WebView and become the URL to replay.
                return false;
            }
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu items as needed.
        final MenuInflater menuInflater = getMenuInflater();
        // After inflation the refresh item is looked up, and the progress view is restored if a
        // load began before the menu existed.
        menuInflater.inflate(R.menu.webview_options_menu, menu);  

        // Get reference to the refresh menu item.
        refreshItem = menu.findItem(R.id.refresh);
        
        // Show progress indicator if loading is in progress.
        if (pageLoading)
            startRefreshAnimation();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle menu items.
        int itemID = item.getItemId();
        if (itemID == R.id.refresh) {
            // Reload the web view, or load current URL if it has changed.
            if (webView != null) {
                // Loading currentUrl rather than calling reload() retries the real page even while
                // the WebView shows the about:blank placeholder; reload is used only before any
                // page has started.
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

        // WebView's onPause and onResume are called by reflection, and a missing method or a
        // failed call is ignored.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        // Clearing resumed stops showLoadErrorDialog from opening dialogs while the activity is in
        // the background.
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

        // The ad is reloaded into the same layout and position that onCreate uses.
        AdLoader.load(this, findViewById(R.id.contentAdLayout), AdLayout.AdPosition.BOTTOM);
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it on the current view; it
     * does nothing if the view is null, and lookup, access and invocation errors are swallowed.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                final Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
                // Not available
            } catch (IllegalAccessException e) {
                // Not available
            } catch (InvocationTargetException e) {
                // Not available
            }
        }
    }

}
