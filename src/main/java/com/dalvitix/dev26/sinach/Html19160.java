/*
 * Hosts a WebView that shows either a bundled asset page named by a navigation extra, a restored
 * session, or a configured start URL, and routes the links it follows. onCreate configures the
 * WebView and attaches HtmlChromeClient, which answers storage-quota and geolocation prompts, and
 * WebPageClient, which tracks the current page, drives the refresh spinner, shows a retry dialog
 * on load errors and decides which URLs leave the WebView as intents. The clients share the
 * activity's fields currentUrl, loading, resumed, refreshItem and the pending geolocation pair. A
 * geolocation prompt that needs a runtime permission is parked in the pending fields until
 * onRequestPermissionsResult answers it with request code 1. onResume and onPause forward to the
 * WebView by reflection, toggle cookie sync and set the resumed flag that gates the error dialog.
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
import java.lang.reflect.Method;

public class Html19160 extends AndromoActivity {
    /**
     * Both location permissions are requested together under request code 1, the code
     * onRequestPermissionsResult checks for.
     */
    private static String[] locationPermissions = new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Stays null until onCreateOptionsMenu runs, so every use checks for null first.
     */
    MenuItem refreshItem;
    WebView webView;
    /**
     * Last non-blank URL whose load started; refresh and Retry reload it, and showConnectionError
     * compares failing URLs against it.
     */
    private String currentUrl;
    int initialCode = -1;
    private int defaultCode = -1;
    /**
     * When true, handleUrl hands ordinary links to an external app, and sms links fall through to
     * that same external branch.
     */
    private boolean externalUrlMode = false;
    /**
     * True from onPageStarted until onPageFinished; lets a menu created mid-load start the spinner
     * at once.
     */
    private boolean loading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * A geolocation prompt awaiting the user's answer, kept because the answer arrives later
     * through a dialog or the permission result.
     */
    private GeolocationPermissions.Callback pendingGeoCallback=null;
    private String pendingGeoOrigin=null;

    /**
     * True between onResume and onPause; the connection-error dialog is only shown while this is
     * true.
     */
    private boolean resumed;
    private static AndromoActivity.AppMenuHelper helper = new AndromoActivity.AppMenuHelper();

    @Override
    protected final boolean hasAppMenu() {
        return helper.hasMenu(this, "none");
    }

    @Override
    public final String[] getActivityClasses() { return getResources().getStringArray(R.array.activity_000_classes); }

    /** Returns the activity title **/
    @Override
    protected final String getActivityTitle() { return getString(R.string.Html19160_activity_title); }

    /** Sets activity content layout **/
    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    private class HtmlChromeClient extends WebChromeClient {
        /**
         * Grants double the page's estimate, for example an estimated 1 MB database gets a 2 MB
         * quota.
         */
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // supply new quota of twice the estimated size
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) {
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }
            if (ContextCompat.checkSelfPermission(Html19160.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(Html19160.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Location is already allowed
                callback.invoke(origin, true, false);
            } else {
                // Stored so the dialog listeners and onRequestPermissionsResult can answer the
                // same callback later.
                pendingGeoCallback = callback;
                pendingGeoOrigin = origin;

                // A rationale dialog is shown first when the system reports the user has already
                // declined one of the permissions.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Html19160.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        || ActivityCompat.shouldShowRequestPermissionRationale(Html19160.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    final String message = getString(R.string.location_permission_request);

                    final DialogInterface.OnClickListener confirmationListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK starts the system request, whose result reaches
                            // onRequestPermissionsResult; Cancel denies the page directly.
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Html19160.this, locationPermissions, 1);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false); // denied
                                    break;
                            }
                        }
                    };
                    // Dismissing the dialog by back or outside tap is treated as a denial, so the
                    // page is still answered.
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingGeoCallback.invoke(pendingGeoOrigin, false, false); // denied
                        }
                    };

                    new AlertDialog.Builder(Html19160.this).setMessage(message).setPositiveButton(android.R.string.ok, confirmationListener).setNegativeButton(android.R.string.cancel, confirmationListener).setOnCancelListener(cancelListener).create().show();

                } else {
                    // No rationale is needed, so the system request is made straight away.
                    ActivityCompat.requestPermissions(Html19160.this, locationPermissions, 1);
                }
            }
        }
    }

    /** Web client */
    private final class WebPageClient extends WebViewClient {
        /**
         * Most recent URL routed by handleUrl; when the WebView later lands on about:blank,
         * handleUrl uses it to repeat that link.
         */
        String lastUrl = "";

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The blank page loaded after an error must not replace currentUrl, or Retry and
            // refresh would reload the blank page.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            loading = true;
            startRefreshAnimation();
        }

        @Override
        public final void onPageFinished(final WebView view, String url) {
            loading = false;
            // Removing the action view ends the progress animation set by startRefreshAnimation.
            if (refreshItem != null) { MenuItemCompat.setActionView(refreshItem, null); }
            CookieSyncManager.getInstance().sync();

            // About:blank is only reached here after an error or a redirect to it; clearing the
            // whole back list stops the back key from stepping onto it.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        /**
         * Reacts only when the failing URL is the page itself; a failed sub-resource such as an
         * image at another URL leaves currentUrl unmatched and is ignored.
         */
        private void showConnectionError(final WebView view, String url) {
            if (currentUrl != null && currentUrl.equals(url)) {
                view.loadUrl("about:blank");
                // While paused or finishing, the page is still blanked but no dialog is shown.
                if (resumed && !isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Html19160.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Retry reloads currentUrl, which still holds the failed page because
                            // onPageStarted skips about:blank.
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

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showConnectionError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            showConnectionError(view, request.getUrl().toString());
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * A null or empty URL is consumed so the WebView loads nothing.
         */
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }

            // True means the URL was handled here; false lets the WebView load it itself.
            return handleUrl(view, Uri.parse(url));
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        /**
         * Returns true when an activity was started; on any exception it shows the given message,
         * or nothing when the resource id is 0.
         */
        private boolean launchIntent(String action, Uri uri, int errorMessageRes) {
            String url = uri.toString();
            lastUrl = url;
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;

            } catch (Exception ex) {
                if (errorMessageRes != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageRes, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Unlike launchIntent, the intent is built by IntentUtils from the URI and its scheme, and
         * a failure always shows the same message.
         */
        private boolean startIntentForUri(Uri uri, String scheme) {
            String url = uri.toString();
            lastUrl = url;
            try {
                Intent intent = IntentUtils.createIntent(uri, scheme);
                startActivity(intent);
                return true;

            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Checks run in a fixed order: app links, then the tel, sms, mailto, geo, market and
         * YouTube schemes, then externalUrlMode, then loading in the WebView. Because tel precedes
         * the externalUrlMode test it is always dialled, while sms is only handled here when
         * externalUrlMode is off. Every scheme branch returns true even when its launch failed, so
         * the WebView never tries to load those URIs.
         */
        private boolean handleUrl(final WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            // Always launch internal Andromo URIs
            if (UrlUtils.isAppLink(uri)) {
                // A failed app link only shows a message; it is still consumed.
                if (!IntentUtils.openAppLink(Html19160.this, uri)) {
                    Toast.makeText(Html19160.this.getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call.
                launchIntent(Intent.ACTION_DIAL, UriBuilder.build(UrlUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;

            } else if (!externalUrlMode && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                startIntentForUri(UriBuilder.build(uri, 5432), scheme);
                return true;
            }  else if ("mailto".equals(scheme)) {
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

            } else if (externalUrlMode) {
                // Tries to open the normalized URL externally, falling back to an error message
                // that names whichever form of the URL was obtained.
                String originalUrl = url;
                String nativeUrl = null;
                boolean failed = false;
                Uri nativeUri = null;

                try {
                    // URLs that qualify for the WebView are returned as unhandled so the WebView
                    // loads them.
                    if (UrlUtils.shouldLoadInWebView(uri)) {
                        // Local pages stay in the WebView
                        lastUrl = originalUrl;
                        return false;
                    }
                    // A failure in the check or in normalizing sets failed, skipping the open
                    // attempt and going straight to the messages below.
                    nativeUri = UriBuilder.normalize(uri);
                    nativeUrl = nativeUri.toString();
                } catch (Exception ignored) {
                    failed = true;
                }

                if (!failed) {
                    try {
                        try {
                            // A missing browser is reported here and the link still counts as
                            // handled; any other exception from openUrl falls through to the
                            // messages below.
                            IntentUtils.openUrl(view.getContext(), nativeUrl); // Revert to default external browser
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = nativeUrl;
                        return true;
                    } catch (Exception ignored) {
                    }
                }

                // Picks the URL shown in the failure message: for example, if normalizing
                // succeeded but opening threw, nativeUri is set and the normalized URL is shown;
                // if normalizing threw, the original URI is shown.
                if (UrlUtils.shouldLoadInWebView(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.formatForDisplay(UrlUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                    lastUrl = originalUrl;
                } else if (nativeUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(nativeUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = nativeUrl;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                    lastUrl = originalUrl;
                }
                return true;
            } else {
                // This exact asset directory URL is loaded in the WebView without being recorded
                // in lastUrl.
                if ("file:///android_asset/webkit/".equals(url)) {
                    return false;
                } else if ("about:blank".equalsIgnoreCase(url)) {
                    // Back to a blank page: repeat the previous link or reload the previous page
                    Uri lastUri = Uri.parse(lastUrl);
                    // Recomputes whether lastUrl used the app-link scheme or one of the schemes
                    // handled outside the WebView above.
                    boolean lastUriWasExternal = false;
                    if (lastUri != null) {
                        String lastUriScheme = lastUri.getScheme();
                        lastUriWasExternal = "andromo".equals(lastUriScheme) ||
                                ("tel".equals(lastUriScheme) || "mailto".equals(lastUriScheme) ||
                                        "geo".equals(lastUriScheme) || "market".equals(lastUriScheme) || "vnd.youtube".equals(lastUriScheme) ||
                                        ("sms".equals(lastUriScheme) || "smsto".equals(lastUriScheme)));
                    }
                    // For example, a lastUrl of mailto:x opens the mail app again through
                    // handleUrl, while an https lastUrl is reloaded in the WebView.
                    if (lastUriWasExternal) {
                        handleUrl(view, lastUri);
                    } else {
                        view.loadUrl(lastUrl);
                    }
                    return true;
                } else {
                    // Ordinary links are recorded and left to the WebView.
                    lastUrl = url;
                    return false;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Html19160_activity_title);

        // Created before any page loads, since onPageFinished, onPause and onResume all call
        // CookieSyncManager.getInstance.
        CookieSyncManager.createInstance(this);

        webView = findViewById(R.id.webView1);
        webView.setWebChromeClient(new HtmlChromeClient());
        // Without this setting the WebView does not request location; HtmlChromeClient also denies
        // prompts while the flag is off.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new WebPageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookies are only set on API 21 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // zoomEnabled drives pinch zoom, zoom support, overview mode and wide viewport together;
        // the on-screen zoom buttons stay hidden either way.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are offered to an app that handles the URL and MIME type; if none exists, the
        // URL is handed to openUrl instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    IntentUtils.openUrl(webView.getContext(), url); // Open in a new browser window
                }
            }
        });

        String pageName = "";
        Intent intent = getIntent();
        if (intent != null) {
            // getStringExtra returns null when the extra is absent, which the check below also
            // covers.
            pageName = intent.getStringExtra("com.dalvitix.dev26.sinach.NAVIGATION_PAGE");
        }
        if (pageName != null && !pageName.equals("")) {
            // Load local archive page
            pageName = "file:///android_asset/Html19160" + pageName;
            webView.loadUrl(pageName);
        } else {
            if (savedInstanceState != null) {
                // Restores the history saved by onSaveInstanceState, so a recreated activity keeps
                // its pages.
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Html19160_webview_content));
            }
        }

        AdLoader.load(this, findViewById(R.id.contentAdLayout), AdLayout.AdPosition.CONTENT);
    }

    /** Saves WebView content **/
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView's history and position for restoreState in onCreate.
        webView.saveState(outState);
    }

    /**
     * Delivers the result of the location permission request to the pending geolocation prompt.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Results for other request codes, or with no prompt waiting, go to the superclass.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            boolean granted = true;
            // Every result must be granted: fine granted with coarse denied gives false, and an
            // empty array from an interrupted request also counts as denied.
            if (grantResults.length > 0) {
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            } else {
                granted = false;
            }
            pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
            // Cleared so a later result cannot answer a prompt that was already resolved.
            pendingGeoCallback = null;
            pendingGeoOrigin = null;

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    // Refresh button support
    protected final void startRefreshAnimation() {
        // Replaces the refresh item with a progress layout until onPageFinished removes it.
        if (refreshItem != null) { MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress); }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView's history; only with no page to return to does the activity
        // handle it.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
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
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);

        // The menu can be created after a load has already started, so the spinner is restarted
        // from the loading flag.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            if (webView != null) {
                // Loads currentUrl rather than reload() because after an error the WebView shows
                // about:blank, which reload() would only reload.
                if (currentUrl != null) {
                    webView.loadUrl(currentUrl);
                } else {
                    webView.reload();
                }
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Calls WebView.onPause by name; a missing method or a failure inside it is silently
        // ignored.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        // From here until onResume, connection errors blank the page without showing a dialog.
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
        // Allows connection-error dialogs again now that the activity is in the foreground.
        resumed = true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        // Loads the content ad again after the superclass refresh, as onCreate does.
        AdLoader.load(this, findViewById(R.id.contentAdLayout), AdLayout.AdPosition.CONTENT);
    }

    /** Invokes WebView method using reflection **/
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                // getMethod finds only a public method with no parameters under that name.
                Method m = WebView.class.getMethod(methodName);
                m.invoke(webView);
            } catch (NoSuchMethodException ignored) {
            } catch (IllegalAccessException ignored) {
            } catch (InvocationTargetException ignored) {
            }
        }
    }

    @Override
    protected final String getActivityTypeName() { return "HTML Archive"; }
}
