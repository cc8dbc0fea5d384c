/*
 * Loads an ad banner into a WebView, reports screen views to analytics and keeps the app's chosen
 * language applied. showBanner stores the ad id and, after a 100 ms Timer delay, runs loadBanner
 * on the UI thread, which sets up the WebView on first use and loads the ad URL. When the ad page
 * finishes, script passes its hidden fields through the AdBanner bridge, and the last one triggers
 * showBannerThread to expand the banner and possibly schedule its hiding. The locale recorded by
 * onChangeLocale is checked on each resume and applied again after configuration changes.
 */
package hk.obvotix.propertyhk;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class ABListActivity extends ListActivity {

	/**
	 * True once initAdBanner has run; after that showBanner only stores the ad id and starts no
	 * new load.
	 */
	protected boolean hasAdBanner;
	Tracker mTracker;
	AnalyticsApplication application;
	protected String adid;
	protected String adurl;
	protected float adscreenScale;
	protected int adBannerHeight;
	protected WebView webviewAdBanner;
	protected Timer timerHideBanner;
	protected Timer timerShowBanner;
	/**
	 * Value the ad page supplies; zero means the banner is not expanded when its settings arrive.
	 */
	protected int loadTimes;
	protected int displayInterval;
	/**
	 * Substring a tapped URL must contain to be opened externally; the empty default accepts every
	 * URL.
	 */
	protected String clickRef = "";
	/**
	 * Gates tap handling so resource loads made while the ad page is still loading are ignored.
	 */
	protected boolean detectBannerClick;
	/**
	 * Last locale applied; null until the first resume, which forces onChangeLocale then.
	 */
	private Locale locale = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Obtain the shared Tracker instance.
		application = (AnalyticsApplication) getApplication();
		mTracker = application.getDefaultTracker();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
		// A configuration change can reset the resources' locale, so the language setting is
		// applied again.
		locale = Language.getLocale(this);
		Language.setLocale(this, Language.getLocale(this));
	}

	@Override
	public void onResume() {
		// Applied before super.onResume whenever nothing was applied yet or the stored language
		// has changed since.
		if (locale == null || !locale.equals(Language.getLocale(this))) {
			onChangeLocale();
		}
		super.onResume();
	}

	public void onChangeLocale() {
		locale = Language.getLocale(this);
		Language.setLocale(this, Language.getLocale(this));
	}

	@Override
	public void onStart() {
		super.onStart();
	}


	@Override
	public void onStop() {
		super.onStop();
		// Stops a scheduled show so loadBanner cannot run once the screen is no longer visible.
		if (timerShowBanner != null) {
			timerShowBanner.cancel();
			timerShowBanner = null;
		}
		if (hasAdBanner) {
			hideBanner(false);
		}
	}

	public void initAdBanner() {
		hasAdBanner = true;

		adscreenScale = getResources().getDisplayMetrics().density;
		// Converts 100 dp to pixels, e.g. density 3.0 yields 300.
		adBannerHeight = (int) (100 * adscreenScale);

		webviewAdBanner = (WebView) findViewById(R.id.webviewAdBanner);
		webviewAdBanner.getSettings().setJavaScriptEnabled(true);
		webviewAdBanner.getSettings().setAllowFileAccessFromFileURLs(false);
		webviewAdBanner.getSettings().setAllowUniversalAccessFromFileURLs(false);
		webviewAdBanner.getSettings().setAllowFileAccess(false);
		webviewAdBanner.addJavascriptInterface(new AdBannerJavaScriptInterface(this), "AdBanner");
		webviewAdBanner.setWebViewClient(new WebViewClient() {
			public void onLoadResource(WebView view, String url) {
				if (detectBannerClick) {
					if (view.getHitTestResult() != null) {
						// A hit-test type above zero marks a touched link or image, separating a
						// tap from the page's own loading.
						if (view.getHitTestResult().getType() > 0) {
							if (clickRef.length() == 0 || url.contains(clickRef)) {
								// Hands the tapped URL to an outside viewer and halts it in the
								// WebView.
								view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
								view.stopLoading();
							}
						}
					}
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (url.contains("https://app.adserver.example/mobile/rss/ad/")) {
					// From here on, resource loads that follow a tap count as banner clicks.
					detectBannerClick = true;
					// Read the banner settings from the ad page's hidden fields.
					webviewAdBanner
							.loadUrl("javascript:window.AdBanner.getLoadTimes(document.getElementById('loadTimes').value);window.AdBanner.getClickRef(document.getElementById('clickRef').value);window.AdBanner.getDisplayInterval(document.getElementById('displayInterval').value);");
				}
			}
		});
	}

	public void showBanner(String adid) {
		this.adid = adid;
		if (hasAdBanner) {
			return;
		}
		// Any earlier pending show is dropped, so only the latest call loads the banner.
		if (timerShowBanner != null) {
			timerShowBanner.cancel();
			timerShowBanner = null;
		}
		timerShowBanner = new Timer();
		timerShowBanner.schedule(new ShowBannerTask(), 100);
	}

	class ShowBannerTask extends TimerTask {
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					loadBanner();
				}
			});

		}
	}

	public void loadBanner() {
		if (timerShowBanner != null) {
			timerShowBanner.cancel();
			timerShowBanner = null;
		}
		if (!hasAdBanner) {
			initAdBanner();
		}
		// Built from the configured prefix, the ad id, "&" and the device query parameters.
		adurl = getResources().getString(R.string.adurl) + adid + "&" + Utils.getDeviceInfoUrl(this);

		// Cleared before loading so the new page's resource loads are not treated as taps.
		detectBannerClick = false;
		webviewAdBanner.loadUrl(adurl);
	}

	class AdBannerJavaScriptInterface {

		private Context context;

		AdBannerJavaScriptInterface(Context c) {
			context = c;
		}

		@JavascriptInterface
		public void getLoadTimes(String val) {
			// Called from a WebView background thread; a non-numeric value throws
			// NumberFormatException.
			loadTimes = Integer.valueOf(val);
		}

		@JavascriptInterface
		public void getClickRef(String val) {
			clickRef = val;
		}

		@JavascriptInterface
		public void getDisplayInterval(String val) {
			displayInterval = Integer.valueOf(val);
			// displayInterval is read last by the page script, so loadTimes is already known here.
			if (loadTimes != 0) {
				showBannerThread();
			}
		}
	}

	public void showBannerThread() {
		// Bridge calls arrive off the UI thread, so view work is posted to it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (displayInterval > 0) {
					if (timerHideBanner != null) {
						timerHideBanner.cancel();
						timerHideBanner = null;
					}
					timerHideBanner = new Timer();
					// Seconds to milliseconds, e.g. 10 becomes 10000; a newer timer replaces an
					// older one.
					timerHideBanner.schedule(new HideBannerTask(), displayInterval * 1000);
				}

				View v = findViewById(R.id.viewAdBanner);
				// Animates the banner container from zero to adBannerHeight.
				ResizeAnimation ra = new ResizeAnimation(v, 0, adBannerHeight);
				v.startAnimation(ra);

				ViewGroup vl = (ViewGroup) findViewById(R.id.viewMainLayout);
				vl.invalidate();
			}
		});
	}

	public void hideBanner(boolean anim) {

	}

	class HideBannerTask extends TimerTask {
		/**
		 * Executes on the Timer's thread; timerHideBanner moves the hide onto the UI thread.
		 */
		public void run() {
			timerHideBanner();
		}
	}

	public void timerHideBanner() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hideBanner(true);
			}
		});
	}

	public void btnMoreOnClick(View v) {
	}

	public void btnBackOnClick(View v) {
		onBackPressed();
	}

	public void btnBackMainMenuOnClick(View v) {
		startActivity(new Intent(this, MainActivity.class));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public void setAnalytics(String screenName) {
		// Names the screen on the shared tracker, then sends one screen-view hit.
		mTracker.setScreenName(screenName);
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

}
