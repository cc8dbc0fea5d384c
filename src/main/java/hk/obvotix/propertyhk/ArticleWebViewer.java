/*
 * Everything is read from the intent once in onCreate, which configures the WebView and starts the
 * first load. The ad banner is requested on every onStart. A link picked in ArtList replaces the
 * page in the same WebView, and the loading overlay is shown again until the chrome client sees
 * progress 100.
 */
package hk.obvotix.propertyhk;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

/**
 * Shows an article or news page ("link", opened at "anchor" when one is given) under the title
 * "title". The more button lists the other articles of the same author (ArtList) and loads the one
 * picked.
 */
public class ArticleWebViewer extends ABActivity {
	private static final int ARTLIST_ACTIVITY_REQUEST_CODE = 100;

	private WebView myWebView;
	private String pTitle, pLink, pAnchor, pAuthor_code, pType, pAdBannerID;
	private int pPageWidth;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.articlewebviewer);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			pTitle = extras.getString("title");
			pLink = extras.getString("link");
			pAnchor = extras.getString("anchor");
			pAuthor_code = extras.getString("author_code");
			pType = extras.getString("type");
			// A missing pagewidth defaults to 0, which skips the initial-scale step below.
			pPageWidth = extras.getInt("pagewidth", 0);
			pAdBannerID = extras.getString("adBannerID");
		}

		((TextView) findViewById(R.id.textTopBarTitle)).setText(pTitle);

		myWebView = (WebView) findViewById(R.id.webviewContent);
		myWebView.getSettings().setUseWideViewPort(true);
		myWebView.getSettings().setJavaScriptEnabled(true);
		myWebView.getSettings().setBuiltInZoomControls(true);

		// Pages get no access to local files or file: URLs, even though JavaScript is on.
		myWebView.getSettings().setAllowFileAccessFromFileURLs(false);
		myWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		myWebView.getSettings().setAllowFileAccess(false);

		// The page is laid out for pagewidth px, so it is scaled to fill the display width.
		if (pPageWidth > 0) {
			// setInitialScale takes a percentage: for example, a 1440 px display and a 720 px page
			// give 200.
			float x = Utils.getDisplayWidth(this) / pPageWidth * 100.0F;
			myWebView.setInitialScale((int) x);
		}

		myWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// Only full progress hides the overlay; partial updates leave it showing.
				if (progress == 100) {
					findViewById(R.id.layoutLoading).setVisibility(View.GONE);
				}
			}
		});
		// A plain WebViewClient keeps tapped links inside this WebView instead of handing them to
		// a browser.
		myWebView.setWebViewClient(new WebViewClient());

		if (pLink != null) {
			// The anchor is added as a URL fragment only when it is non-empty; a null or empty
			// anchor loads the bare link.
			if (pAnchor != null && pAnchor.length() > 0)
				myWebView.loadUrl(pLink + "#" + pAnchor);
			else
				myWebView.loadUrl(pLink);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// No banner is requested unless the caller passed an ad banner ID.
		if (pAdBannerID != null) showBanner(pAdBannerID);
	}

	// Other articles by the same author
	@Override
	public void btnMoreOnClick(View view) {
		Intent intent = new Intent(ArticleWebViewer.this, ArtList.class);
		Bundle bundle = new Bundle();
		bundle.putString("header", pTitle);
		bundle.putString("author_code", pAuthor_code);
		bundle.putString("type", pType);
		intent.putExtras(bundle);
		// The request code lets onActivityResult tell ArtList's answer apart from other results.
		startActivityForResult(intent, ARTLIST_ACTIVITY_REQUEST_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		if (requestCode == ARTLIST_ACTIVITY_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				pLink = intent.getExtras().getString("link");
				// The old anchor belonged to the previous page, so it is dropped with it.
				pAnchor = null;
				// The overlay is shown again; the chrome client hides it when the new page reaches
				// 100.
				findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
				myWebView.loadUrl(pLink);
			}
		}
	}
}
