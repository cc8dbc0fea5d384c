/*
 * Loads a forum article's edit page into a WebView and sends the edited article back to the
 * server. onCreate posts the stored forum credentials to the edit page. When the page navigates to
 * a sendtoapp URL, the WebViewClient stores that URL's title and ismemonly parameters in activity
 * fields and runs script that passes the hidden message field to the articleForm bridge. The
 * bridge validates on the UI thread and starts ForumEditArticleSubmitTask, which posts a JSON
 * request in the background and, on success, returns RESULT_OK and closes the activity.
 */
package hk.obvotix.propertyhk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONException;
import org.json.JSONObject;

public class ForumEditArticle extends ABActivity {
	
	/**
	 * Same object as this, kept so the inner bridge and task can use it as the dialog context and
	 * can finish it.
	 */
	private Activity activity;
	private WebView webview;
	SharedPreferences app_preferences;

	/**
	 * Read from the launching intent's extras; both stay null when it has none, and both go to the
	 * edit page URL and to the submit request.
	 */
	private String id;
	private String sid;

	/**
	 * Form state is filled in two steps: title and ismemonly by the sendtoapp URL handler, then
	 * message by the bridge's submit, which then checks title and message.
	 */
	private String articleFormMessage;
	private String articleFormTitle;
	private String articleFormIsmemonly;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.forumeditarticle);
        
	    Bundle extras = getIntent().getExtras(); 
	    if(extras !=null) {
	    	id = extras.getString("id");
	    	sid = extras.getString("sid");
	    }
	    
		activity = this;
		app_preferences = PreferenceManager.getDefaultSharedPreferences(this);

        webview = (WebView) findViewById(R.id.webview);
		webview.getSettings().setPluginState(android.webkit.WebSettings.PluginState.ON);
        webview.getSettings().setUseWideViewPort(true);
        // Script is required both by the bridge registered next and by the javascript: URL the
        // handler loads; page script reaches the bridge as window.articleForm.
        webview.getSettings().setJavaScriptEnabled(true);
		webview.addJavascriptInterface(new ReplyFormJavaScriptInterface(this), "articleForm");
		webview.getSettings().setLoadWithOverviewMode(true);
		webview.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		webview.getSettings().setAllowFileAccessFromFileURLs(false);
		webview.getSettings().setAllowUniversalAccessFromFileURLs(false);
		webview.getSettings().setAllowFileAccess(false);

		webview.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int newProgress) {
            	// The loading panel stays up until progress reaches 100, and then the WebView is
            	// shown in its place.
            	if (newProgress == 100) {
          	        findViewById(R.id.layoutLoading).setVisibility(View.GONE);
           	        webview.setVisibility(View.VISIBLE);
                }
           }
       });
        
        webview.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
				// Every URL returns true, so the WebView never follows a link itself, and only
				// sendtoapp URLs are acted on. For example, a sendtoapp URL with title=Hi and no
				// ismemonly stores the title "Hi" and ismemonly "", because a missing parameter is
				// turned into an empty string.
				if (url != null && url.startsWith("sendtoapp")) {
       	        	Uri uri = Uri.parse(url);
       	        	articleFormTitle = uri.getQueryParameter("title");
       	        	articleFormIsmemonly = uri.getQueryParameter("ismemonly");
       	        	if (articleFormIsmemonly == null) articleFormIsmemonly = "";
	        		// The message comes through the bridge rather than the URL; title and flag are
	        		// stored first because submit reads them when it runs.
	        		view.loadUrl("javascript:window.articleForm.submit(document.getElementById('hdnmessage').value);");
       	        	return true;
				} else {
					return true;
				}	
            }
        });
        
        // Gives the WebView focus on press and release when it lacks it; returning false leaves
        // the event to the WebView's own handling.
        webview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                             v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });
        
        // Any missing preference is sent as an empty value.
        String sessionid = app_preferences.getString("forum_sessionid", "");
        String usrid = app_preferences.getString("forum_usrid", "");
        String password = app_preferences.getString("forum_password", "");
        String level = app_preferences.getString("forum_level", "");
        String authcode = app_preferences.getString("forum_authcode", "");

        String url = "https://app.forum-host.example/app/rss/forumarticle.php?"
        	+ Utils.getDeviceInfoUrl(this)
        	+ "&op=articleedit&id=" + Uri.encode(id) + "&sid=" + Uri.encode(sid);
        // Each value is percent-encoded by Uri.encode (a space becomes %20), so the body is plain
        // ASCII whatever charset getBytes uses.
        String postData = "sessionid=" + Uri.encode(sessionid) + "&usrid=" + Uri.encode(usrid) + "&password=" + Uri.encode(password) + "&level=" + Uri.encode(level) + "&authcode=" + Uri.encode(authcode);
    			
        // Credentials go in the POST body, while the article id, sid and device info go in the
        // query string.
        webview.postUrl(url, postData.getBytes());
    }
	    
	public void onStart() {
		super.onStart();
	}
	
	/**
	 * Closes without setting a result, so the caller receives RESULT_CANCELED.
	 */
	public void btnCancelOnClick(View v) {
		finish();
	}
	
	class ReplyFormJavaScriptInterface {
	    private Context context;
	    
	    ReplyFormJavaScriptInterface(Context c) {
	        this.context = c;
	    }
	    
	    @JavascriptInterface
	    public void submit(final String message) {
	    	// the page calls this on its own thread: the dialogs and the task belong to the UI thread
	    	runOnUiThread(new Runnable() {
	    	public void run() {
	    	articleFormMessage = message;

			// Checks run in order and the first failure wins: a 50-character title passes and 51
			// fails, and a message of 100001 characters is rejected.
			String error = "";
	    	if (articleFormTitle.length() == 0) {
				error = "請輸入標目";
	    	} else if (articleFormTitle.length() > 50) {
				error = "標目不可超過50個字";
	    	} else if (articleFormMessage.length() == 0) {
				error = "請輸入內容";
	    	} else if (articleFormMessage.length() > 100000) {
				error = "內容太長";
	    	}
			// An error shows one dialog and starts no task, leaving the page as it is for another
			// try.
			if (error.length() != 0) {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
				alertDialog.setMessage(error);
				alertDialog.setPositiveButton("確定", null);
   	        	alertDialog.create().show();
			} else {
				// Current values are passed into the task here, so a later sendtoapp does not
				// change a submit already running.
				new ForumEditArticleSubmitTask(id, articleFormTitle, articleFormMessage, articleFormIsmemonly, sid).execute(activity);
			}
	    	}
	    	});
	    }
	}

	/**
	 * Sends one edit; the outcome is set in isSuccess and errorMessage on the worker thread and
	 * read in onPostExecute on the UI thread.
	 */
	protected class ForumEditArticleSubmitTask extends AsyncTask<Context, Integer, String>
	{
		ProgressDialog progressDialog;

		/**
		 * Stays false unless the server's results.success equals "1" ignoring case, so "0" or
		 * "true" both count as failure.
		 */
		boolean isSuccess = false;
    	private String errorMessage = "";
		private String sessionid;
		private String usrid;
		private String password;
		private String level;
		private String authcode;
    	
		String id;
		String sid;
		String title;
    	String message;
		String ismemonly;
    		    	
		ForumEditArticleSubmitTask(String id, String title, String message, String ismemonly, String sid) {
			super();
			this.id = id;
			this.title = title;
			this.message = message;
			this.ismemonly = ismemonly;
			this.sid = sid;
		}

		@Override
		protected String doInBackground(Context... params) {
			
			JSONObject json = new JSONObject();
			try {
				// Credentials are read again here, so the request uses what the preferences hold
				// at submit time rather than at page load.
				sessionid = app_preferences.getString("forum_sessionid", "");
				usrid = app_preferences.getString("forum_usrid", "");
				password = app_preferences.getString("forum_password", "");
				level = app_preferences.getString("forum_level", "");
				authcode = app_preferences.getString("forum_authcode", "");

				json.put("os", "android");
				json.put("sessionid", sessionid);
				json.put("usrid", usrid);
				json.put("password", password);
				json.put("level", level);
				json.put("authcode", authcode);
				json.put("op","articleedit");
				json.put("id",id);
				json.put("sid",sid);
				json.put("title",title);
				json.put("message",message);
				json.put("ismemonly",ismemonly);				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			String url_select = "https://app.forum-host.example/app/rss/forumarticleupdate.php";
			
			JSONParser jParser = new JSONParser();
			// A null response is logged and reported as XMLERROR without changing isSuccess, so it
			// ends in the failure dialog.
			String JSONString = jParser.getUrl(url_select,2,json);
			
			if (JSONString != null) {
				try {
					JSONObject jObject = new JSONObject(JSONString);
					JSONObject jObjectParsed = null;
					
					// Expects a results object with success and message, and a missing key throws
					// and yields XMLERROR; success is set before message is read, so a reply with
					// success "1" and no message still leaves isSuccess true.
					jObjectParsed = jObject.getJSONObject("results");
					isSuccess = jObjectParsed.getString("success").equalsIgnoreCase("1");
					this.errorMessage = jObjectParsed.getString("message");
				} catch (JSONException e) {
					e.printStackTrace();
					return "XMLERROR";
				}
				
				return "COMPLETE";
			} else {
				Log.e("JSONParser", "Couldn't get any data from the url = " + url_select);
				return "XMLERROR";
			}
		}
		
	    @Override
	    protected void onPreExecute() { 
	        super.onPreExecute();
	        // Modal dialog shown on the UI thread before the request starts; onPostExecute
	        // dismisses it.
	        progressDialog = ProgressDialog.show(activity, "", "送出中..."); 
	    }

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			progressDialog.dismiss();
			
			// The result string is not read; isSuccess alone picks the branch, and an empty server
			// message is replaced by a default text.
			if (!isSuccess) {
				if (errorMessage.length() == 0) errorMessage = "無法送出新題目";
	    		AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
	    		alertDialog.setTitle(errorMessage);
	    		alertDialog.setPositiveButton("確定", null);
	    		alertDialog.create().show();
			} else {
      			// An empty intent with RESULT_OK tells the caller the server accepted the edit.
      			Intent data = new Intent();
				activity.setResult(RESULT_OK,data);
				activity.finish();
			}			
		}
	}

}
