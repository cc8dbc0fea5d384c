/*
 * Loads a forum reply's edit page into a WebView and sends the edited reply to the server.
 * onCreate posts the stored credentials to the page, addressed by pid, sno and sid. A sendtoapp
 * navigation stores the nickname and ismemonly parameters, then script passes the hidden message
 * field to the replyForm bridge. The bridge validates on the UI thread and starts
 * ForumEditMessageSubmitTask, whose background JSON post ends either in an error dialog or in
 * RESULT_OK carrying sno back to the caller.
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

public class ForumEditMessage extends ABActivity {
	
	/**
	 * Same object as this, used as the dialog context and finished by the task on success.
	 */
	private Activity activity;
	private WebView webview;
	SharedPreferences app_preferences;

	/**
	 * All three come from the intent extras and stay null without them; pid is sent to the server
	 * under the key id.
	 */
	private String pid;
	private String sno;
	private String sid;

	/**
	 * Nickname and ismemonly are set by the URL handler before message is set by submit, and the
	 * checks in submit read nickname and message.
	 */
	private String replyFormMessage;
	private String replyFormNickname;
	private String replyFormIsmemonly;
	
	@SuppressLint("SetJavaScriptEnabled")
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.forumeditmessage);
        
	    Bundle extras = getIntent().getExtras(); 
	    if(extras !=null) {
	    	pid = extras.getString("pid");
	    	sno = extras.getString("sno");
	    	sid = extras.getString("sid");
	    }
	    
		activity = this;
		app_preferences = PreferenceManager.getDefaultSharedPreferences(this);

        webview = (WebView) findViewById(R.id.webview);
		webview.getSettings().setPluginState(android.webkit.WebSettings.PluginState.ON);
        webview.getSettings().setUseWideViewPort(true);
        // Needed for the replyForm bridge and for the javascript: URL run by the handler below.
        webview.getSettings().setJavaScriptEnabled(true);
        webview.addJavascriptInterface(new ReplyFormJavaScriptInterface(this), "replyForm");
		webview.getSettings().setLoadWithOverviewMode(true);
		webview.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		webview.getSettings().setAllowFileAccessFromFileURLs(false);
		webview.getSettings().setAllowUniversalAccessFromFileURLs(false);
		webview.getSettings().setAllowFileAccess(false);

		webview.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int newProgress) {
            	// The loading layout is hidden and the WebView shown only once progress hits 100.
            	if (newProgress == 100) {
          	        findViewById(R.id.layoutLoading).setVisibility(View.GONE);
           	        webview.setVisibility(View.VISIBLE);
                }
           }
       });
        
        webview.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
				// Returning true for every URL keeps the WebView from navigating anywhere. A
				// sendtoapp URL with nickname=Ann and no ismemonly stores "Ann" and "", since a
				// missing flag becomes an empty string.
				if (url != null && url.startsWith("sendtoapp")) {
       	        	Uri uri = Uri.parse(url);
       	        	replyFormNickname = uri.getQueryParameter("nickname");
       	        	replyFormIsmemonly = uri.getQueryParameter("ismemonly");
       	        	if (replyFormIsmemonly == null) replyFormIsmemonly = "";
	        		// The body text comes from the page's hdnmessage element through the bridge,
	        		// and submit pairs it with the nickname and flag just stored.
	        		view.loadUrl("javascript:window.replyForm.submit(document.getElementById('hdnmessage').value);");
       	        	return true;
				} else {
					return true;
				}	
            }
        });
        
        // Requests focus for the WebView on down and up events if it lacks it; returning false
        // lets the WebView still handle the touch.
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
        
        // Missing preferences become empty values in the body.
        String sessionid = app_preferences.getString("forum_sessionid", "");
        String usrid = app_preferences.getString("forum_usrid", "");
        String password = app_preferences.getString("forum_password", "");
        String level = app_preferences.getString("forum_level", "");
        String authcode = app_preferences.getString("forum_authcode", "");

        String url = "https://app.forum-host.example/app/rss/forummessage.php?"
        	+ Utils.getDeviceInfoUrl(this)
        	+ "&op=msgedit&id=" + Uri.encode(pid) + "&sno=" + Uri.encode(sno) + "&sid=" + Uri.encode(sid);
        // Uri.encode percent-encodes every value, so the bytes sent are plain ASCII.
        String postData = "sessionid=" + Uri.encode(sessionid) + "&usrid=" + Uri.encode(usrid) + "&password=" + Uri.encode(password) + "&level=" + Uri.encode(level) + "&authcode=" + Uri.encode(authcode);
    			
        // The body carries the credentials, and the query string carries device info, op=msgedit
        // and the reply's identifiers.
        webview.postUrl(url, postData.getBytes());
    }
	    
	public void onStart() {
		super.onStart();
	}
	
	/**
	 * Finishes without a result, which the caller sees as RESULT_CANCELED.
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
	    	replyFormMessage = message;

			// The first failing check sets the error: nickname empty or over 50 characters, then
			// message empty or over 100000. A 51-character nickname fails even with a valid
			// message.
			String error = "";
	    	if (replyFormNickname.length() == 0) {
				error = "請輸入稱呼";
	    	} else if (replyFormNickname.length() > 50) {
				error = "稱呼不可超過50個字";
	    	} else if (replyFormMessage.length() == 0) {
				error = "請輸入您的意見";
	    	} else if (replyFormMessage.length() > 100000) {
				error = "回應內容太長";
	    	}
			// Failure shows a dialog only, so the user can correct the page and submit again.
			if (error.length() != 0) {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
				alertDialog.setMessage(error);
				alertDialog.setPositiveButton("確定", null);
   	        	alertDialog.create().show();
			} else {
				// Passes current values to a new task for each valid submit, and the task uses
				// activity as its dialog context.
				new ForumEditMessageSubmitTask(pid,sno,replyFormNickname,replyFormMessage,replyFormIsmemonly, sid).execute(activity);
			}
	    	}
	    	});
	    }
	}

	/**
	 * Sends one reply edit, setting isSuccess and errorMessage in the background for onPostExecute
	 * to read on the UI thread.
	 */
	protected class ForumEditMessageSubmitTask extends AsyncTask<Context, Integer, String>
	{
		ProgressDialog progressDialog;

		/**
		 * True only when results.success equals "1" ignoring case.
		 */
		boolean isSuccess = false;
    	private String errorMessage = "";
		String sessionid;
		String usrid;
		String password;
		String level;
		String authcode;
    	
		String pid;
		String sid;
		String sno;
    	String nickname;
    	String message;
		String ismemonly;
    		    	
		ForumEditMessageSubmitTask(String pid, String sno, String nickname, String message, String ismemonly, String sid) {
			super();
			this.pid = pid;
			this.sno = sno;
			this.nickname = nickname;
			this.message = message;
			this.ismemonly = ismemonly;
			this.sid = sid;
		}

		@Override
		protected String doInBackground(Context... params) {
			
			JSONObject json = new JSONObject();
			try {
				// Preferences are read again at submit time, so the request carries current
				// credentials.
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
				json.put("op","msgedit");
				json.put("id",pid);
				json.put("sno",sno);
				json.put("sid",sid);
				json.put("nickname",nickname);
				json.put("message",message);
				json.put("ismemonly",ismemonly);				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			String url_select = "https://app.forum-host.example/app/rss/forummessageupdate.php";
			
			JSONParser jParser = new JSONParser();
			// A null response skips parsing, leaves isSuccess false and returns XMLERROR.
			String JSONString = jParser.getUrl(url_select,2,json);
			
			if (JSONString != null) {
				try {
					JSONObject jObject = new JSONObject(JSONString);
					JSONObject jObjectParsed = null;
					
					jObjectParsed = jObject.getJSONObject("results");
					isSuccess = jObjectParsed.getString("success").equalsIgnoreCase("1");
					// The server message is read only on failure; a success reply needs no message
					// key.
					if (!isSuccess) this.errorMessage = jObjectParsed.getString("message");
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
	        // Modal progress dialog shown before the background work and dismissed in
	        // onPostExecute.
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
			
			// Branches on isSuccess alone, and an empty failure message is replaced by a default
			// text.
			if (!isSuccess) {
				if (errorMessage.length() == 0) errorMessage = "無法送出回應";
	    		AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
	    		alertDialog.setTitle(errorMessage);
	    		alertDialog.setPositiveButton("確定", null);
	    		alertDialog.create().show();
			} else {
      			Intent data = new Intent();
      			Bundle b = new Bundle();
      			// Returns the sno this task was created with, so the caller can tell which reply
      			// was edited.
      			b.putString("sno", this.sno);
      			data.putExtras(b);
				activity.setResult(RESULT_OK,data);
				activity.finish();
			}			
		}
	}

}
