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

public class Html19682 extends AndromoActivity
  {
    WebView webView;
    
    private String currentUrl;
    
    /** Animated icon state. */
    MenuItem refreshMenuItem;
    private boolean resumed;
    
    @Override
    protected final boolean hasAppMenu()
      {
        return helper.hasMenu(this, "none");
      }
    
    @Override
    public final String[] getActivityClasses()
      {
        return getResources().getStringArray(R.array.activity_000_classes);
      }
    
    @Override
    protected final String getActivityTitle()
      {
        return getString(R.string.Html19682_activity_title);
      }
    
    @Override
    protected final void setContentLayout()
      {
        setContentView(R.layout.webview_main);
      }
    
    /**
     * Called when the activity is first created.
     *
     * @param savedInstanceState If the activity is being re-initialized after previously being shut down then
     *                           this Bundle contains the data it most recently supplied in onSaveInstanceState(Bundle).
     *                           Note: Otherwise it is null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
      {
        super.onCreate(savedInstanceState);
        
        setActivityTitle(R.string.Html19682_activity_title);
        
        // Ensure that cookies persist
        CookieSyncManager.createInstance(this);
        
        this.webView = findViewById(R.id.webView1);
        
        // Installed even when geolocation is off, because it also grows the database quota.
        this.webView.setWebChromeClient(new GeoWebChromeClient());    // Handles geolocation prompts and database quota
        if (geolocationEnabled)
            this.webView.getSettings().setGeolocationEnabled(true);
        
        this.webView.setWebViewClient(new HtmlWebViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        
        // HTML5 API flags
        this.webView.getSettings().setDatabaseEnabled(true);
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        
        // Handle HTTPS pages linking to mixed content
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
          {
            // Mixed content mode and third-party cookie settings exist only from Lollipop (API
            // 21).
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
          }
        
        // Enable plugins
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        
        // Add zooming controls, if enabled
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        // On-screen zoom buttons stay hidden, and pinch zoom still works when zoomEnabled is true.
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        
        this.webView.setDownloadListener(new DownloadListener()
          {
            @Override
            public final void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimeType, final long contentLength)
              {
                // The download is handed to another app by URL and MIME type. If none accepts it,
                // the URL is opened instead.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimeType);
                try
                  {
                    startActivity(i);
                  }
                catch (ActivityNotFoundException anfe)
                  {
                    // No app can open the download, so fall back to opening the URL
                    IntentUtils.openUrl(Html19682.this.webView.getContext(), url);
                  }
              }
          });
        
        Intent intent = getIntent();
        // A missing extra gives null from getStringExtra. Both null and "" mean no specific page.
        String pageName = "";
        if (intent != null)
            pageName = intent.getStringExtra("com.dalvitix.dev26.sinach.NAVIGATION_PAGE");
        
        String startingUrl;
        if (pageName != null && !pageName.equals(""))
          {
            // We were navigated to a specific page or offline page, so use that
            startingUrl = "file:///android_asset/" + "Html19682" + pageName;
            this.webView.loadUrl(startingUrl);
          }
        else if (savedInstanceState != null)
          {
            // We received a bundle, so load the last page the user was on
            this.webView.restoreState(savedInstanceState);
          }
        else
          {
            // Default to loading the URL from the main string
            this.webView.loadUrl(getString(R.string.Html19682_webview_content));
          }
        
        // Attach an ad layout to the activity, if configured.
        final LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout, AdLayout.AdPosition.CONTENT);
      }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
      {
        super.onSaveInstanceState(outState);
        // The WebView history written here is what restoreState reads back in onCreate.
        this.webView.saveState(outState);
      }
    
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
      {
        final int LOCATION_REQUEST = 1;
        // Request code 1 matches the requests made with locationPermissions in GeoWebChromeClient.
        // Only a result that arrives while a geolocation prompt is pending is handled here; every
        // other result goes to super.
        if (requestCode == LOCATION_REQUEST && pendingGeoCallback != null && pendingGeoOrigin != null)
          {
            boolean permissionGranted = false;
            
            // An empty grantResults, as happens when the request is interrupted, leaves the answer
            // false. Every entry must be granted: {GRANTED, DENIED} gives false and {GRANTED,
            // GRANTED} gives true.
            if (grantResults.length > 0)
              {
                for (int grantResult : grantResults)
                  {
                    if (grantResult != PackageManager.PERMISSION_GRANTED)
                      {
                        // Permission is denied by user
                        permissionGranted = false;
                        break;
                      }
                    
                    permissionGranted = true;
                  }
              }
            
            // Send the result back to the pending request
            pendingGeoCallback.invoke(pendingGeoOrigin, permissionGranted, false);  // remember = false
            // Both pending fields are cleared after the single answer, so a later result with code
            // 1 goes to super instead of reusing a consumed callback.
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
          }
        else
          {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
          }
      }
    
    protected final void startRefreshAnimation()
      {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
      }
    
    
    /**
     * Allow back button to navigate web page history.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
      {
        // Back steps through page history first. Only with no history left does the activity
        // handle the key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && this.webView.canGoBack())
          {
            this.webView.goBack();
            return true;
          }
        
        // NOTE: If we don't call the super method, then onBackPressed() won't be called
        return super.onKeyDown(keyCode, event);
      }
    
    @Override
    protected void onStart()
      {
        super.onStart();
      }
    
    @Override
    protected void onStop()
      {
        super.onStop();
      }
    
    /**
     * Used for the animated icon
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
      {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        
        // The menu may be created after a page has started, so the animation is started here if a
        // load is still in progress.
        refreshMenuItem = menu.findItem(R.id.refresh);
        
        // Start the animation if we're still loading
        if (pageLoading)
          {
            startRefreshAnimation();
          }
        
        return super.onCreateOptionsMenu(menu);
      }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
      {
        // Handle item selection
        switch (item.getItemId())
          {
            case R.id.refresh:
                if (this.webView != null)
                  {
                    // Before any page has started, currentUrl is null and the WebView reloads
                    // instead.
                    if (currentUrl != null)
                        webView.loadUrl(currentUrl);
                    else
                        webView.reload();
                  }
                return true;
            
            default:
                return super.onOptionsItemSelected(item);
          }
      }
    
    @Override
    protected void onPause()
      {
        super.onPause();
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        // Cleared so showRetryDialog does not show a dialog while the activity is paused.
        resumed = false;
      }
    
    @Override
    protected void onDestroy()
      {
        super.onDestroy();
      }
    
    @Override
    protected void onResume()
      {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
      }
    
    /**
     * Called when the 'back' button is pressed.
     */
    @Override
    public void onBackPressed()
      {
        super.onBackPressed();
      }
    
    /**
     * Re-loads the ad layout.
     */
    @Override
    public final void refreshAds()
      {
        super.refreshAds();
        
        final LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout, AdLayout.AdPosition.CONTENT);
      }
    
    private void invokeWebViewMethod(String methodName)
      {
        if (webView != null)
          {
            try
              {
                // WebView.onPause and onResume are called by reflection. If the method is absent,
                // inaccessible or throws, the lifecycle step carries on without it.
                WebView.class.getMethod(methodName).invoke(webView);
              }
            catch (NoSuchMethodException | IllegalAccessException e)
              {
              }
            catch (InvocationTargetException e)
              {
                // Ignore
              }
          }
      }
    
    
    @Override
    protected final String getActivityTypeName()
      {
        return "HTML Archive";
      }
    
    
    private final class HtmlWebViewClient extends WebViewClient
      {
        String lastUrl = "";
        
        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon)
          {
            // about:blank is never recorded, so Refresh and Retry reload the real page rather than
            // the placeholder.
            if (!url.equals("about:blank"))
                Html19682.this.currentUrl = url;
            pageLoading = true;
            // Does nothing until the options menu exists. onCreateOptionsMenu catches up through
            // pageLoading.
            Html19682.this.startRefreshAnimation();
          }
        
        @Override
        public final void onPageFinished(WebView view, String url)
          {
            pageLoading = false;
            if (refreshMenuItem != null)
                MenuItemCompat.setActionView(refreshMenuItem, null);
            // Cookies are written out after each page finishes.
            CookieSyncManager.getInstance().sync();
            
            // Clearing history after the blank placeholder loads means canGoBack() becomes false.
            // Back then leaves the activity instead of stepping into the blank or failed page.
            if (url.equals("about:blank"))
                view.clearHistory();
          }
        
        /**
         * Shows a "retry" dialog if the current page fails to load.
         */
        private void showRetryDialog(final WebView view, final String failingUrl)
          {
            // React only when the failing URL is the page itself, as recorded in onPageStarted.
            // Failures of images, scripts or other subresources have a different URL and are
            // ignored.
            if (Html19682.this.currentUrl != null && Html19682.this.currentUrl.equals(failingUrl))
              {
                // The failed page is replaced by a blank one. onPageStarted does not store
                // about:blank, so currentUrl still holds the failed URL for Retry.
                view.loadUrl("about:blank");
  
                // Only show the dialog if the activity is still being displayed to the user
                if (resumed && !isFinishing())
                  {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Html19682.this);
                    alertDialogBuilder.setTitle("No Internet connection");
                    alertDialogBuilder.setMessage("Please check your connection and try again.");
                    alertDialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
                      {
                        public final void onClick(DialogInterface dialog, int which)
                          {
                            if (Html19682.this.currentUrl != null)
                                view.loadUrl(Html19682.this.currentUrl);
                          }
                      });
                    alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                      {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                          {
                            dialog.dismiss();
                          }
                      });
        
                    alertDialogBuilder.create().show();
                  }
              }
          }
        
        @SuppressWarnings("deprecation")
        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
          {
            showRetryDialog(view, failingUrl);
          }
        
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
          {
            error.getErrorCode();
            showRetryDialog(view, request.getUrl().toString());
          }
        
        @Override
        public final void onLoadResource(WebView view, String url)
          {
          }
        
        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url)
          {
            return super.shouldInterceptRequest(view, url);
          }
        
        @SuppressWarnings("deprecation")
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url)
          {
            // A null or empty URL is consumed, so the WebView never tries to load it.
            if (url == null || url.equals(""))
              {
                lastUrl = url;
                return true;
              }
            
            // Both overloads delegate to handleUrlLoading, so behaviour is the same on every API
            // level.
            return handleUrlLoading(view, Uri.parse(url));
          }
        
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
          {
            return handleUrlLoading(view, request.getUrl());
          }
        
        /**
         * Returns true only when an activity started. Any exception counts as failure, and a toast
         * is shown unless failToastMessageResId is 0. lastUrl is set before the attempt, so it is
         * recorded even when launching fails. handleUrlLoading ignores this result and still
         * reports the URL as handled.
         */
        private boolean launchIntentWithFallback(final String action, final Uri uri, final int failToastMessageResId)
          {
            lastUrl = uri.toString();
            try
              {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
              }
            catch (Exception e)
              {
                if (failToastMessageResId != 0)
                  {
                    Toast.makeText(getApplicationContext(), failToastMessageResId, Toast.LENGTH_SHORT).show();
                  }
              }
            
            return false;
          }
        
        /**
         * Same as launchIntentWithFallback, but the intent comes from IntentUtils.createIntent and
         * a toast is always shown on failure.
         */
        private boolean launchIntentForUri(final Uri uri, final String scheme)
          {
            lastUrl = uri.toString();
            try
              {
                Intent intent = IntentUtils.createIntent(uri, scheme);
                startActivity(intent);
                return true;
              }
            catch (Exception e)
              {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
              }
            
            return false;
          }
        
        /**
         * Return value follows the WebView contract: true means the WebView must not load the URL
         * because it was handled here or dropped, and false lets the WebView load it. The branches
         * are tested in order, so when externalSchemeFallback is true every URL that is not an app
         * URL or tel/mailto/geo/market/vnd.youtube, including sms and smsto, goes to the external
         * branch. In that case the asset, about:blank and default branches are never reached.
         */
        private boolean handleUrlLoading(WebView view, final Uri uri)
          {
            String scheme = uri.getScheme();
            String uriString = uri.toString();
            
            // App-specific URL: handle it in the app
            if (UrlUtils.isAppLink(uri))
              {
                if (!IntentUtils.openAppLink(Html19682.this, uri))
                  {
                    // Notify the user that it couldn't be opened
                    Toast.makeText(getApplicationContext(), (getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                  }
                
                lastUrl = uri.toString();
              }
            else if ("tel".equals(scheme))
              {
                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call.
                launchIntentWithFallback(Intent.ACTION_DIAL, UriBuilder.build(UrlUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
              }
            else if (!externalSchemeFallback && ("sms".equals(scheme) || "smsto".equals(scheme)))
              {
                // Only launch the SMS intent ourselves if externalSchemeFallback isn't set
                launchIntentForUri(UriBuilder.build(uri, 5432), scheme);
              }
            else if ("mailto".equals(scheme))
              {
                // Open an email
                launchIntentWithFallback(Intent.ACTION_VIEW, UriBuilder.build(uri, 5418), R.string.no_email_clients_configured);
              }
            else if ("geo".equals(scheme))
              {
                // Show a location or open maps for navigation
                launchIntentWithFallback(Intent.ACTION_VIEW, UriBuilder.build(uri, 5418), R.string.no_app_found_to_open_map_location);
              }
            else if ("market".equals(scheme))
              {
                launchIntentWithFallback(Intent.ACTION_VIEW, UriBuilder.build(uri, 5432), R.string.no_app_found_to_open_market_link);
              }
            else if ("vnd.youtube".equals(scheme))
              {
                launchIntentWithFallback(Intent.ACTION_VIEW, UriBuilder.build(uri, 5383), R.string.no_app_found_to_open_url);
              }
            else if (externalSchemeFallback)
              {
                // Try to open a processed form of the URI externally; if that fails, report the failure
                Uri processedUri = null;
                try
                  {
                    // Media files are checked before normalizing and returned as false, so the
                    // WebView itself loads them.
                    if (UrlUtils.shouldLoadInWebView(uri))
                      {
                        // Media files are left to the WebView
                        lastUrl = uriString;
                        return false;
                      }
                    
                    // If normalize throws, processedUri stays null and the catch below reports the
                    // original URI.
                    processedUri = UriBuilder.normalize(uri);
                    uriString = processedUri.toString();
                    
                    try
                      {
                        // A missing handler is reported here and the URL still counts as handled.
                        // Any other exception goes to the outer catch.
                        IntentUtils.openUrl(view.getContext(), uriString);
                      }
                    catch (ActivityNotFoundException anfe)
                      {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                      }
                    lastUrl = uriString;
                    return true;
                  }
                catch (Exception e)
                  {
                    // Every failure branch records uriString. That is the processed form when
                    // normalize succeeded and the original otherwise. The method then returns true
                    // at the end, so the WebView does not load the URL.
                    if (UrlUtils.shouldLoadInWebView(uri))
                      {
                        // Notify if this looks to be a media file
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.formatForDisplay(UrlUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = uriString;
                      }
                    else if (processedUri != null)
                      {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(processedUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = uriString;
                      }
                    else
                      {
                        // Failed to process the URI, so report the original
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                        lastUrl = uriString;
                      }
                  }
              }
            else if ("file:///android_asset/webkit/".equals(uriString))
              {
                // Let the WebView load this without remembering it as the last URL
                return false;
              }
            else if ("about:blank".equalsIgnoreCase(uriString))
              {
                // The webview has gone blank; revert back to an earlier URL, if possible
                
                boolean tryRevert = false;
                // A blank page was requested, so lastUrl decides what to show instead. If it holds
                // one of the outgoing schemes, it is dispatched again through this method.
                // Otherwise it is loaded back into the WebView.
                Uri lastUri = Uri.parse(lastUrl);
                
                if (lastUri != null)
                  {
                    String lastScheme = lastUri.getScheme();
                    
                    // NOTE: lastUrl can either be an outgoing URL or a page load from inside the app
                    if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) ||
                            "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) ||
                            "sms".equals(lastScheme) || "smsto".equals(lastScheme))
                      {
                        tryRevert = true;
                      }
                  }
                
                if (tryRevert)
                  {
                    // Load outgoing URL again
                    handleUrlLoading(view, lastUri);
                  }
                else
                  {
                    // Reload the last URL
                    view.loadUrl(lastUrl);
                  }
                // The blank page is always consumed here and never loaded through this branch.
                return true;
              }
            else
              {
                // Ordinary URLs load in the WebView and become the page to fall back to after a
                // blank page.
                lastUrl = uriString;
                return false;
              }
            
            return true;
          }
      }
    
    
    private final class GeoWebChromeClient extends WebChromeClient
      {
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
          {
            // The quota is granted at twice the estimated size, e.g. an estimate of 5 MB grants 10
            // MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
          }
        
        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
          {
            // With geolocation off, every page prompt is denied at once and the user is never
            // asked.
            if (!geolocationEnabled)
              {
                callback.invoke(origin, false, false);
                return;
              }
            
            // Both fine and coarse location must already be granted to skip the request. The grant
            // is passed with remember = false, so the next prompt from the origin checks again.
            if (ContextCompat.checkSelfPermission(Html19682.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(Html19682.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
              {
                // The permission has already been granted, so allow the page access
                callback.invoke(origin, true, false);
                return;
              }
  
            // Save the pending request, for the callback to use in order to determine what to do
            pendingGeoCallback = callback;
            pendingGeoOrigin = origin;
            
            // Ask the user for the permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(Html19682.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(Html19682.this, Manifest.permission.ACCESS_COARSE_LOCATION))
              {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                String message = getString(R.string.location_permission_request);
                // A single listener serves both dialog buttons and tells them apart by the button
                // id. The positive button requests again with code 1, and the negative button
                // denies the page.
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
                  {
                    public final void onClick(DialogInterface dialog, int which)
                      {
                        switch (which)
                          {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the needed runtime permission that was denied previously
                                ActivityCompat.requestPermissions(Html19682.this, locationPermissions, 1);
                                break;
                            
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Deny the current request
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                break;
                          }
                      }
                  };

                // Dismissing the rationale dialog without a button denies the page, the same as
                // the negative button.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                  @Override
                  public final void onCancel(DialogInterface dialog)
                  {
                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                  }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(Html19682.this);
                builder.setMessage(message);
                builder.setPositiveButton(android.R.string.ok, clickListener);
                builder.setNegativeButton(android.R.string.cancel, clickListener);
                builder.setOnCancelListener(cancelListener);
    
                builder.create().show();
              }
            else
              {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Html19682.this, locationPermissions, 1);
              }
            
            // The result will be processed in onRequestPermissionsResult()
          }
      }
    
    /**
     * The fine and coarse permissions are always requested together, matching the check in
     * onGeolocationPermissionsShowPrompt.
     */
    private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
    
    int menuIndex = -1;
    
    private int savedIndex = -1;
    
    private static AndromoActivity.AppMenuHelper helper = new AndromoActivity.AppMenuHelper();
    
    /**
     * While false, sms and smsto links are launched directly and other web URLs load in the
     * WebView.
     */
    private boolean externalSchemeFallback = false;
    
    /** True while any page is loading or rendering. The refresh icon will be animated. */
    private boolean pageLoading = false;
    
    /** True if the browser on this page was configured to allow geolocation. */
    private boolean geolocationEnabled = false;
    
    /** True if the browser on this page was configured to allow zooming. */
    private boolean zoomEnabled = true;
    
    /** Callback data for a pending un-granted runtime permission request */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    
    /** Origin for a pending un-granted runtime permission request */
    private String pendingGeoOrigin = null;
  }
