/*
 * Shows an HTML page in a WebView and decides how links, downloads, load errors and location
 * prompts are handled. onCreate configures the WebView, attaches LinkWebViewClient and
 * ChromeClient, and picks the first page from an intent extra naming an asset page, then saved
 * state, then a string resource. LinkWebViewClient tracks currentUrl and lastLoadedUrl as pages
 * load, turns special link schemes into Android intents, switches the refresh item's progress
 * view, and replaces a failed main page with about:blank plus a retry dialog. ChromeClient parks a
 * pending geolocation callback and origin in fields, which onRequestPermissionsResult answers and
 * clears. onPause and onResume pause or resume the WebView by reflection and stop or start cookie
 * syncing.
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

public class Html50745 extends AndromoActivity {
    /**
     * Both location permissions are asked for in one runtime request, and a prompt is allowed at
     * once only when both are already held.
     */
    private static String[] locationPermissions = new String[]{
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    };
	
    /**
     * One helper shared by every instance; hasAppMenu asks it with the key "none".
     */
    private static AndromoActivity.AppMenuHelper helper = new AndromoActivity.AppMenuHelper();
    WebView webView;
    /**
     * Set when the options menu is inflated and null before that, so every use checks for null
     * first.
     */
    MenuItem refreshItem; 
    /**
     * URL of the last page whose load started, skipping about:blank, so Refresh and Retry go back
     * to the real page and not to the blank placeholder shown after an error.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause; the no-connection dialog is shown only while it is true.
     */
    private boolean resumed;
    int stateIndex = -1;
    private int lastIndex = -1;
    private boolean useCustomIntentHandling = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it so a menu
     * built mid-load still shows the spinner.
     */
    private boolean pageLoading = false;
    /**
     * Gates both the WebView geolocation setting and the prompt handling; while false, every
     * prompt is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives five zoom and viewport settings in onCreate together.
     */
    private boolean zoomEnabled = true;
    
    /**
     * Pending geolocation answer held between requestPermissions and onRequestPermissionsResult;
     * null means no request is pending.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    
    private static final int REQUEST_LOCATION = 1;
    
	@Override
	protected final boolean hasAppMenu() {
		return helper.hasMenu(this, "none");
	}
	
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Html50745_activity_title);
    }  

    @Override
    protected final void setContentLayout() {
    	setContentView(R.layout.webview_main);
    }
        
	@Override  
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);   
        setActivityTitle(R.string.Html50745_activity_title);

        // The sync manager must exist before onResume, onPause and onPageFinished call getInstance
        // on it.
        CookieSyncManager.createInstance(this);
        
        webView = findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient ());
        if (geolocationEnabled) {
        	webView.getSettings().setGeolocationEnabled(true);
        }
        
        webView.setWebViewClient(new LinkWebViewClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        
        // Mixed-content mode and third-party cookie control exist only from Lollipop, so they are
        // guarded by the SDK check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        	webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        	CookieManager cookieManager = CookieManager.getInstance();
        	cookieManager.setAcceptThirdPartyCookies(webView, true);
        }
        
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
        	webView.getSettings().setPluginState(WebSettings.PluginState.ON);     
        }

        // Pinch zoom follows zoomEnabled while the on-screen zoom buttons stay hidden.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        
        // A download is handed to any activity that can view the URL with its MIME type; if none
        // exists, IntentUtils.openUrl is tried instead.
        webView.setDownloadListener(new DownloadListener() {
			@Override
			public final void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					Html50745.this.startActivity(intent);
				} catch (ActivityNotFoundException ex) { 
					IntentUtils.openUrl(webView.getContext(), url);
				}
			}
		});
        
        String pageName = "";
        Intent intent = this.getIntent();
        if (intent != null) {
        	pageName = intent.getStringExtra("com.dalvitix.dev26.sinach.NAVIGATION_PAGE");
        }
        
        if (pageName !=	null && !pageName.equals("")) {
        	String baseUrl = "file:///android_asset/Html50745";
        	String url = baseUrl + pageName;
        	webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            // restoreState reads what onSaveInstanceState stored with saveState.
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html50745_webview_content));
        }
    }
    
    @Override        
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode,
	    String permissions[], int[] grantResults) {
    	// Results for other request codes, or arriving with no pending prompt, go to the
    	// superclass untouched.
    	if (requestCode != REQUEST_LOCATION || geoCallback == null || geoOrigin == null) {
    		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    		return;
    	}

    	// Granted only when the array is non-empty and every entry is granted; an empty array
    	// counts as denial, and {GRANTED, DENIED} gives false.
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
    	
    	// Answers the WebView once without retaining the decision, then clears the pending pair so
    	// a later result cannot answer twice.
    	geoCallback.invoke(geoOrigin, allGranted, false);
    	geoCallback = null;
    	geoOrigin = null;
    }
	       
	/**
	 * Swaps the refresh icon for a progress layout; onPageFinished undoes this by setting the
	 * action view to null.
	 */
	protected final void showLoadingIndicator() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
	}
	
    //Need ot manage the back button		
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through WebView history first and leaves the activity only when there is
        // none.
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
        refreshItem = menu.findItem(R.id.refresh);
        
        // The menu can be created after a load has already started, so the spinner is restored
        // here.
        if (pageLoading) {
        	showLoadingIndicator();
        }
        
        return super.onCreateOptionsMenu(menu);             
    } 

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.refresh) {
			if (webView != null) {
				// Reloads currentUrl rather than calling reload, because after an error the
				// WebView holds about:blank and reload would only reload the blank page.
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
		
		// Order on pause: WebView paused, cookie sync stopped, then resumed cleared so no error
		// dialog opens while in the background.
		invokeWebViewMethod("onPause");
		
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
        
        resumed  = true;
	}
	
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

	@Override
	public final void refreshAds() {
		super.refreshAds();
	}

	// Calls a no-argument WebView method by name, ignoring failures.
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				// getMethod finds only public methods taking no arguments; a missing name, or an
				// exception thrown inside the method and wrapped in InvocationTargetException, is
				// dropped by the empty catches.
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	};
	
	@Override
	protected final String getActivityTypeName() {
	    return "HTML Archive";
	}

    
    /**
     * Handles page events and link clicks; lastLoadedUrl records the last link loaded or sent
     * outside, so a later about:blank navigation can replay it.
     */
    private final class LinkWebViewClient extends WebViewClient {
    	String lastLoadedUrl = "";
    	
        /**
         * Acts only when the failing URL is the current page, so failed images or scripts do not
         * blank the page; the dialog is skipped when the activity is paused or finishing, but the
         * blank page is still loaded.
         */
        private void showNoConnectionDialog(final WebView view, String failingUrl) {
            if (currentUrl != null && currentUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");
                
                if (!resumed || Html50745.this.isFinishing()) {
                	return;
                }            
                
                AlertDialog.Builder builder = new AlertDialog.Builder(Html50745.this);
                builder.setTitle("No Internet connection");
                builder.setMessage("Please check your connection and try again.");
                builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        if (currentUrl != null) {
                        	view.loadUrl(currentUrl);
                        }
                    }
                });
                    
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                
                builder.create().show();
            }
        }
        
    	@Override
    	public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        	// about:blank is not stored, so currentUrl keeps pointing at the page that failed and
        	// Retry can reload it.
        	if (!url.equals("about:blank")) {
                currentUrl = url;
        	}
        	
        	pageLoading = true;
        	showLoadingIndicator();
        }
		
		@Override
		public final void onPageFinished(WebView view, String url) {
		    pageLoading  = false;
		    
    		if (refreshItem != null) {
    			MenuItemCompat.setActionView(refreshItem, null);
    		}		 
		    
		    CookieSyncManager.getInstance().sync(); 

            // Clearing history at the blank placeholder makes canGoBack false, so Back leaves the
            // activity rather than returning into the failed page.
            if (url.equals("about:blank")) {
            	view.clearHistory();
            }
		}

		@Override
		public final void onLoadResource(WebView view, String url) {
		}
		
		/**
		 * Both onReceivedError overloads pass the failing URL to the same dialog logic.
		 */
		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showNoConnectionDialog(view, failingUrl);
		}
        
        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            
            showNoConnectionDialog(view, request.getUrl().toString());
        }

    	@Override
    	public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
    		return super.shouldInterceptRequest(view, url); 
    	}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url){
		    // A null or empty URL is consumed by returning true, so the WebView does not load it.
		    if (url != null && !url.equals("")) {
		        return handleUrlOverride(view, Uri.parse(url));
            }

            lastLoadedUrl = url;
		    return true;
		}
        
		@TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
		    return handleUrlOverride(view, request.getUrl());
        }
		
    	/**
    	 * Records the link before launching so a later about:blank can re-fire it; any launch
    	 * failure shows the given message unless its id is 0, and returns false, though callers
    	 * still return true.
    	 */
    	private boolean launchIntentAction(String intentAction, Uri data, int errorMessageId) {
    		
    		lastLoadedUrl = data.toString();
            try{
                Intent launchIntent = new Intent(intentAction, data);
                startActivity(launchIntent);
                return true;
            } catch (Exception e) {
                if (errorMessageId != 0) {
                	Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }
                
                return false;
            }
        }


        /**
         * Like launchIntentAction, but IntentUtils builds the intent from the link and its scheme,
         * and failure always shows the no-app message.
         */
        private boolean launchSmsIntent(Uri link, String protocol) {
            
            lastLoadedUrl = link.toString();
            try {
                Intent intent = IntentUtils.createIntent(link, protocol);
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
            
            return true;
        }

		/**
		 * Returns true when the navigation is consumed here and false to let the WebView load it;
		 * checks run in order: app links, special schemes, custom handling, the webkit asset URL,
		 * about:blank, then a plain load.
		 */
		private boolean handleUrlOverride(final WebView view, Uri data) {
			
			String url = data.toString();
			String scheme = data.getScheme();

			// A failed app link only shows a toast; the click is still consumed and recorded.
			if (UrlUtils.isAppLink(data)) {
				if (!IntentUtils.openAppLink(Html50745.this, data)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(data)), Toast.LENGTH_SHORT).show();
				}
				
	            lastLoadedUrl = data.toString();
	            return true;
			} else if ("tel".equals(scheme)) {
				// ACTION_DIAL opens the dialer with the number filled in without placing a call.
				launchIntentAction(Intent.ACTION_DIAL, UriBuilder.build(UrlUtils.toDialUri(data), 5432), R.string.dialer_not_available);
				return true;
			} else if (!useCustomIntentHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
	            launchSmsIntent(UriBuilder.build(data, 5432), scheme);
	            return true;
			} else if ("mailto".equals(scheme)) {
				launchIntentAction(Intent.ACTION_VIEW, UriBuilder.build(data, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				launchIntentAction(Intent.ACTION_VIEW, UriBuilder.build(data, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				launchIntentAction(Intent.ACTION_VIEW, UriBuilder.build(data, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				launchIntentAction(Intent.ACTION_VIEW, UriBuilder.build(data, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
		    
		    // With custom handling, links UrlUtils accepts for the WebView load there, and others
		    // are normalized and opened outside; any exception falls to the toasts below, which
		    // show the normalized URL only if normalization finished.
		    if (useCustomIntentHandling) {
		        Uri updatedUri = null;
		        String updatedUrl = null;
                try {
					if (UrlUtils.shouldLoadInWebView(data)) {
					    lastLoadedUrl = url;
					    return false;
					}
		                
			        updatedUri = UriBuilder.normalize(data);
			        updatedUrl = updatedUri.toString();
			                
			        try {
			            IntentUtils.openUrl(view.getContext(), updatedUrl);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(getApplicationContext(), 
		                        R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			        }
                
			        lastLoadedUrl = updatedUrl;
			        return true;
		        } catch (Exception ex) {
		            // Fall through to the failure message below
		        }
                
                if (UrlUtils.shouldLoadInWebView(data)) {
	                Toast.makeText(getApplicationContext(), 
	                        getString(R.string.failed_to_open_url, UrlUtils.formatForDisplay(UrlUtils.getDisplayUrl(data))), Toast.LENGTH_SHORT).show();
                    lastLoadedUrl = url;
                } else if (updatedUri != null) {
                    Toast.makeText(getApplicationContext(), 
                            getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(updatedUri)), Toast.LENGTH_SHORT).show();
                    lastLoadedUrl = updatedUrl;
                } else {
	                Toast.makeText(getApplicationContext(), 
	                        getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(data)), Toast.LENGTH_SHORT).show();
                    lastLoadedUrl = url;
                }
                
                return true;
			}

			// This asset URL loads in the WebView without touching lastLoadedUrl.
			if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			}
			
			// A blank page replaces the last link: reopen it either externally or in the WebView
			if ("about:blank".equalsIgnoreCase(url)) {
				Uri lastUri = Uri.parse(lastLoadedUrl);
				boolean lastUrlIsNonNetwork = false;
				if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    // Links with these schemes are dispatched again through handleUrlOverride, and
                    // anything else is reloaded in the WebView; for example, after a mailto:x link
                    // the blank page re-launches the mail intent.
                    lastUrlIsNonNetwork = "andromo".equals(lastScheme) || "tel"
                        .equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme)
                        || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme)
                        || "smsto".equals(lastScheme);
				}
				
				if (lastUrlIsNonNetwork) {
					handleUrlOverride(view, lastUri);
				} else {
					view.loadUrl(lastLoadedUrl);
				}
		        return true;
		    }
			
            // Any other URL loads in the WebView and becomes the link a later about:blank will
            // restore.
            lastLoadedUrl = url;
            return false;
		}
    }

    /**
     * Handles database quota requests and geolocation prompts from page scripts.
     */
    private final class ChromeClient extends WebChromeClient {
      @Override
      public final void onExceededDatabaseQuota(String url, String databaseIdentifier, 
                long currentQuota, long estimatedSize, long totalUsedQuota, 
                WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, so an estimate of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        } 
      
      @Override
      public final void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) {
          
          // When geolocation is disabled the origin is denied and the denial is not retained.
          if (!geolocationEnabled) {
              callback.invoke(origin, false, false);
              return;
          }
          
          // Both permissions already held: allow at once and store nothing.
          if (ContextCompat.checkSelfPermission(Html50745.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
              ContextCompat.checkSelfPermission(Html50745.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
              callback.invoke(origin, true, false);
              return;
          }
    
          // Stored before any request so onRequestPermissionsResult or the dialog listeners can
          // answer this prompt later.
          Html50745.this.geoCallback = callback;
          Html50745.this.geoOrigin = origin;
          
          // The rationale dialog appears when the system advises one for either permission; OK
          // requests the permissions, while Cancel or dismissing the dialog denies the origin.
          if (ActivityCompat.shouldShowRequestPermissionRationale(Html50745.this, Manifest.permission.ACCESS_FINE_LOCATION) || 
                  ActivityCompat.shouldShowRequestPermissionRationale(Html50745.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                  String message = getString(R.string.location_permission_request);

                  DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener(){
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                          switch (which) {
                          case DialogInterface.BUTTON_POSITIVE:
                              ActivityCompat.requestPermissions(Html50745.this, locationPermissions, REQUEST_LOCATION);
                              break;
                      
                          case DialogInterface.BUTTON_NEGATIVE:
                              Html50745.this.geoCallback.invoke(Html50745.this.geoOrigin, false, false);
                              break;
                          }
                      }
                  };
                  
                  AlertDialog.Builder builder = new AlertDialog.Builder(Html50745.this);
                  DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                      @Override
                      public void onCancel(DialogInterface dialog) {
                          Html50745.this.geoCallback.invoke(Html50745.this.geoOrigin, false, false);
                      }
                  };
                  
                  builder
                      .setMessage(message)
                      .setPositiveButton(android.R.string.ok, dialogClickListener)
                      .setNegativeButton(android.R.string.cancel, dialogClickListener)
                      .setOnCancelListener(cancelListener)
                      .create()
                      .show();
          } else {
              // No rationale needed, so permissions are requested directly and the answer arrives
              // in onRequestPermissionsResult.
              ActivityCompat.requestPermissions(Html50745.this, locationPermissions, REQUEST_LOCATION);
          }
      }
    }
}
