/*
 * Collects forum registration details from a form, checks them locally and, if they pass, posts
 * them as JSON on a background task. sendOnClick reads the fields and stops at the first failed
 * check, showing that check's message in a dialog; otherwise it hands the values to
 * ForumRegSubmitTask. The task adds the stored forum session id from default shared preferences,
 * sends the request, and records the server's success flag and message. Back on the UI thread it
 * shows either the server's message or a welcome dialog, and dismissing the welcome dialog returns
 * RESULT_OK and closes the screen.
 */
package hk.obvotix.propertyhk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONException;
import org.json.JSONObject;

public class ForumReg extends ABActivity {	
	/**
	 * Kept so the inner task can build dialogs on this screen and finish it from its callbacks.
	 */
	private Activity activity;
	/**
	 * Read by the submit task for the stored session id; it is set in onCreate, before any click
	 * can start a task.
	 */
	SharedPreferences app_preferences;	
		
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forumreg);
		// Keeps the keyboard hidden when the form first appears.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		activity = this;		
		app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
	}

	public void onStart() {
		super.onStart();
		setAnalytics("Forum Registry Screen");
		showBanner("propsearcher");
	}

	public void btnCancelOnClick(View v) {
		finish();
	}

	public void sendOnClick(View v) {	
		EditText editTextUsrid = (EditText)findViewById(R.id.editTextUsrid);
		EditText editTextNickname = (EditText)findViewById(R.id.editTextNickname);
		EditText editTextEmail = (EditText)findViewById(R.id.editTextEmail);
		Spinner spinnerSex = (Spinner)findViewById(R.id.spinnerSex);
		EditText editTextNature = (EditText)findViewById(R.id.editTextNature);
		EditText editTextPassword = (EditText)findViewById(R.id.editTextPassword);
		EditText editTextRepeatPassword = (EditText)findViewById(R.id.editTextRepeatPassword);
						
		String usrid = editTextUsrid.getText().toString();
		String nickname = editTextNickname.getText().toString();
		String email = editTextEmail.getText().toString();
		// Spinner position 0 maps to the first fixed value, and any other position maps to the
		// second.
		String sex = ((spinnerSex.getSelectedItemPosition()==0)?"男":"女");						
		String nature = editTextNature.getText().toString();
		String password = editTextPassword.getText().toString();
		String password2 = editTextRepeatPassword.getText().toString();		
		
		// Stays empty only when every check below passes; the else chain keeps just the first
		// failing rule's message, so a three-character login name with an empty nickname reports
		// the login length rule, not the nickname.
		String errorString = "";
				
		// Rules in order: login name at least 4 characters, nickname at least 2, email non-empty
		// with no format check, password at least 8, and the repeat password equal to it; the
		// nature field is not checked.
		if(usrid.length()==0)
			errorString = "請輸入登入名稱";
		else
			if(usrid.length()<4)
				errorString = "登入名稱最少4個字";
		
			else
				if(nickname.length()==0)
					errorString = "請輸入網名";
				else
					if(nickname.length()<2)
						errorString = "網名最少2個字";				
					else
						if(email.length()==0)
							errorString = "請輸入電郵";						
						else
							if(password.length()==0)
								errorString = "請輸入密碼";
							else
								if(password.length()<8)
									errorString = "密碼最少8個字";									
								else
									if(password2.length()==0)
										errorString = "請輸入確認密碼";									
									else
										if(!password.equals(password2))
											errorString = "確認密碼不正確, 請重新輸入";	
															
		if(errorString.length()>0) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setMessage(errorString);
			alert.setPositiveButton("確定", null);
			alert.show();				
		} else {
			// The repeat password is passed along too, and the task forwards it to the server.
			ForumRegSubmitTask myTask = new ForumRegSubmitTask(usrid, nickname, email, sex, nature, password, password2);	
			myTask.execute(this);							
		}		
	}
			
	/**
	 * Runs one registration request; onPreExecute and onPostExecute run on the UI thread around
	 * doInBackground, and isSuccess and errorMessage carry the parsed reply from the background
	 * step to the UI step.
	 */
	protected class ForumRegSubmitTask extends AsyncTask<Context, Integer, String> {	
		
		ProgressDialog progressDialog;	
		/**
		 * Stays false unless the reply parses and its success field equals "1" ignoring case, so
		 * any network or parse failure ends in the failure dialog.
		 */
		boolean isSuccess = false;
		/**
		 * Remains empty when the reply could not be read, so the failure dialog then has a title
		 * but no message text.
		 */
		private String errorMessage = "";
		private String sessionid;
		
		String usrid;
		String nickname;
		String email;
		String sex;
		String nature;
		String password;
		String password2;
		
		ForumRegSubmitTask(String _usrid, String _nickname, String _email, String _sex, String _nature, String _password, String _password2) {
			usrid = _usrid;
			nickname = _nickname;
			email = _email;
			sex = _sex;
			nature = _nature;
			password = _password;
			password2 = _password2;
		}
		
		protected String doInBackground(Context... contexts) {			
			JSONObject jsonRequest = new JSONObject();
			try {
				// A session id that was never stored is sent as an empty string.
				sessionid = app_preferences.getString("forum_sessionid", "");	
				jsonRequest.put("os", "android");
				jsonRequest.put("sessionid", sessionid);	
				jsonRequest.put("usrid", usrid);
				jsonRequest.put("nickname", nickname);
				jsonRequest.put("email", email);
				jsonRequest.put("nature", nature);
				jsonRequest.put("sex", sex);
				jsonRequest.put("password", password);
				jsonRequest.put("password2", password2);
			} catch (JSONException e) {
				e.printStackTrace();
			}	
						
			String url = "https://app.estateportal.example/portal/rss/forumregmember.php";
			final String RESULT_XMLERROR = "XMLERROR";
			final String RESULT_COMPLETE = "COMPLETE";
			
			// A null response is treated as a connection failure.
			String response = new JSONParser().getUrl(url,2,jsonRequest);
			
			if(response!=null) {
				try {					
					// Expects a top-level results object with string fields success and message;
					// if either is missing this throws, the error result is returned and isSuccess
					// stays false.
					JSONObject results = new JSONObject(response).getJSONObject("results");
					isSuccess = results.getString("success").equalsIgnoreCase("1");
					errorMessage = results.getString("message");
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
			// The returned result string is not inspected; which dialog appears depends on
			// isSuccess alone.
			progressDialog.dismiss();
			
			if(!isSuccess) {
		    	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		    	builder.setTitle("註冊失敗");
		    	builder.setMessage(errorMessage);
		    	builder.setPositiveButton("確定", null);
		        AlertDialog dialog = builder.create();
		        dialog.show();					
			} else {										
		    	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		    	builder.setTitle("歡迎加入地產論壇");
		    	builder.setMessage("確認郵件已發到 "+email+", \n請點擊電郵內的連結啟動賬號！");
		    	builder.setPositiveButton("確定", null);
		        AlertDialog dialog = builder.create();    	
		        // Only when the user dismisses the welcome dialog does the screen report RESULT_OK
		        // to its caller and close; the failure path leaves the form open for another
		        // attempt.
		        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface arg0) {					
						Intent intent = new Intent();
						activity.setResult(RESULT_OK, intent);
						activity.finish();
					}
		    	});	        	        
		        dialog.show();					
			}
		}
	}

}
