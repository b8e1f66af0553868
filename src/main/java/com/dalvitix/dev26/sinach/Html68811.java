/*
 * Hosts a WebView that shows the bundled HTML pages and sends special links to other apps.
 * onCreate configures the WebView, attaches the two inner clients and picks the first page from an
 * intent extra, saved state or a string resource. HtmlWebViewClient routes each navigation through
 * handleUrl, tracks currentUrl and lastUrl, drives the refresh spinner and turns main-page load
 * errors into a retry dialog. HtmlChromeClient handles web geolocation prompts. It keeps the
 * pending callback and origin in activity fields until onRequestPermissionsResult answers them.
 * The lifecycle methods pause and resume the WebView and cookie syncing.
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
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * The activity owns the WebView and the state that both inner clients read and write: currentUrl,
 * loading, resumed, refreshItem and the pending geolocation request.
 */
public class Html68811 extends AndromoActivity
{
	/**
	 * Answers the WebView's storage-quota and geolocation prompts for this activity.
	 */
	private class HtmlChromeClient extends WebChromeClient
	{

		/**
		 * Grants twice the size the page asks for; a 5 MB estimate is answered with a 10 MB quota.
		 */
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
			quotaUpdater.updateQuota(estimatedSize * 2);
		}


		/**
		 * The page is granted location only when geolocationEnabled is set and both location
		 * permissions are held. Otherwise the request waits for the runtime permission flow, or is
		 * denied at once.
		 */
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
		{
			if (Html68811.this.geolocationEnabled)
			{
				// Both fine and coarse location must already be granted. The last argument false
				// tells the WebView not to remember the decision, so later requests prompt again.
				if (ContextCompat.checkSelfPermission(Html68811.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
					ContextCompat.checkSelfPermission(Html68811.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
				{
						callback.invoke(origin, true, false);
				}
				else
				{
					// The callback and origin are parked on the activity because the permission
					// result arrives later in onRequestPermissionsResult.
					Html68811.this.pendingGeoCallback = callback;
					Html68811.this.pendingGeoOrigin = origin;
					// When the system says a rationale is due, the dialog explains the request
					// first. Only its OK button goes on to the system permission request.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html68811.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
						ActivityCompat.shouldShowRequestPermissionRationale(Html68811.this, Manifest.permission.ACCESS_COARSE_LOCATION))
					{
						String message = Html68811.this.getString(R.string.location_permission_request);
						DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// Cancel denies the pending request. OK asks for both permissions
								// with request code 1, the code onRequestPermissionsResult checks
								// for.
								switch (which)
								{
									case DialogInterface.BUTTON_NEGATIVE:
										Html68811.this.pendingGeoCallback.invoke(Html68811.this.pendingGeoOrigin, false, false);
										break;
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html68811.this, Html68811.locationPermissions, 1);
										break;
									default:
										break;
								}
							}
						};

						// Dismissing the dialog without a button also denies the request, so the
						// page is not left waiting.
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog)
							{
								Html68811.this.pendingGeoCallback.invoke(Html68811.this.pendingGeoOrigin, false, false);
							}};

						new AlertDialog.Builder(Html68811.this)
							.setMessage(message)
							.setPositiveButton(android.R.string.ok, clickListener)
							.setNegativeButton(android.R.string.cancel, clickListener)
							.setOnCancelListener(cancelListener)
							.create()
							.show();
					}
					else
					{
						// No rationale is needed here, so the system request is made straight away
						// with the same request code 1.
						ActivityCompat.requestPermissions(Html68811.this, Html68811.locationPermissions, 1);
					}
				}
			}
			else
			{
				// While geolocation is off for this screen, every request is denied and not
				// remembered.
				callback.invoke(origin, false, false);
			}
		}

	}

	/**
	 * Decides where each navigation goes and tracks load state. lastUrl records the last link
	 * handled so that an about:blank navigation can replay it.
	 */
	private class HtmlWebViewClient extends WebViewClient
	{
		/**
		 * lastUrl starts empty; handleUrl and the intent helpers update it on nearly every path.
		 */
		String lastUrl = "";

		@Override
		public void onLoadResource(WebView view, String url)
		{
			// We don't need the resource load callback
		}

		/**
		 * Replaces the failed page with about:blank and offers to retry currentUrl.
		 */
		private void showRetryDialog(final WebView view, String url)
		{
			// Only a failure of the page being shown counts. Errors for other URLs, such as
			// subresources, do not match currentUrl and are ignored.
			if (Html68811.this.currentUrl != null && Html68811.this.currentUrl.equals(url))
			{
				// onPageStarted never stores about:blank in currentUrl, so Retry and the refresh
				// item still point at the page that failed.
				view.loadUrl("about:blank");

				// The dialog is shown only while the activity is in the foreground and not
				// finishing.
				if (Html68811.this.resumed && !Html68811.this.isFinishing())
				{
					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Html68811.this);
					dialogBuilder.setTitle("No Internet connection");
					dialogBuilder.setMessage("Please check your connection and try again.");
					dialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int i)
						{
							// Retry reads currentUrl when tapped, not when the dialog was built.
							if (Html68811.this.currentUrl != null)
								view.loadUrl(Html68811.this.currentUrl);
						}
					});

					dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int i)
						{
							dialog.dismiss();
						}
					});
					dialogBuilder.create().show();
				}
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			showRetryDialog(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
		{
			error.getErrorCode();

			// The newer error callback funnels into the same retry logic as the older one, keyed
			// on the request URL.
			showRetryDialog(view, request.getUrl().toString());
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * A null or empty URL is swallowed by returning true, so nothing loads. Any other URL is
		 * parsed and routed by handleUrl.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, String url)
		{
			if (url == null || url.equals(""))
			{
				lastUrl = url;
				return true;
			}
			else
			{
				Uri uri = Uri.parse(url);

				return handleUrl(view, uri);
			}
		}

		/**
		 * On API 24 and later the WebView calls this overload instead, and it routes the request's
		 * Uri through the same handleUrl.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			Uri uri = request.getUrl();
			return handleUrl(view, uri);
		}

		/**
		 * Starts an activity for the action and Uri, recording the Uri in lastUrl before the
		 * attempt. Any exception shows the fallback toast unless fallbackMessageId is 0, and the
		 * method returns false.
		 */
		private boolean launchIntentWithFallback(String action, Uri uri, int fallbackMessageId)
		{
			Intent intent;
			lastUrl = uri.toString();
			try
			{
				intent = new Intent(action, uri);
				Html68811.this.startActivity(intent);
				return true;
			}
			catch (Exception ee)
			{
				// A fallbackMessageId of 0 means fail silently.
				if (fallbackMessageId != 0)
				{
					Toast.makeText(Html68811.this.getApplicationContext(), fallbackMessageId, Toast.LENGTH_SHORT).show();
				}

				return false;
			}
		}

		/**
		 * Works like launchIntentWithFallback, but IntentUtils builds the intent from the Uri and
		 * scheme, and a failure always shows the no-app toast.
		 */
		private boolean launchSmsIntent(Uri uri, String scheme)
		{
			Intent intent;
			lastUrl = uri.toString();
			try
			{
				intent = IntentUtils.createIntent(uri, scheme);
				Html68811.this.startActivity(intent);
				return true;
			}
			catch (Exception ee)
			{
				Toast.makeText(Html68811.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();

				return false;
			}
		}

		/**
		 * Returns true when the navigation is handled here and the WebView must not load it, false
		 * to let the WebView load it. Branches are checked in order, so the fallbackEnabled branch
		 * catches every URL not matched above it. The asset-root and about:blank branches below it
		 * are reached only when fallbackEnabled is false.
		 */
		private boolean handleUrl(WebView view, Uri uri)
		{
			String scheme = uri.getScheme();
			String url = uri.toString();

			// App links are opened by IntentUtils and never loaded in the page. A failure only
			// shows a toast.
			if (UrlUtils.isAppLink(uri))
			{
				if (! IntentUtils.openAppLink(Html68811.this, uri))
				{
					Toast.makeText(Html68811.this.getApplicationContext(), Html68811.this.getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}

				lastUrl = uri.toString();
				return true;
			}
			else if ("tel".equals(scheme))
			{
				// Tel links become dial URIs and open the dialer, which lets the user confirm
				// before calling. The result of the launch is ignored, so the WebView never tries
				// to load the tel URL.
				uri = UrlUtils.toDialUri(uri);
				uri = UriBuilder.build(uri, 5432);

				launchIntentWithFallback(Intent.ACTION_DIAL, uri, R.string.dialer_not_available);
				return true;
			}
			else if (!Html68811.this.fallbackEnabled && ("sms".equals(scheme) || "smsto".equals(scheme)))
			{
				// Sms and smsto links get their own branch only when fallbackEnabled is off;
				// otherwise they reach the generic fallback branch below.
				launchSmsIntent(UriBuilder.build(uri, 5432), scheme);

				return true;
			}
			else if ("mailto".equals(scheme))
			{
				uri = UriBuilder.build(uri, 5418);

				launchIntentWithFallback(Intent.ACTION_VIEW, uri, R.string.no_email_clients_configured);
				return true;
			}
			else if ("geo".equals(scheme))
			{
				uri = UriBuilder.build(uri, 5418);

				launchIntentWithFallback(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if ("market".equals(scheme))
			{
				uri = UriBuilder.build(uri, 5432);

				launchIntentWithFallback(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if ("vnd.youtube".equals(scheme))
			{
				uri = UriBuilder.build(uri, 5383);

				launchIntentWithFallback(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_url);
				return true;
			}
			else if (Html68811.this.fallbackEnabled)
			{
				// destinationUri and destinationUrl are declared outside the try so the error
				// toast after it can tell how far the attempt got.
				Uri destinationUri = null;
				String destinationUrl = null;

				try
				{
					// The app's own pages return true, so the WebView loads them itself. Other links
					// are converted to a destination and handed to another app.
					if (UrlUtils.shouldLoadInWebView(uri))
					{
						lastUrl = url;
						return false;
					}

					// Links that stay outside the WebView are normalised and then handed to
					// IntentUtils.openUrl. A missing handler only shows a toast and still counts
					// as handled.
					destinationUri = UriBuilder.normalize(uri);
					destinationUrl = destinationUri.toString();
					try
					{
						try
						{
							IntentUtils.openUrl(view.getContext(), destinationUrl);
						}
						catch (ActivityNotFoundException e)
						{
							Toast.makeText(Html68811.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						lastUrl = destinationUrl;
						return true;
					}
					catch (Exception ee)
					{
					}
				}
				catch (Exception ee)
				{
				}

				// Any exception before the return leads here. The toast shows the original URL's
				// formatted display form if the link belonged in the WebView, the normalised
				// destination if one was built, and otherwise the raw Uri.
				if (UrlUtils.shouldLoadInWebView(uri))
				{
					Toast.makeText(Html68811.this.getApplicationContext(), Html68811.this.getString(R.string.failed_to_open_url, UrlUtils.formatForDisplay(UrlUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
					lastUrl = url;
				}
				else if (destinationUri != null)
				{
					Toast.makeText(Html68811.this.getApplicationContext(), Html68811.this.getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(destinationUri)), Toast.LENGTH_SHORT).show();
					lastUrl = destinationUrl;
				}
				else
				{
					Toast.makeText(Html68811.this.getApplicationContext(), Html68811.this.getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
					lastUrl = url;
				}

				return true;
			}
			else if ("file:///android_asset/webkit/".equals(url))
			{
				// The bare asset directory URL is passed to the WebView unchanged.
				return false;
			}
			else if ("about:blank".equalsIgnoreCase(url))
			{
				// An about:blank navigation re-runs the last handled URL, either through handleUrl
				// when its scheme needs special routing or by loading it directly. Either way it
				// returns true, so the blank page itself is not loaded.
				Uri lastUri = Uri.parse(lastUrl);

				// Re-dispatch the previous URL if it uses one of the specially handled schemes
				boolean needsHandling = false;
				if (lastUri != null)
				{
					String lastScheme = lastUri.getScheme();
					needsHandling = "andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme)
						|| "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
						|| "sms".equals(lastScheme) || "smsto".equals(lastScheme);
				}
				if (needsHandling)
				{
					handleUrl(view, lastUri);
				}
				else
					view.loadUrl(lastUrl);
				return true;
			}
			else
			{
				// Every other URL is recorded and loaded by the WebView itself.
				lastUrl = url;
				return false;
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// about:blank is left out of currentUrl so the retry dialog and refresh item still
			// target the real page.
			if (!url.equals("about:blank"))
			{
				Html68811.this.currentUrl = url;
			}

			Html68811.this.loading = true;
			Html68811.this.startRefreshing();
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			// The spinner is cleared here and set in onPageStarted, so loading must stay in step
			// with the action view.
			Html68811.this.loading = false;
			if (Html68811.this.refreshItem != null)
			{
				MenuItemCompat.setActionView(Html68811.this.refreshItem, null);
			}
			CookieSyncManager.getInstance().sync();
			// The history is cleared after about:blank so Back cannot return to the blank page
			// left by the retry flow.
			if (url.equals("about:blank"))
			{
				view.clearHistory();
			}
		}
	};

	int pendingRequestCode = -1;

	private int lastRequestCode = -1;
	private boolean fallbackEnabled = true;
	private boolean loading = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;

	WebView webView;
	MenuItem refreshItem;
	private String currentUrl;
    private boolean resumed;

	/**
	 * Both location permissions are requested together; onRequestPermissionsResult requires every
	 * one of them to be granted.
	 */
	private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

	/**
	 * The pending geolocation request, set by HtmlChromeClient and cleared once
	 * onRequestPermissionsResult answers it.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	@Override
	protected final boolean hasAppMenu()
	{
		return activityHelper.hasMenu(this, "none");
	}

	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Html68811_activity_title);
	}

	@Override
	protected final String getActivityTypeName()
	{
		return "HTML Archive";
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.webview_main);
	}

	private static AndromoActivity.AppMenuHelper activityHelper = new AndromoActivity.AppMenuHelper();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setActivityTitle(R.string.Html68811_activity_title);
	    CookieSyncManager.createInstance(this);

		webView = findViewById(R.id.webView1);
		webView.setWebChromeClient(new HtmlChromeClient());
		if (geolocationEnabled)
		{
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new HtmlWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// The database path is built from the package name under the app's data directory.
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		
		// From Lollipop on, mixed content uses compatibility mode and third-party cookies are
		// accepted for this WebView.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
	        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
	        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
	    }
		
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
		{
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// Every zoom-related setting follows zoomEnabled. The on-screen zoom buttons stay hidden,
		// so pinch zoom is the only control.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads are first offered to an app that views the MIME type. Without one, the URL
		// goes to IntentUtils.openUrl.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);

				try
				{
					Html68811.this.startActivity(intent);
				}
				catch (ActivityNotFoundException e)
				{
					IntentUtils.openUrl(webView.getContext(), url);
				}
			}
		});

		// The intent extra wins over saved state, which wins over the default URL from resources.
		String page = "";
		Intent intent = getIntent();
		if (intent != null)
		{
			page = intent.getStringExtra("com.dalvitix.dev26.sinach.NAVIGATION_PAGE");
		}

		if (page != null && !page.equals(""))
		{
			String url = "file:///android_asset/Html68811" + page;
			webView.loadUrl(url);
		}
		else if (savedInstanceState != null)
		{
			// Restores the history that onSaveInstanceState stored with webView.saveState.
			webView.restoreState(savedInstanceState);
		}
		else
		{
			webView.loadUrl(this.getString(R.string.Html68811_webview_content));
		}
		
		{LinearLayout adLayout = findViewById(R.id.contentAdLayout); AdLoader.load(this, adLayout, AdLayout.AdPosition.DEFAULT);}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		webView.saveState(outState);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{

		// Only request code 1 with a pending callback is handled here; other results go to the
		// superclass.
		if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null)
		{
			boolean anyDenied = false;

			// An empty result array, which happens when the request is interrupted, counts as a
			// denial. For example, results of {GRANTED, DENIED} give anyDenied true.
			if (grantResults.length > 0)
			{
				for (int result : grantResults)
				{
					if (result != PackageManager.PERMISSION_GRANTED)
					{
						anyDenied = true;
						break;
					}
				}
			}
			else
			{
				anyDenied = true;
			}

			// The callback is answered once and then dropped, so a later result cannot answer it
			// again.
			pendingGeoCallback.invoke(pendingGeoOrigin, !anyDenied, false);
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
		}
		else
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

	}

	protected final void startRefreshing()
	{
		if (refreshItem != null)
		{
			// The refresh item is replaced by a progress layout while a page loads. onPageFinished
			// removes it again.
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back steps through the WebView history first and leaves the activity only when there is
		// none.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
		{
			webView.goBack();
			return true;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);

		// The menu can be created after a load has already started, so the spinner is restored
		// from the loading flag.
		if (loading)
		{
			startRefreshing();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.refresh)
		{
			if (webView != null)
			{
				// Reloading currentUrl rather than calling reload() brings back the real page
				// after the retry flow has swapped in about:blank.
				if (this.currentUrl != null)
					webView.loadUrl(currentUrl);
				else
					webView.reload();
			}

			return true;
		}
		else
		{
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The WebView's onPause and onResume are called by name through reflection. A missing
		// method or a failed call is ignored, and nothing happens while webView is null.
		invokeWebViewMethod("onPause");
	    CookieSyncManager.getInstance().stopSync();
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

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public final void refreshAds()
	{		
		super.refreshAds();
		
		// Loads the ad into the same layout that onCreate fills.
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdLoader.load(this, adLayout, AdLayout.AdPosition.DEFAULT);
	}

	/**
	 * Looks up a public no-argument WebView method by name and calls it on webView.
	 */
	private void invokeWebViewMethod(String methodName)
	{
		if (webView != null)
		{
			try
			{
				Method m = WebView.class.getMethod(methodName);
				if (m != null)
					m.invoke(webView);
			}
			catch (NoSuchMethodException e)
			{
			}
			catch (IllegalAccessException e)
			{
			}
			catch (InvocationTargetException e)
			{
			}
		}
	}
}
