/*
 * Base activity that keeps the screen's locale in step with Language and runs a WebView ad banner.
 * showBanner stores an ad id and starts a 100 ms timer whose task calls loadBanner on the UI
 * thread, and loadBanner builds the ad URL and loads it into the WebView. When the ad page
 * finishes, injected JavaScript passes loadTimes, clickRef and displayInterval back through the
 * AdBanner interface, which can call showBannerThread to grow the banner open and schedule
 * hideBanner. Screen views go to the analytics tracker fetched in onCreate.
 */
package hk.obvotix.propertyhk;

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

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class ABActivity extends AppCompatActivity {
    AnalyticsApplication application;
    Tracker mTracker;
    /**
     * timerShowBanner delays the first load and timerHideBanner closes the banner after
     * displayInterval seconds; each is cancelled and nulled before it is replaced.
     */
    protected Timer timerShowBanner, timerHideBanner;
    /**
     * hasAdBanner turns true once initAdBanner has set up the WebView; detectBannerClick stays
     * false while the ad page itself loads, so its own resources are not taken as clicks.
     */
    protected boolean hasAdBanner, detectBannerClick;
    /**
     * loadTimes and displayInterval come from the ad page: a zero loadTimes keeps the banner
     * closed, and a zero displayInterval leaves it open with no hide timer.
     */
    protected int adBannerHeight, loadTimes = 0, displayInterval = 0;
    protected float adscreenScale;
    /**
     * Substring a tapped URL must contain; while it is empty, every load after a touch counts as a
     * click.
     */
    protected String adid, adurl, clickRef = "";
    protected WebView webviewAdBanner;
    /**
     * Last locale applied; null until the first resume, which forces the first apply.
     */
    private Locale locale;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = (AnalyticsApplication) getApplication();
        // The tracker is read here, so setAnalytics only works after onCreate has run.
        mTracker = application.getDefaultTracker();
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
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        locale = Language.getLocale(this);
        Language.setLocale(this, Language.getLocale(this));
    }

    @Override
    public void onResume() {
        // Reapplies the locale before super.onResume when the chosen language changed while this
        // screen was in the background.
        if (locale == null || !locale.equals(Language.getLocale(this)))
            onChangeLocale();

        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();

        //cancel timers
        if (timerShowBanner != null) {
            timerShowBanner.cancel();
            timerShowBanner = null;
        }

        // Passing false keeps adid, while the hide timer passes true.
        if (hasAdBanner) hideBanner(false);
    }

    //ADs code
    public void initAdBanner() {
        hasAdBanner = true;
        adscreenScale = getResources().getDisplayMetrics().density;
        // 100 dp in pixels, e.g. density 2.0 gives 200 px.
        adBannerHeight = (int) (100 * adscreenScale);
        webviewAdBanner = findViewById(R.id.webviewAdBanner);
        webviewAdBanner.getSettings().setJavaScriptEnabled(true);
        webviewAdBanner.getSettings().setAllowFileAccessFromFileURLs(false);
        webviewAdBanner.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webviewAdBanner.getSettings().setAllowFileAccess(false);
        // The ad page reaches the inner interface as window.AdBanner.
        webviewAdBanner.addJavascriptInterface(new AdBannerJavaScriptInterface(this), "AdBanner");
        webviewAdBanner.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
                // A hit test type above zero means the user touched the page, so a matching
                // resource load then is handled as a tap on the ad: the URL opens in an external
                // viewer and the WebView stops loading it.
                if (detectBannerClick && view.getHitTestResult() != null && view.getHitTestResult().getType() > 0
                        && (clickRef.length() == 0 || url.contains(clickRef))) {
                    view.getContext().startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    view.stopLoading();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Only when the ad page finishes does the script read its three hidden fields;
                // getDisplayInterval is called last so loadTimes is already stored when it decides
                // whether to show.
                if (url.contains("https://app.adserver.example/mobile/rss/ad/")) {
                    detectBannerClick = true;
                    webviewAdBanner.loadUrl("javascript:window.AdBanner.getLoadTimes(document.getElementById('loadTimes').value);window.AdBanner.getClickRef(document.getElementById('clickRef').value);window.AdBanner.getDisplayInterval(document.getElementById('displayInterval').value);");
                }
            }
        });
    }

    public void showBanner(String adid) {
        this.adid = adid;

        // Once the WebView is set up, later calls only record adid for a later loadBanner.
        if (hasAdBanner) return;

        if (timerShowBanner != null) {
            timerShowBanner.cancel();
            timerShowBanner = null;
        }

        timerShowBanner = new Timer();
        // The task runs on the Timer's thread, so ShowBannerTask moves loadBanner back to the UI
        // thread.
        timerShowBanner.schedule(new ShowBannerTask(), 100);
    }

    public void loadBanner() {
        if (timerShowBanner != null) {
            timerShowBanner.cancel();
            timerShowBanner = null;
        }

        if (!hasAdBanner) initAdBanner();

        // The URL joins the adurl resource, the ad id and the device info query, with an ampersand
        // before the last.
        adurl = getResources().getString(R.string.adurl) + adid + "&" + Utils.getDeviceInfoUrl(this);
        detectBannerClick = false;
        webviewAdBanner.loadUrl(adurl);
    }

    class ShowBannerTask extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadBanner();
                }
            });
        }
    }

    public void showBannerThread() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // displayInterval is in seconds, e.g. 5 schedules HideBannerTask after 5000 ms.
                if (displayInterval > 0) {
                    if (timerHideBanner != null) {
                        timerHideBanner.cancel();
                        timerHideBanner = null;
                    }

                    timerHideBanner = new Timer();
                    timerHideBanner.schedule(new HideBannerTask(), displayInterval * 1000);
                }

                //simple show animation
                View mainView = findViewById(R.id.viewAdBanner);
                // Grows the banner container from 0 to adBannerHeight.
                ResizeAnimation a = new ResizeAnimation(mainView, 0, adBannerHeight);
                mainView.startAnimation(a);

                ViewGroup mainLayout = findViewById(R.id.viewMainLayout);
                mainLayout.invalidate();
            }
        });
    }

    public void hideBanner(boolean clearAdid) {
        // Do nothing, just override
    }

    class HideBannerTask extends TimerTask {
        @Override
        public void run() {
            // Timer callbacks run off the UI thread, so the hide goes through runOnUiThread.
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

    class AdBannerJavaScriptInterface {
        private Context context;

        AdBannerJavaScriptInterface(Context c) {
            context = c;
        }

        @JavascriptInterface
        public void getLoadTimes(String loadTimes) {
            // Text that is not a whole number makes Integer.valueOf throw NumberFormatException.
            ABActivity.this.loadTimes = Integer.valueOf(loadTimes);
        }

        @JavascriptInterface
        public void getClickRef(String clickRef) {
            ABActivity.this.clickRef = clickRef;
        }

        @JavascriptInterface
        public void getDisplayInterval(String displayInterval) {
            ABActivity.this.displayInterval = Integer.valueOf(displayInterval);

            // A zero loadTimes leaves the banner closed.
            if (loadTimes != 0) showBannerThread();
        }
    }
    //END ADs code

    public void btnMoreOnClick(View view) {
        // Do nothing, just override
    }

    public void btnBackOnClick(View view) {
        onBackPressed();
    }

    public void btnBackMainMenuOnClick(View view) {
        // Starts MainActivity without finishing this screen.
        startActivity(new Intent(ABActivity.this, MainActivity.class));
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

    public void setAnalytics(String name) {
        // Sends one screen view hit tagged with name.
        mTracker.setScreenName(name);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
