/*
 * Asks the forum server to reset the password for a login name and email pair. submitOnClick
 * requires both fields to be non-empty, then starts ForumResetPasswordSubmitTask. The task adds
 * the stored forum session id from default shared preferences and posts the values as JSON in the
 * background. Only the reply's success flag is used: on failure an error dialog appears and the
 * screen stays open, and on success a confirmation appears whose dismissal closes the screen.
 */
package hk.obvotix.propertyhk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import org.json.JSONException;
import org.json.JSONObject;

public class ForumResetPassword extends ABActivity {	
		
	private Activity activity;
	SharedPreferences app_preferences;	
		
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		// requestWindowFeature must be called before setContentView, and the left icon drawable
		// can be set only after the feature has been requested.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.forumresetpassword);
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_dialog_info);
		// Stretches the window to full width with content height, then shows the keyboard as soon
		// as the screen opens.
		getWindow().setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
										
		app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
		activity = this;
	}

	public void onStart() {
		super.onStart();
		setAnalytics("Forum Reset Password Screen");
	}
	
	public void submitOnClick(View v) {
		EditText editTextUsrid = (EditText)findViewById(R.id.editTextUsrid);
		EditText editTextEmail = (EditText)findViewById(R.id.editTextEmail);
				
		String usrid = editTextUsrid.getText().toString();
		String email = editTextEmail.getText().toString();
		
		// The two checks run independently, so when both fields are empty the email message, set
		// last, is the one shown; there is no length or format rule here.
		String errorString = "";
		
		if(usrid.length()==0)
			errorString = "請輸入登入名稱";
		
		if(email.length()==0)
			errorString = "請輸入電郵";
		
		if(errorString.length()>0) {
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setMessage(errorString);
	    	builder.setPositiveButton("確定", null);
	        AlertDialog dialog = builder.create();
	        dialog.show();			
		} else {
			ForumResetPasswordSubmitTask myTask = new ForumResetPasswordSubmitTask(usrid, email);
			myTask.execute(this);										
		}
	}

	//sessionid, usrid, email
	protected class ForumResetPasswordSubmitTask extends AsyncTask<Context, Integer, String> {	
		
		ProgressDialog progressDialog;	
		/**
		 * False unless the reply's success field equals "1" ignoring case; any network or parse
		 * failure leaves it false.
		 */
		boolean isSuccess = false;
		String usrid;
		String email;
		
		ForumResetPasswordSubmitTask(String _usrid, String _email) {
			usrid = _usrid;
			email = _email;
		}
		
		protected String doInBackground(Context... contexts) {			
			JSONObject jsonRequest = new JSONObject();
			try {
				// A session id that was never stored is sent as an empty string; a put failure
				// below is only logged and the request still goes out.
				String sessionid = app_preferences.getString("forum_sessionid", "");
				jsonRequest.put("os", "android");
				jsonRequest.put("sessionid", sessionid);	
				jsonRequest.put("usrid", usrid);
				jsonRequest.put("email", email);
			} catch (JSONException e) {
				e.printStackTrace();
			}	
						
			String url = "https://app.estateportal.example/portal/rss/forumresetpassword.php";
			final String RESULT_XMLERROR = "XMLERROR";
			final String RESULT_COMPLETE = "COMPLETE";
			
			// A null response is treated as a connection failure.
			String response = new JSONParser().getUrl(url,2,jsonRequest);
			
			if(response!=null) {
				try {
					// Unlike registration, no server message is read here; both outcome dialogs
					// use fixed titles.
					JSONObject results = new JSONObject(response).getJSONObject("results");				
					isSuccess = results.getString("success").equalsIgnoreCase("1");
					return RESULT_COMPLETE;						
				} catch (JSONException e) {
					e.printStackTrace();
					return RESULT_XMLERROR;
				}										
			} else {
				Log.e("JSONParser", "Couldn't get any data from the url = "+url);		
				return RESULT_XMLERROR;
			}
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(activity, "", "資料驗證中...");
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
			// The outcome comes from isSuccess, not from the returned result string.
			progressDialog.dismiss();
			
			if(!isSuccess) {
		    	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		    	builder.setTitle("登入名稱及電郵不正確");
		    	builder.setPositiveButton("確定", null);
		        AlertDialog dialog = builder.create();
		        dialog.show();					
			} else {										
		    	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		    	builder.setTitle("密碼已重新設定, 並傳送到賬戶內的電郵。");
		    	builder.setPositiveButton("確定", null);
		        AlertDialog dialog = builder.create();    	
		        // Closing the screen is tied to dismissal of the success dialog, and no result is
		        // set for the caller.
		        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface arg0) {					
						activity.finish();
					}
		    	});	        	        
		        dialog.show();					
			}
		}
	}

}
