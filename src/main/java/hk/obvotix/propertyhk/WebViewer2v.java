package hk.obvotix.propertyhk;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

/**
 * Shows the page at "link" under the title "title", with no analytics and no banner. The pages
 * shown here are made for the app, so their links are followed in this view.
 */
public class WebViewer2v extends ABComActivity {
	private WebView myWebView;
	private String pTitle, pLink;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webviewer2v);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			pTitle = extras.getString("title");
			pLink = extras.getString("link");
		}

		((TextView) findViewById(R.id.textTopBarTitle)).setText(pTitle);

		myWebView = (WebView) findViewById(R.id.webviewContent);
		myWebView.getSettings().setJavaScriptEnabled(true);

		myWebView.getSettings().setAllowFileAccessFromFileURLs(false);
		myWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		myWebView.getSettings().setAllowFileAccess(false);

		myWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// The loading overlay hides only once the page reports 100, never partway.
				if (progress == 100) {
					findViewById(R.id.layoutLoading).setVisibility(View.GONE);
				}
			}
		});
		// A plain WebViewClient makes the view load followed links itself. Without any client, the
		// platform hands them to another app.
		myWebView.setWebViewClient(new WebViewClient());

		// With no "link" extra nothing loads, so the overlay stays up.
		if (pLink != null) myWebView.loadUrl(pLink);
	}
}
