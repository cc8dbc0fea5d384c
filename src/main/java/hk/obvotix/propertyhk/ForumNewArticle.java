/*
 * Lets a forum member write a new article through a web form that is loaded into a WebView by a
 * POST carrying the stored credentials. When the page navigates to a URL starting with
 * "sendtoapp", the client keeps its title, ismemonly and sid query values, then runs script that
 * reads the hidden message field and hands it to the JavaScript bridge. The bridge's submit checks
 * the lengths on the UI thread and starts a task that posts the article as JSON. Success sets
 * RESULT_OK and finishes the screen; failure shows the server's message or a default one.
 */
package hk.obvotix.propertyhk;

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

public class ForumNewArticle extends ABActivity {
	
	SharedPreferences app_preferences;
	private Activity activity;
	private WebView webview;
	/**
	 * Captured from the sendtoapp URL. They are set before the bridge's submit runs, because the
	 * navigation handler injects the script that calls submit only after storing them.
	 */
	private String articleFormTitle, articleFormIsmemonly, articleFormSid;
	/**
	 * Filled only by the bridge's submit, from the page's hidden message field.
	 */
	String articleFormMessage;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forumnewarticle);
		
		activity = this;
		
		app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
	
		webview = (WebView) findViewById(R.id.webview);
		webview.getSettings().setPluginState(WebSettings.PluginState.ON);
		webview.getSettings().setUseWideViewPort(true);
		webview.getSettings().setJavaScriptEnabled(true);
		// The name "articleForm" is what the script injected in shouldOverrideUrlLoading calls as
		// window.articleForm.
		webview.addJavascriptInterface(new ReplyFormJavaScriptInterface(ForumNewArticle.this), "articleForm");
		webview.getSettings().setLoadWithOverviewMode(true);
		webview.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		// The page cannot read file URLs or local files.
		webview.getSettings().setAllowFileAccessFromFileURLs(false);
		webview.getSettings().setAllowUniversalAccessFromFileURLs(false);
		webview.getSettings().setAllowFileAccess(false);
		
		webview.setWebChromeClient(new WebChromeClient() {  
			   @Override   
			   public void onProgressChanged(WebView view, int progress) {
			      // The loading layout stays until the page reports full progress; then the
			      // WebView is shown.
			      if (progress == 100) {
			    	 findViewById(R.id.layoutLoading).setVisibility(View.GONE);
			    	 webview.setVisibility(View.VISIBLE);
			      }
			   }   
			});
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
				
		        // Returning true for every URL keeps the WebView on the posted form page: only
		        // sendtoapp links do anything, and all others are dropped.
		        if(url != null && url.startsWith("sendtoapp")) {
		        	Uri uri = Uri.parse(url);
		        	
		        	articleFormTitle = uri.getQueryParameter("title");
		        	articleFormIsmemonly = uri.getQueryParameter("ismemonly");
		        	articleFormSid = uri.getQueryParameter("sid");
		        	// Only ismemonly gets a default; a missing title or sid stays null.
		        	if (articleFormIsmemonly == null)
		        		articleFormIsmemonly = "";
		        	
		
		        	// The script reads the hidden field and calls the bridge, which lands in
		        	// ReplyFormJavaScriptInterface.submit with the message text.
		        	view.loadUrl("javascript:window.articleForm.submit(document.getElementById('hdnmessage').value);");
		        }
		        return true;
		       }
			});
		
		webview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Giving the WebView focus on a tap lets its text fields receive input; returning
                // false leaves the touch to the WebView's own handling.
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
	
		String sessionid = app_preferences.getString("forum_sessionid", "");
		String usrid = app_preferences.getString("forum_usrid", "");
		String password = app_preferences.getString("forum_password", "");
		String level = app_preferences.getString("forum_level", "");
		String authcode = app_preferences.getString("forum_authcode", "");
		
		// Device info travels in the query string while the credentials go in the body, each value
		// encoded with Uri.encode so that an & or = inside it cannot split a field.
		String url = "https://app.forumsite.example/app/rss/forumarticle.php" + "?" + Utils.getDeviceInfoUrl(activity) + "&op=articleadd";
		String postData = "sessionid=" + Uri.encode(sessionid) +
				"&usrid=" + Uri.encode(usrid) +
				"&password=" + Uri.encode(password) +
				"&level=" + Uri.encode(level) +
				"&authcode=" + Uri.encode(authcode);

		webview.postUrl(url, postData.getBytes());
		
	}

	@Override
	public void onStart() {
		super.onStart();	
	}
	
	public void btnCancelOnClick(View v) {
		finish();
	}
	
	/**
	 * Posts the new article; the outcome comes from the reply's success flag and message.
	 */
	protected class ForumAddArticleSubmitTask extends AsyncTask<Context, Integer, String> {
		ProgressDialog progressDialog;
		public boolean isSuccess = false;
		String sessionid, usrid, password, level, authcode;
		private String errorMessage = "";
		String title, message, ismemonly, sid;

		ForumAddArticleSubmitTask(String title, String message, String ismemonly, String sid) {
			super();
			
			this.title = title;
			this.message = message;
			this.ismemonly = ismemonly;
			this.sid = sid;
		}

		@Override
		protected String doInBackground(Context... params) {
			JSONObject jsonobj = new JSONObject();
			try {

				sessionid = app_preferences.getString("forum_sessionid", "");
				usrid = app_preferences.getString("forum_usrid", "");
				password = app_preferences.getString("forum_password", "");
				level = app_preferences.getString("forum_level", "");
				authcode = app_preferences.getString("forum_authcode", "");

				jsonobj.put("os", "android");
				jsonobj.put("sessionid", sessionid);
				jsonobj.put("usrid", usrid);
				jsonobj.put("password", password);
				jsonobj.put("level", level);
				jsonobj.put("authcode", authcode);
				jsonobj.put("op", "articleadd");
				jsonobj.put("title", title);
				jsonobj.put("message", message);
				jsonobj.put("ismemonly", ismemonly);
				jsonobj.put("sid", sid);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			String url = "https://app.forumsite.example/app/rss/forumarticleupdate.php";
			JSONParser jParser = new JSONParser();
			String json = jParser.getUrl(url, 2, jsonobj);
			
			if (json != null) {
				try {
					JSONObject jsonobj2 = new JSONObject(json);
					JSONObject results = jsonobj2.getJSONObject("results");

					isSuccess = results.getString("success").equalsIgnoreCase("1");
					// If the reply has no message key, the JSONException path returns XMLERROR;
					// errorMessage then stays empty and onPostExecute falls back to its default
					// text.
					errorMessage = results.getString("message");
				
					return "COMPLETE";
				} catch (JSONException e) {
					e.printStackTrace();
					return "XMLERROR";
				}

			}
			else {
				Log.e("JSONParser", "Couldn't get any data from the url = " + url);
				return "XMLERROR";
			}

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// initialize progress dialog
			progressDialog = ProgressDialog.show(activity, "", "送出中...");
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(final String result) {
			super.onPostExecute(result);
			
			progressDialog.dismiss();
			
			// A failed download or parse leaves isSuccess false, so it lands here too.
			if (!isSuccess) {			
				if (errorMessage.length() == 0)
					errorMessage = "無法送出新題目";
				
				AlertDialog.Builder alert = new AlertDialog.Builder(activity);
				alert.setTitle(errorMessage);
				alert.setPositiveButton("確定", null);
				alert.create().show();
				return;
			}
			
		    // On success the screen finishes at once with RESULT_OK, with no confirmation alert.
		    Intent returnIntent = new Intent();
			activity.setResult(Activity.RESULT_OK, returnIntent);
			activity.finish();					
		}
	}

	class ReplyFormJavaScriptInterface {
	    private Context context;
	 
	    ReplyFormJavaScriptInterface(Context c) {
	        context = c;
	    }
	 
	    @JavascriptInterface
	    public void submit(final String message) {
	    	// the page calls this on its own thread: the dialogs and the task belong to the UI thread
	    	runOnUiThread(new Runnable() {
	    	public void run() {
	    	articleFormMessage = message;
	    	
	    	String error = "";
	    	// Checks run in order and the first failure wins: the title must be 1 to 50 characters
	    	// and the message 1 to 100000, so a 51-character title is rejected before the message
	    	// is examined.
	    	if (articleFormTitle.length() == 0) 
	    		error = "請輸入標目";
	    	else if (articleFormTitle.length() > 50) 
	    		error = "標目不可超過50個字";
	    	else if (articleFormMessage.length() == 0) 
	    		error = "請輸入內容";
	    	else if (articleFormMessage.length() > 100000) 
	    		error = "內容太長";
	    	
	    	if (error.length() != 0) {
				AlertDialog.Builder alert = new AlertDialog.Builder(activity);
				alert.setMessage(error);
				alert.setPositiveButton("確定", null);
				alert.create().show();
	        	return;
	    	}	
	    	
	    	// A new task per submit, since an AsyncTask runs only once.
	    	ForumAddArticleSubmitTask mTask = new ForumAddArticleSubmitTask(articleFormTitle, articleFormMessage, articleFormIsmemonly, articleFormSid);
			mTask.execute(new Context[] { activity });
	    	}
	    	});
	    }
	}
}
