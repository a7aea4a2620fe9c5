/*
 * Hosts one WebView screen and routes its browser events back into the activity. The screen loads,
 * in order of preference, a bundled asset page named by an intent extra, saved view state, or a
 * configured start URL. ChromeClient answers storage quota requests and geolocation prompts,
 * holding a pending prompt in shared fields until onRequestPermissionsResult or a dialog answers
 * it. NavigationClient tracks the current and last-requested URLs, sends special schemes to other
 * apps through intents, and replaces failed loads with about:blank and a retry dialog. Lifecycle
 * methods forward pause and resume to the WebView by reflection and stop or start cookie syncing,
 * while the refresh menu item follows the loading flag.
 */
package com.mivorio.dev872461.app1074912;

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
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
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

public class Website803762 extends MivorioActivity {
	/**
	 * Both location permissions are requested together under request code 1, which
	 * onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	private static ActivityChecker checker = new ActivityChecker();
	/**
	 * Last non-blank URL a page load started with; the offline dialog appears only for failures on
	 * this URL, and Retry and the refresh item reload it.
	 */
	private String currentUrl;
	/**
	 * Holds -1 until onCreate resolves it; a value that is already set is kept.
	 */
	int appNameResId=-1;
	WebView webView;
	/**
	 * True from onPageStarted until onPageFinished; onCreateOptionsMenu reads it so a menu created
	 * mid-load shows the loading state at once.
	 */
	private boolean loading;
	/**
	 * When true, links that match no scheme branch are either kept in the view or converted and
	 * opened outside, and sms links skip their own branch.
	 */
	private boolean useExternalHandling = false;
	/**
	 * When false, every geolocation prompt is denied and onCreate leaves the WebView's geolocation
	 * setting unchanged.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Applied once in onCreate to built-in zoom, zoom support, overview mode and wide viewport.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Set in onResume and cleared in onPause, so the offline dialog is not shown while the
	 * activity is in the background.
	 */
	private boolean resumed;
	/**
	 * Pending prompt: stored when permissions are missing and invoked later by the permission
	 * result or the rationale dialog; onRequestPermissionsResult clears both fields after use.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	final class ChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
											long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimate whatever the current or total usage, e.g. an estimate of
			// 5,000,000 bytes yields a quota of 10,000,000.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			// Every prompt is answered, either at once when permission is already granted or the
			// feature is off, or later through the stored callback.
			if (geolocationEnabled) {
				if (ContextCompat.checkSelfPermission(Website803762.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						&& ContextCompat.checkSelfPermission(Website803762.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					// The last argument false tells WebView not to retain the answer, so the
					// page's origin is asked again next time.
					callback.invoke(origin, true, false);
				} else {
					// Saved before the asynchronous request so the result can reach the origin
					// that asked.
					geoCallback = callback;
					geoOrigin = origin;
					// If no rationale is due for either permission, the system request goes out
					// directly; otherwise an explanation dialog comes first.
					if (!ActivityCompat.shouldShowRequestPermissionRationale(Website803762.this, Manifest.permission.ACCESS_FINE_LOCATION)
							&& !ActivityCompat.shouldShowRequestPermissionRationale(Website803762.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						// No explanation needed, request the permission.
						ActivityCompat.requestPermissions(Website803762.this, locationPermissions, 1);
					} else {
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener onButtonClicked = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Website803762.this, locationPermissions, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										geoCallback.invoke(geoOrigin, false, false);
										break;
								}
							}
						};
						// Dismissing the dialog without a button press denies the prompt, the same
						// as Cancel.
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								geoCallback.invoke(geoOrigin, false, false);
							}
						};
						new android.support.v7.app.AlertDialog.Builder(Website803762.this)
								.setMessage(message)
								.setPositiveButton(android.R.string.ok, onButtonClicked)
								.setNegativeButton(android.R.string.cancel, onButtonClicked)
								.setOnCancelListener(cancelListener)
								.create()
								.show();
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// A code-1 result with no stored prompt is passed to the superclass instead.
				if (geoCallback != null && geoOrigin != null) {
					// If request is cancelled, the result arrays are empty.
					boolean allGranted = false;
					// An empty array, as after a cancelled request, leaves allGranted false;
					// otherwise a single denied entry turns it false, e.g. {GRANTED, DENIED}
					// denies.
					if (grantResults.length > 0) {
						allGranted = true;
						for (int result : grantResults)
							if (result != PackageManager.PERMISSION_GRANTED) {
								allGranted = false;
								break;
							}
					}
					geoCallback.invoke(geoOrigin, allGranted, false);
					// Clearing both fields means a repeated result is handed to the superclass
					// rather than answering the same prompt twice.
					geoCallback = null;
					geoOrigin = null;
				} else {
					super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	@Override
	protected boolean isParentReachable() {
		// Reachability is delegated to the shared static checker with this activity and a fixed
		// string key.
		return checker.isReachable(this,
				"material");
	}
	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website803762_activity_title);
	}
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}
	final class NavigationClient extends WebViewClient {
		String lastUrl = "";
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// Destroys the crashed view and drops the reference so later calls that check webView
			// for null skip it; returning true tells WebView the loss was handled here.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}

		private void showOfflineDialog(final WebView view, String url){
			// Only a failure on the page currently shown triggers this; failing subresources with
			// other URLs are ignored.
			if (currentUrl != null && currentUrl.equals(url)) {
				// The blank page replaces the browser's error page, and onPageFinished then clears
				// history for it.
				view.loadUrl("about:blank");
				// Skipped while paused or finishing, when the activity has no live window for a
				// dialog.
				if (resumed && !isFinishing()) {
					android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(Website803762.this);
					alertBuilder.setTitle("No Internet connection");
					alertBuilder.setMessage("Please check your connection and try again.");
					alertBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Retry reloads currentUrl, which onPageStarted keeps off about:blank,
							// so the real page comes back.
							if (currentUrl != null) {
								view.loadUrl(currentUrl);
							}
						}
					});
					alertBuilder.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
					alertBuilder.create().show();
				}
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is excluded so currentUrl still names the real page after an error
			// replaces it.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			loading = true;
			refreshMenuItem();
		}
		@Override
		 public void onPageFinished(WebView view, String url) {
			loading = false;
			// refreshItem stays null until the options menu is created.
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			// Writes cookies from memory to storage after each finished load.
			CookieSyncManager.getInstance().sync();
			if (url.equals("about:blank")) {
				// Clearing history here leaves canGoBack false, so Back in onKeyDown cannot return
				// to the pages before the error.
				view.clearHistory();
			}
		}
		@Override
		public void onLoadResource(WebView view, String url) {
		}
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			showOfflineDialog(view, failingUrl);
		}
		/**
		 * From API 23 this callback fires for subresources too; showOfflineDialog filters them out
		 * by comparing with currentUrl.
		 */
		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			showOfflineDialog(view, request.getUrl().toString());
}
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is recorded and swallowed; returning true keeps the WebView from
			// loading it.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}
			return handleUrl(view, Uri.parse(url));
		}

		/**
		 * Newer overload taking a request; both overloads share handleUrl.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrl(view, request.getUrl());
		}

		/**
		 * Records the URI as lastUrl before trying, so an about:blank replay can retry it; an
		 * errorMessage of 0 suppresses the toast. Returns whether an activity was started.
		 */
		private boolean launchIntent(String action, Uri uri, int errorMessage) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (errorMessage != 0)
					Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
			}
			return false;
		}

		/**
		 * Same as launchIntent but builds the intent through IntentHelper for the given scheme and
		 * always toasts on failure.
		 */
		private boolean launchSchemeIntent(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createSchemeIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return false;
		}
		/**
		 * Returns true when the URL was dealt with here and the WebView must not load it, and
		 * false to let the WebView load it. Checks run in order: internal links, fixed schemes,
		 * external handling, the asset root, the about:blank replay, then plain loading in the
		 * view.
		 */
		private  boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();
			// Internal links open inside the app; a failure only shows a toast, and true is still
			// returned.
			if (UriChecks.isInternalLink(uri)) {
				if (!IntentHelper.openInternalLink(Website803762.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayText(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}
			if ("tel".equals(scheme)) {
				// The number is normalized before conversion; the launch result is ignored and
				// true is returned either way.
				launchIntent(Intent.ACTION_DIAL, UriConverter.convert(UriChecks.normalize(uri), 5432), R.string.dialer_not_available);
				return true;
			} else if (!useExternalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchSchemeIntent(UriConverter.convert(uri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			// A URL that should stay in the view returns false and loads there; any other is
			// converted and opened outside, and a missing app only shows a toast. Any other
			// exception falls to the fallback, which names externalUri only when the conversion
			// succeeded.
			if (useExternalHandling) {
				// do external link handling
				Uri externalUri = null;
				String externalUrl = null;
				try {
					if (UriChecks.shouldStayInWebView(uri)) {
						lastUrl = url;
						return false;
					}
					externalUri = UriConverter.toExternal(uri);
					externalUrl = externalUri.toString();
					try {
						IntentHelper.openUrl(view.getContext(), externalUrl);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					// lastUrl takes the converted URL, so an about:blank replay uses it.
					lastUrl = externalUrl;
					return true;
				} catch (Exception e) {
				}
				// fallback handling
				if (UriChecks.shouldStayInWebView(uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.shorten(UriChecks.getDisplayText(uri))), Toast.LENGTH_SHORT).show();
					lastUrl = url;
				} else if (externalUri != null) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayText(externalUri)), Toast.LENGTH_SHORT).show();
					lastUrl = externalUrl;
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayText(uri)), Toast.LENGTH_SHORT).show();
					lastUrl = url;
				}
				return true;
			}
			// The asset directory root loads in the view without updating lastUrl.
			if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			}
			if ("about:blank".equalsIgnoreCase(url)) {
				// Replays the last recorded target when the view is sent to about:blank. Scheme
				// links (mivorio, tel, mailto, geo, market, vnd.youtube, sms, smsto) go back
				// through handleUrl; anything else is reloaded in the view.
				Uri lastUri = Uri.parse(lastUrl);
				boolean attemptedIntent = false;
				if (lastUri != null) {
					String lastScheme = lastUri.getScheme();
					if ("mivorio".equals(lastScheme) || "tel".equals(lastScheme)
							|| "mailto".equals(lastScheme) || "geo".equals(lastScheme)
							|| "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
							|| "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
						attemptedIntent = true;
					}
				}
				if (attemptedIntent) {
					// The replay's own result is ignored; true is returned either way so
					// about:blank itself is not loaded.
					handleUrl(view, lastUri);
				} else {
					view.loadUrl(lastUrl);
				}
				return true;
			}
			// Default case: remember the URL and let the view load it.
			lastUrl = url;
			return false;
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The app name resource is looked up only while appNameResId still holds -1.
		if (appNameResId == -1) {
			appNameResId = ThemeResolver.getAppNameResId(this);
		}
		setToolbarTitle(R.string.Website803762_activity_title);

		// Must run before onPageFinished, onPause or onResume call CookieSyncManager.getInstance.
		CookieSyncManager.createInstance(this);
		webView = findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		// The WebView setting is turned on only with the flag set; ChromeClient still decides each
		// prompt.
		if (geolocationEnabled) webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient(new NavigationClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Database files go under the app's own data directory, built from the package name.
		String databasePath = "/data/data/" + getPackageName() + "/databases/";
		webView.getSettings().setDatabasePath(databasePath);
		webView.getSettings().setDomStorageEnabled(true);
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().setAcceptFileSchemeCookies(true);
		// Mixed content mode and per-view third-party cookies need API 21.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// Zoom works by gesture only, since on-screen controls are hidden.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// Downloads are handed to an app that views the URL with its MIME type; if none exists,
		// the URL is opened through IntentHelper.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});
String pageUrl = "";
Intent intent = getIntent();
if (intent != null) {
	pageUrl = intent
			.getStringExtra("com.mivorio.dev872461.app1074912.NAVIGATION_PAGE");
}

if (pageUrl != null && !pageUrl.equals("")) {
	String assetUrl = "file:///android_asset/Website803762" + pageUrl;
	webView.loadUrl(assetUrl);
} else if (savedInstanceState != null) {
	webView.restoreState(savedInstanceState);
} else {
	webView.loadUrl(getString(R.string.Website803762_webview_content));
}
		// Places an ad in contentAdLayout once the page load has been started.
		AdLoader
				.loadAd(this, findViewById(R.id.contentAdLayout),
						AdConfig.AdPlacement.PLACEMENT_ACENTER);
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null) {
			// Pairs with restoreState in onCreate; skipped after a renderer loss has cleared
			// webView.
			webView.saveState(outState);
		}
	}
	MenuItem refreshItem;
	/**
	 * Expands the refresh item's action view to show loading; onPageFinished collapses it again.
	 */
	protected final void refreshMenuItem() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the WebView's history first and reaches the activity only when there is none.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public void onStart() {
		super.onStart();
	}
	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// Kept so page callbacks can expand or collapse the item later.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading) {
			refreshMenuItem();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
		switch (item.getItemId()) {
		case R.id.refresh:
			if (webView != null) {
				// Loading currentUrl instead of reloading brings back the real page after an error
				// has swapped in about:blank.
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
	public void onPause() {
		super.onPause();
		// Pauses the WebView, then stops cookie syncing; onResume reverses both steps.
		callWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	@Override
	public void onResume() {
		super.onResume();
		callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    @Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Reloads the ad in the same layout and placement used in onCreate.
		AdLoader.loadAd(this, findViewById(R.id.contentAdLayout),  AdConfig.AdPlacement.PLACEMENT_ACENTER);
	}



	// Invokes a no-argument WebView method by name via reflection.
	private void callWebViewMethod(String name) {
		// A null view, as after a renderer loss, is skipped; lookup and invocation exceptions are
		// caught, so a missing method only skips the call.
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(name);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
				// No such method.
			} catch (IllegalAccessException e) {
				// Illegal access.
			} catch (InvocationTargetException e) {
				// Invocation target exception.
			}
		}
	}
}
