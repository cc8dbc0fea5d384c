/*
 * Abstract base activity that reapplies the locale from Language when it changes and drives a
 * WebView ad banner. A call to showBanner records the ad id and arms a 100 ms timer, whose task
 * runs loadBanner on the UI thread to set up the WebView once and load the ad URL. After the ad
 * page finishes, a script hands its hidden field values to the AdBanner interface, and a nonzero
 * loadTimes opens the banner through showBannerThread, which can also arm a timer that calls
 * hideBanner. hideBanner does nothing here, so closing the banner depends on an override.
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

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public abstract class ABComActivity extends AppCompatActivity {
    /**
     * Each timer is cancelled and set to null before a new one is armed.
     */
    protected Timer timerShowBanner, timerHideBanner;
    /**
     * detectBannerClick is false during the ad page's own load and true once onPageFinished has
     * seen it.
     */
    protected boolean hasAdBanner, detectBannerClick;
    /**
     * Values read from the ad page; displayInterval is in seconds and zero means no automatic
     * hide.
     */
    protected int adBannerHeight, loadTimes = 0, displayInterval = 0;
    protected float adscreenScale;
    /**
     * While clickRef is empty, any resource load after a touch is taken as a click.
     */
    protected String adid, adurl, clickRef = "";
    protected WebView webviewAdBanner;
    /**
     * Null until the first resume, so that resume always applies the locale.
     */
    private Locale locale;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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
        // Locale is reapplied before super.onResume so the screen resumes in the current language.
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

        // false keeps adid; the hide timer passes true.
        if (hasAdBanner) hideBanner(false);
    }

    //ADs code
    public void initAdBanner() {
        hasAdBanner = true;
        adscreenScale = getResources().getDisplayMetrics().density;
        // Density 3.0 gives a 300 px banner.
        adBannerHeight = (int) (100 * adscreenScale);
        webviewAdBanner = findViewById(R.id.webviewAdBanner);
        webviewAdBanner.getSettings().setJavaScriptEnabled(true);
        webviewAdBanner.getSettings().setAllowFileAccessFromFileURLs(false);
        webviewAdBanner.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webviewAdBanner.getSettings().setAllowFileAccess(false);
        webviewAdBanner.addJavascriptInterface(new AdBannerJavaScriptInterface(this), "AdBanner");
        webviewAdBanner.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
                // getType above zero means a touch hit something in the page; the load is then
                // sent to an external viewer and stopped in the WebView.
                if (detectBannerClick && view.getHitTestResult() != null && view.getHitTestResult().getType() > 0
                        && (clickRef.length() == 0 || url.contains(clickRef))) {
                    view.getContext().startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    view.stopLoading();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The script runs only for the ad page and reports displayInterval last, after
                // loadTimes is stored.
                if (url.contains("https://app.adserver.example/mobile/rss/ad/")) {
                    detectBannerClick = true;
                    webviewAdBanner.loadUrl("javascript:window.AdBanner.getLoadTimes(document.getElementById('loadTimes').value);window.AdBanner.getClickRef(document.getElementById('clickRef').value);window.AdBanner.getDisplayInterval(document.getElementById('displayInterval').value);");
                }
            }
        });
    }

    public void showBanner(String adid) {
        this.adid = adid;

        // After initAdBanner has run, only adid is updated and no load is scheduled.
        if (hasAdBanner) return;

        if (timerShowBanner != null) {
            timerShowBanner.cancel();
            timerShowBanner = null;
        }

        timerShowBanner = new Timer();
        // ShowBannerTask fires on the Timer's thread and hands loadBanner to the UI thread.
        timerShowBanner.schedule(new ShowBannerTask(), 100);
    }

    public void loadBanner() {
        if (timerShowBanner != null) {
            timerShowBanner.cancel();
            timerShowBanner = null;
        }

        // The WebView is set up lazily on the first load.
        if (!hasAdBanner) initAdBanner();

        adurl = getResources().getString(R.string.adurl) + adid + "&" + Utils.getDeviceInfoUrl(this);
        // Reset so resources of the new ad page are not handled as taps until it finishes.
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
                if (displayInterval > 0) {
                    if (timerHideBanner != null) {
                        timerHideBanner.cancel();
                        timerHideBanner = null;
                    }

                    timerHideBanner = new Timer();
                    // E.g. displayInterval 10 closes the banner after 10000 ms.
                    timerHideBanner.schedule(new HideBannerTask(), displayInterval * 1000);
                }

                //simple show animation
                View mainView = findViewById(R.id.viewAdBanner);
                // Animates the banner container from zero height to adBannerHeight.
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
            // Runs on the Timer thread; timerHideBanner moves the hide to the UI thread.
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
            // JavaScript interface calls arrive off the UI thread; a non-numeric value throws
            // NumberFormatException.
            ABComActivity.this.loadTimes = Integer.valueOf(loadTimes);
        }

        @JavascriptInterface
        public void getClickRef(String clickRef) {
            ABComActivity.this.clickRef = clickRef;
        }

        @JavascriptInterface
        public void getDisplayInterval(String displayInterval) {
            ABComActivity.this.displayInterval = Integer.valueOf(displayInterval);

            // The banner opens only when loadTimes is nonzero.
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
        // MainActivity opens on top of this screen, which stays in the back stack.
        startActivity(new Intent(ABComActivity.this, MainActivity.class));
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
}
