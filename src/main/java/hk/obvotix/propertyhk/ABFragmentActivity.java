/*
 * Loads an ad banner into a WebView and reports screen views to the shared analytics tracker.
 * showBanner records the ad id and, after a 100 ms Timer delay, loadBanner runs on the UI thread,
 * configuring the WebView on first use and loading the ad URL. When the ad page finishes, script
 * reads its hidden fields back through the AdBanner bridge, and the last field triggers
 * showBannerThread, which expands the banner view and may start a timer that hides it. The bridge,
 * timers and WebView client all share the banner fields, and onStop cancels any pending show.
 */
package hk.obvotix.propertyhk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Timer;
import java.util.TimerTask;

public class ABFragmentActivity extends FragmentActivity {

	/**
	 * Set once initAdBanner has configured the WebView; while true, showBanner only records the ad
	 * id and loadBanner skips setup.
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
	 * Written from the ad page; zero leaves the banner collapsed when the settings arrive.
	 */
	protected int loadTimes = 0;
	/**
	 * Seconds the banner stays expanded before the hide timer fires; zero or less starts no timer.
	 */
	protected int displayInterval = 0;
	/**
	 * Substring a tapped URL must contain to open outside the app; empty matches every URL.
	 */
	protected String clickRef = "";
	/**
	 * False while the ad page loads, so the page's own resource loads are not taken as taps.
	 */
	protected boolean detectBannerClick;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Obtain the shared Tracker instance.
		application = (AnalyticsApplication) getApplication();
		mTracker = application.getDefaultTracker();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Cancelling the pending show keeps loadBanner from running after the screen has stopped.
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
		// Banner height is 100 dp in pixels, e.g. density 2.0 gives 200 and 1.5 gives 150.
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
						// A hit-test type above zero means the user touched a link or image, so
						// this load follows a tap.
						if (view.getHitTestResult().getType() > 0) {
							if (clickRef.length() == 0 || url.contains(clickRef)) {
								// The URL opens in an outside viewer and the WebView stops loading
								// it, so the banner keeps showing the ad.
								view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
								view.stopLoading();
							}
						}
					}
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Only the ad server's page carries the settings fields; other pages leave click
				// detection unchanged.
				if (url.contains("https://app.adserver.example/mobile/rss/ad/")) {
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
		// Replacing any earlier timer collapses rapid calls into one load, 100 ms after the last
		// call.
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
		// Releases the fired show timer; a direct call also cancels a show that is still pending.
		if(timerShowBanner!=null){
			timerShowBanner.cancel();
			timerShowBanner = null;	
		}
		if (!hasAdBanner) {
			initAdBanner();
		}
		// The URL is the configured prefix, then the ad id, "&" and the device query parameters.
		adurl = getResources().getString(R.string.adurl) + adid + "&" + Utils.getDeviceInfoUrl(this);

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
			// Bridge methods run on a WebView background thread; a non-numeric value throws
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
			// The page script calls this last, so loadTimes is already set when it is tested here.
			if (loadTimes != 0) {
				showBannerThread();
			}
		}
	}

	public void showBannerThread() {
		// Posts to the UI thread because the bridge call arrives on another thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (displayInterval > 0) {
					if (timerHideBanner != null) {
						timerHideBanner.cancel();
						timerHideBanner = null;
					}
					timerHideBanner = new Timer();
					// The interval is in seconds, e.g. 5 becomes a 5000 ms delay; a new timer
					// replaces any earlier one.
					timerHideBanner.schedule(new HideBannerTask(), displayInterval * 1000);
				}

				View v = findViewById(R.id.viewAdBanner);
				// Expands the banner container from zero height to adBannerHeight.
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
		 * Runs on the Timer's thread, so timerHideBanner posts the hide to the UI thread.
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

		// The hide timer is released with the screen, so it never fires on a dead activity.
		if (timerHideBanner != null) {
			timerHideBanner.cancel();
			timerHideBanner = null;
		}
	}

	/**
	 * Sends one screen-view hit under the given name on the shared tracker.
	 */
	public void setAnalytics(String screenName) {
		mTracker.setScreenName(screenName);
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

}
