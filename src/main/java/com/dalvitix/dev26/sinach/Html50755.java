/*
 * Shows bundled HTML pages or a configured start URL in a WebView, with back-key history
 * navigation, a refresh menu item that shows a spinner while loading, and a retry dialog when the
 * main page fails to load. onCreate configures the WebView and picks the first page.
 * PageWebViewClient records currentUrl and pageLoading, which the menu and refresh handler read,
 * and sends non-web links to other apps through intents. PageChromeClient answers geolocation
 * prompts by parking the WebView callback in pendingGeoCallback and pendingGeoOrigin until
 * onRequestPermissionsResult answers it under request code 1. onPause and onResume pause and
 * resume the WebView and cookie syncing.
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

public class Html50755 extends AndromoActivity {
	int sentinelValue = -1;
	private int sentinelCode = -1;
	/**
	 * When false, sms and smsto links go to launchSmsIntent. When true, that branch is skipped and
	 * every URL not matched by an earlier scheme reaches the catch-all branch of handleUrlScheme,
	 * which either leaves it to the WebView or opens it outside.
	 */
	private boolean useSystemHandler = false;
	/**
	 * Set true in onPageStarted and false in onPageFinished, so onCreateOptionsMenu can start the
	 * spinner if the menu is built while a page is still loading.
	 */
	private boolean pageLoading = false;
	/**
	 * Gates both the WebView geolocation setting in onCreate and PageChromeClient's prompt
	 * handling; while false, every geolocation prompt is denied at once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One flag drives built-in zoom, zoom support, overview mode and wide viewport together.
	 */
	private boolean zoomEnabled = true;
	/**
	 * True between onResume and onPause; the load-error dialog is only built while this is true
	 * and the activity is not finishing.
	 */
	private boolean resumed;
	WebView webView;
	MenuItem refreshMenuItem;
	/**
	 * Last URL whose load started, excluding about:blank; refresh, error matching and the Retry
	 * button all read it.
	 */
	private String currentUrl;

	private static AndromoActivity.AppMenuHelper activityHelper = new AndromoActivity.AppMenuHelper();
	/**
	 * Fine and coarse location are requested together under request code 1, which
	 * onRequestPermissionsResult checks for.
	 */
	private static String[] locationPermissions = new String[] {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
	};

	@Override
	protected final boolean hasAppMenu() {
		return activityHelper.hasMenu(this, "none");
	}

	@Override
	public final String [] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Html50755_activity_title);
	}

	@Override
	protected final String getActivityTypeName() {
		return "HTML Archive";
	}

    @Override
    protected final void setContentLayout() {
    	setContentView(R.layout.webview_main);
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Html50755_activity_title);
        
        // The sync manager must be created here, before onPause, onResume and onPageFinished call
        // getInstance on it.
        CookieSyncManager.createInstance(this);

        // Setup web view
        webView = findViewById(R.id.webView1);

        // Both clients are installed before any loadUrl below, so the first page load already
        // reaches onPageStarted and the URL routing.
        webView.setWebChromeClient(new PageChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web SQL databases go in the app's private databases folder, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookies are only set on API 21 and later, where these
        // calls exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom stays available while the on-screen zoom buttons stay hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads are handed to another app as ACTION_VIEW with the URL and MIME type; if no
        // activity matches, IntentUtils.openUrl is tried with the URL instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });

        String pageName = "";
        Intent intent = getIntent();
        if (intent != null) {
            pageName = intent.getStringExtra("com.dalvitix.dev26.sinach.NAVIGATION_PAGE");
        }
        if (pageName != null && !pageName.equals("")) {
            String url = "file:///android_asset/" + "Html50755" + pageName;
            webView.loadUrl(url);
        } else  {
            // Saved state is only restored when no navigation extra was given, so an explicit page
            // request wins over restored history.
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Html50755_webview_content));
            }
        }

        // Add content ad
        AdLoader.load(this, findViewById(R.id.contentAdLayout), AdLayout.AdPosition.CONTENT);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Stores the WebView back/forward list in the bundle so onCreate can restore it after the
        // activity is recreated.
        webView.saveState(bundle);
    }

    /**
     * Set by PageChromeClient while a location permission request is pending, and cleared once
     * onRequestPermissionsResult has answered it.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a code-1 result with a parked callback is handled here; every other result goes to
        // the superclass.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            // An empty result array, as when the request is interrupted, leaves this false and
            // denies the origin; otherwise both permissions must be granted.
            boolean allGranted = false;
            if (grantResults.length > 0) {
                allGranted = true;
                for (int r : grantResults) {
                    if (r != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                        break;
                    }
                }
            }
            // The third argument is false, so the WebView does not remember the decision and asks
            // again on the next prompt.
            pendingGeoCallback.invoke(pendingGeoOrigin, allGranted, false);
            // Both fields are cleared so a later result cannot answer the same callback twice.
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key steps through WebView history first and only leaves the activity when there
        // is nothing to go back to.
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Kept so that beginRefreshAnimation and onPageFinished can swap the icon for a spinner
        // and back.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (this.pageLoading) {
            beginRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Replaces the refresh icon with a progress layout; does nothing until onCreateOptionsMenu has
     * stored the item.
     */
    protected final void beginRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.refresh:
            if (webView != null) {
                // Loading currentUrl instead of calling reload matters after an error: the WebView
                // is then showing about:blank, so reload would only reload the blank page.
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
        // onPause and onResume are looked up on WebView by name; a missing method or a failing
        // call is ignored.
        invokeWebViewMethod("onPause");
        // Cookie syncing stops while paused and starts again in onResume.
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
        // The base ads are refreshed first, then the content ad slot is loaded again.
        super.refreshAds();

        // Add content ad
        AdLoader.load(this, findViewById(R.id.contentAdLayout), AdLayout.AdPosition.CONTENT);
    }

    // ==== HELPER CLASSES ====

    private final class PageWebViewClient extends WebViewClient {
            /**
             * Last URL that the routing handled or launched; an about:blank request replays it.
             */
            String lastUrl = "";

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so that the blank page loaded after an error does not replace
            // the URL that refresh and Retry reload.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            pageLoading = true;
            beginRefreshAnimation();
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
        	pageLoading = false;
            if (refreshMenuItem != null) {
                // Setting a null action view brings back the plain refresh icon.
                MenuItemCompat.setActionView(refreshMenuItem, null);
            }
            // Cookies are flushed to storage after each finished page.
            CookieSyncManager.getInstance().sync();
            // When the blank error page finishes, the whole back/forward list is dropped, so
            // canGoBack becomes false and the back key leaves the activity.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, final String failingUrl) {
            // Both onReceivedError overloads pass into handleLoadError: this one with failingUrl,
            // the API 24 one with the request URL.
            handleLoadError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final void onReceivedError(WebView view, WebResourceRequest request, final WebResourceError error) {
            error.getErrorCode();
            handleLoadError(view, request.getUrl().toString());
        }

        private void handleLoadError(final WebView view, final String url) {
            if (currentUrl != null && currentUrl.equals(url)) {
                // Blanks the broken page; onPageStarted keeps currentUrl unchanged for
                // about:blank, so Retry can still reload the failed URL.
                view.loadUrl("about:blank");
                if (resumed && !isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Html50755.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            if (currentUrl != null) {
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
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed here and nothing is loaded.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            Uri uri = Uri.parse(url);
            return handleUrlScheme(view, uri);
        }

        /**
         * Starts the given action on the URI and returns true. On any exception it shows the toast
         * resource, when non-zero, and returns false. Callers ignore the result and always report
         * the URL as handled.
         */
        private boolean launchIntentWithFallback(String action, Uri intentUri, int toastMessageRes) {
            lastUrl = intentUri.toString();
            try {
    	        Intent intent = new Intent(action, intentUri);
    	        startActivity(intent);
                return true;
            }
            catch (Exception ex) {
                if (toastMessageRes != 0) {
                    Toast.makeText(getApplicationContext(), toastMessageRes, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }

        /**
         * Builds the intent through IntentUtils.createIntent with the sms or smsto scheme, and
         * shows the no-app toast on any failure.
         */
        private boolean launchSmsIntent(Uri intentUri, String scheme) {
            lastUrl = intentUri.toString();
            try {
                Intent intent = IntentUtils.createIntent(intentUri, scheme);
                startActivity(intent);
                return true;
            }
            catch (Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrlScheme(view, request.getUrl());
        }

        /**
         * Checks run in a fixed order: app links, then fixed schemes, then the useSystemHandler
         * catch-all, then two special URLs, and finally the WebView. Returning true stops the
         * WebView from loading the URL; returning false lets it load.
         */
        private boolean handleUrlScheme(WebView view, final Uri uri) {
            String url = uri.toString();
            String scheme = uri.getScheme();

            // App links are opened outside the WebView and count as handled whether or not the
            // open succeeded; a failure only shows a toast.
            if (UrlUtils.isAppLink(uri)) {
                if (!IntentUtils.openAppLink(Html50755.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }
            else if ("tel".equals(scheme)) {
                // A tel link is turned into a dial URI before building, and opened with
                // ACTION_DIAL.
                launchIntentWithFallback(Intent.ACTION_DIAL, UriBuilder.build(UrlUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            else if (!useSystemHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchSmsIntent(UriBuilder.build(uri, 5432), scheme);
                return true;
            }
            else if ("mailto".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, UriBuilder.build(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            else if ("geo".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, UriBuilder.build(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if ("market".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, UriBuilder.build(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if ("vnd.youtube".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, UriBuilder.build(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            else if (useSystemHandler) {
                Uri fixedUri = null;
                String fixedUrl = null;
                try {
                    // URLs that UrlUtils says belong in the WebView are returned as unhandled so
                    // the WebView loads them.
                    if (UrlUtils.shouldLoadInWebView(uri)) {
                        lastUrl = url;
                        return false;
                    }
                    // fixedUri stays null until normalize succeeds, so the catch block can tell
                    // how far the code got before the exception.
                    fixedUri = UriBuilder.normalize(uri);
                    fixedUrl = fixedUri.toString();
                    try {
                        IntentUtils.openUrl(view.getContext(), fixedUrl);
                    }
                    catch (ActivityNotFoundException ex) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = fixedUrl;
                }
                catch (Exception ex) {
                    if (UrlUtils.shouldLoadInWebView(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.formatForDisplay(UrlUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    }
                    else if (fixedUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(fixedUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = fixedUrl;
                    }
                    else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    }
                }
                return true;
            }
            else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            }
            else if ("about:blank".equalsIgnoreCase(url)) {
                final Uri lastUri = Uri.parse(lastUrl);
                boolean relaunchScheme = false;
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    if ("andromo".equals(lastScheme) ||
                        "tel".equals(lastScheme) ||
                        "mailto".equals(lastScheme) ||
                        "geo".equals(lastScheme) ||
                        "market".equals(lastScheme) ||
                        "vnd.youtube".equals(lastScheme) ||
                        "sms".equals(lastScheme) ||
                        "smsto".equals(lastScheme)) {
                        relaunchScheme = true;
                    }
                }
                if (relaunchScheme) {
                    handleUrlScheme(view, lastUri);
                }
                else {
                    view.loadUrl(lastUrl);
                }
                return true;
            }
            else {
                // webview will handle the url
                lastUrl = url;
                return false;
            }
        }
    }

    private final class PageChromeClient extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
                long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Each time the quota is exceeded it becomes twice the estimated size; for example, an
            // estimate of 5 MB raises the quota to 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // Denied without being remembered, so the WebView may prompt again, and this denies
            // again.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            // When both location permissions are already granted, the origin is allowed with no
            // dialog and nothing is parked.
            if (ContextCompat.checkSelfPermission(Html50755.this, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(Html50755.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
                return;
            }

            // Parked so the answer can come later from onRequestPermissionsResult or from the
            // rationale dialog's buttons.
            pendingGeoCallback = callback;
            pendingGeoOrigin = origin;

            // When the system asks for a rationale, a dialog is shown first: OK goes on to the
            // permission request, while Cancel or dismissing the dialog denies the origin right
            // away.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Html50755.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                 ActivityCompat.shouldShowRequestPermissionRationale(Html50755.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                String explanation = getString(R.string.location_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Html50755.this,
                                                              locationPermissions,
                                                              1);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            break;
                        }
                    }
                };
                new AlertDialog.Builder(Html50755.this)
                    .setMessage(explanation)
                    .setPositiveButton(android.R.string.ok, listener)
                    .setNegativeButton(android.R.string.cancel, listener)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }})
                    .create().show();
            }
            else {
                // With no rationale needed, permission is requested directly, and the result comes
                // back in onRequestPermissionsResult under code 1.
                ActivityCompat.requestPermissions(Html50755.this,
                                                  locationPermissions,
                                                  1);
            }
        }
    }

    // ==== PRIVATE HELPER METHODS ====

    // Calls a WebView lifecycle method by name, ignoring failures
    private void invokeWebViewMethod(String name) {
    	if (webView != null) {
    		try {
    			// getMethod only finds public methods that take no arguments, which matches the
    			// parameterless onPause and onResume called from the lifecycle methods.
    			Method method = WebView.class.getMethod(name);
    			method.invoke(webView);
    		} catch (NoSuchMethodException e) {
    		} catch (IllegalAccessException e) {
    		} catch (InvocationTargetException e) {
    		}
    	}
    }
}
