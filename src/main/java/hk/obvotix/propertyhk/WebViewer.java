package hk.obvotix.propertyhk;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

/**
 * Shows the page at "link" under the title "title". The other extras are optional: pagewidth sets
 * the initial scale, zoomSupport (default true) allows zooming, overrideUrlLoading keeps followed
 * links in this view, goBackOnKeyDown lets the Back key walk the page history, trackerviewname and
 * adBannerID name the analytics screen and the banner.
 */
public class WebViewer extends ABActivity {
	private WebView myWebView;
	private String pTitle, pLink, pTrackerViewName, pAdBannerID;
	private int pPageWidth;
	/**
	 * True also when the intent has no extras.
	 */
	private boolean pZoomSupport = true;
	private boolean pOverrideUrlLoading, pGoBackOnKeyDown;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webviewer);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			pTitle = extras.getString("title");
			pLink = extras.getString("link");
			pPageWidth = extras.getInt("pagewidth", 0);
			pZoomSupport = extras.getBoolean("zoomSupport", true);
			pOverrideUrlLoading = extras.getBoolean("overrideUrlLoading", false);
			pGoBackOnKeyDown = extras.getBoolean("goBackOnKeyDown", false);
			pTrackerViewName = extras.getString("trackerviewname");
			pAdBannerID = extras.getString("adBannerID");
		}

		((TextView) findViewById(R.id.textTopBarTitle)).setText(pTitle);

		myWebView = (WebView) findViewById(R.id.webviewContent);
		myWebView.getSettings().setUseWideViewPort(true);
		myWebView.getSettings().setJavaScriptEnabled(true);
		myWebView.getSettings().setSupportZoom(pZoomSupport);
		myWebView.getSettings().setBuiltInZoomControls(pZoomSupport);

		myWebView.getSettings().setAllowFileAccessFromFileURLs(false);
		myWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		myWebView.getSettings().setAllowFileAccess(false);

		// The page is laid out for pagewidth px, so it is scaled to fill the display width.
		if (pPageWidth > 0) {
			// The scale is in percent. For example, a 1080 px display with pagewidth 540 gives
			// 1080 / 540 * 100 = 200. The division is in float because getDisplayWidth returns a
			// float.
			float x = Utils.getDisplayWidth(this) / pPageWidth * 100.0F;
			myWebView.setInitialScale((int) x);
		}

		myWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// The loading overlay is hidden only when progress reaches 100.
				if (progress == 100) {
					findViewById(R.id.layoutLoading).setVisibility(View.GONE);
				}
			}
		});

		// Without a WebViewClient a followed link leaves the app for the browser.
		if (pOverrideUrlLoading) {
			myWebView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Each followed link is loaded in this view; returning true means the WebView
					// does not handle the link itself.
					view.loadUrl(url);
					return true;
				}
			});
		}

		// Without a link the view stays blank.
		if (pLink != null) myWebView.loadUrl(pLink);
	}

	@Override
	public void onStart() {
		super.onStart();
		if (pTrackerViewName != null && pTrackerViewName.length() > 0) setAnalytics(pTrackerViewName);
		if (pAdBannerID != null) showBanner(pAdBannerID);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the page history only while there is an earlier page; otherwise the activity
		// handles it as usual.
		if (pGoBackOnKeyDown && keyCode == KeyEvent.KEYCODE_BACK && myWebView.canGoBack()) {
			myWebView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
