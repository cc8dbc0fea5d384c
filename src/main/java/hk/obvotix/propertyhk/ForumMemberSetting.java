/*
 * Shows and edits the signed-in forum member's profile. Each time the screen starts, a request
 * task sends the stored forum credentials with op "read" and fills the form from the reply.
 * sendOnClick checks the optional new password, then a submit task sends op "post" with sex,
 * nature and any new password, writes the returned account values back into the default
 * preferences, and on success closes the screen with RESULT_OK. Both tasks read the preferences
 * set up in onCreate, and the submit task writes through the one editor made there, so onCreate
 * must run before either task.
 */
package hk.obvotix.propertyhk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONException;
import org.json.JSONObject;

public class ForumMemberSetting extends ABActivity {

	/**
	 * Default preferences holding the forum session values; every task reads its five credentials
	 * from here.
	 */
	SharedPreferences app_preferences;
	/**
	 * Single editor shared by every submit task; onCreate creates it before any task can run.
	 */
	SharedPreferences.Editor editor;
	private Activity activity;
	/**
	 * Set anew in each onStart, which Android runs before onStop, so onStop finds it non-null.
	 */
	private ForumMemberSettingRequestTask mTask;
	/**
	 * Null until the first send; onDestroy checks for that before touching it.
	 */
	private ForumMemberSettingSubmitTask mSubmitTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.forummembersetting);

		getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		activity = this;
		app_preferences = PreferenceManager.getDefaultSharedPreferences(ForumMemberSetting.this);
		editor = app_preferences.edit();
	}

	@Override
	public void onStart() {
		super.onStart();
		
		setAnalytics("Forum Member Setting Screen");

		// A new task on each start, since an AsyncTask can be executed only once; re-reading on
		// every start also refreshes the fields after returning to the screen.
		mTask = new ForumMemberSettingRequestTask();
		mTask.execute(new Context[] { ForumMemberSetting.this });
		showBanner("propsearcher");
	}

	@Override
	public void onStop() {
		super.onStop();
		// onStart asks again: the stopped (or rotated) screen's request and its dialog end here
		mTask.cancel(true);
		mTask.progressDialog.dismiss();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// a save still running when the screen goes (or turns) ends here; what it stores is still kept
		if (mSubmitTask != null) {
			mSubmitTask.cancel(false);
			mSubmitTask.progressDialog.dismiss();
		}
	}
	
	public void btnCancelOnClick(View v) {
		finish();
	}

	public void sendOnClick(View v) {
		Spinner spinnerSex = (Spinner) findViewById(R.id.spinnerSex);
		EditText editTextNature = (EditText) findViewById(R.id.editTextNature);
		EditText editTextPassword = (EditText) findViewById(R.id.editTextPassword);
		EditText editTextRepeatPassword = (EditText) findViewById(R.id.editTextRepeatPassword);
		
		// Spinner position 0 maps to "男" and any other position to "女"; the request task's
		// onPostExecute uses the same mapping in reverse.
		String sex = spinnerSex.getSelectedItemPosition()==0?"男":"女";
		String nature = editTextNature.getText().toString();
		String newPassword = editTextPassword.getText().toString();
		String newPasswordConfirm = editTextRepeatPassword.getText().toString();
		
		// The password pair is checked only if either field has text, so leaving both blank keeps
		// the current password. Checks run in order and the first failure wins: "abc"/"abc" fails
		// the 8-character minimum, "abcdefgh"/"" fails the missing confirmation, and
		// "abcdefgh"/"abcdefgx" fails the match.
		String error = "";
		if (newPassword.length() != 0 || newPasswordConfirm.length() != 0) {
			if (newPassword.length() == 0) {
				error = "請輸入密碼";
			} else if (newPassword.length() < 8) {
				error = "密碼最少8個字";
			} else if (newPasswordConfirm.length() == 0) {
				error = "請輸入確認密碼";
			} else if (!newPassword.equals(newPasswordConfirm)) {
				error = "確認密碼不正確, 請重新輸入";
			}
		}
		
		// Any error stops here with an alert and starts no task.
		if (error.length() > 0) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setMessage(error);
			alert.setPositiveButton("確定", null);
			alert.show();
			return ;
		}
		
		// Each send makes a new task and overwrites the field, so onDestroy only reaches the
		// latest one.
		mSubmitTask = new ForumMemberSettingSubmitTask(sex, nature, newPassword, newPasswordConfirm);
		mSubmitTask.execute(new Context[] { ForumMemberSetting.this });
	}

	/**
	 * Loads the current profile. The dat fields are written in doInBackground and read in
	 * onPostExecute, which AsyncTask runs afterwards on the UI thread.
	 */
	protected class ForumMemberSettingRequestTask extends AsyncTask<Context, Integer, String> {
		ProgressDialog progressDialog;
		public boolean isSuccess = false;
		String sessionid, usrid, password, level, authcode;
		private String datUsrid, datNickname, datMemberTitle, datEmail, datSex, datNature;

		ForumMemberSettingRequestTask() {
		}

		@Override
		protected String doInBackground(Context... params) {
			JSONObject jsonobj = new JSONObject();
			try {

				// Missing preferences become empty strings, so the request is still sent and the
				// server's reply decides success.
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
				jsonobj.put("op", "read");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			String url = "https://app.forumsite.example/app/rss/forummember.php";
			JSONParser jParser = new JSONParser();
			// A null reply means nothing came back, which leads to XMLERROR below.
			String json = jParser.getUrl(url, 2, jsonobj);
			
			if (json != null) {
				try {
					JSONObject jsonobj2 = new JSONObject(json);
					JSONObject results = jsonobj2.getJSONObject("results");

					// Only "1", in any letter case, counts as success; every later key must also
					// be present, or the JSONException path returns XMLERROR.
					isSuccess = results.getString("success").equalsIgnoreCase("1");

					datUsrid = results.getString("usrid");
					datNickname = results.getString("nickname");
					datMemberTitle = results.getString("membertitle");
					datEmail = results.getString("email");
					datSex = results.getString("sex");
					datNature = results.getString("nature");
					
					return "COMPLETE";
				} catch (JSONException e) {
					e.printStackTrace();
					return "XMLERROR";
				}

			} else {
				Log.e("JSONParser", "Couldn't get any data from the url = " + url);
				return "XMLERROR";
			}

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// initialize progress dialog
			progressDialog = ProgressDialog.show(activity, "", "載入中...");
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
			
			// The returned string is not checked: a failed download or parse leaves isSuccess
			// false and so takes the re-login branch.
			progressDialog.dismiss();
			
			if (!isSuccess) {						
				AlertDialog.Builder alert = new AlertDialog.Builder(activity);
				alert.setTitle("資料驗證錯誤, 請重新登入");
				alert.setPositiveButton("確定", null);
				AlertDialog dialog = alert.create();
				// Closing the alert by its button or any other way finishes the screen, since
				// there is no profile to edit.
				dialog.setOnDismissListener(new OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						activity.finish();					
					}
				});
				dialog.show();
				return;
			}
			

			EditText editTextUsrid = (EditText) findViewById(R.id.editTextUsrid);
			EditText editTextNickname = (EditText) findViewById(R.id.editTextNickname);
			EditText editTextEmail = (EditText) findViewById(R.id.editTextEmail);
			EditText editTextMemberTitle = (EditText) findViewById(R.id.editTextMemberTitle);
			Spinner spinnerSex = (Spinner) findViewById(R.id.spinnerSex);
			EditText editTextNature = (EditText) findViewById(R.id.editTextNature);
			
			editTextUsrid.setText(datUsrid);
			editTextNickname.setText(datNickname);
			editTextEmail.setText(datEmail);
			editTextMemberTitle.setText(datMemberTitle);
			// Any sex value other than "男" selects the second entry.
			spinnerSex.setSelection(datSex.equalsIgnoreCase("男")?0:1);
			editTextNature.setText(datNature);
		}
	}
	
	/**
	 * Sends the edited profile; the four values come from sendOnClick after its checks have
	 * passed.
	 */
	protected class ForumMemberSettingSubmitTask extends AsyncTask<Context, Integer, String> {
		ProgressDialog progressDialog;
		public boolean isSuccess = false;
		String sessionid, usrid, password, level, authcode;
		String sex, nature, newpwd, newpwdconfirm;

		ForumMemberSettingSubmitTask(String sex, String nature, String newpwd, String newpwdconfirm) {
			super();
			
			this.sex = sex;
			this.nature = nature;
			this.newpwd = newpwd;
			this.newpwdconfirm = newpwdconfirm;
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
				jsonobj.put("op", "post");
				jsonobj.put("sex", sex);
				jsonobj.put("nature", nature);
				
				// Both new-password keys are sent only when a password was typed; sendOnClick has
				// already made sure the confirmation matches.
				if (newpwd.length() > 0) {
					jsonobj.put("newpwd", newpwd);
					jsonobj.put("newpwdconfirm", newpwdconfirm);
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			String url = "https://app.forumsite.example/app/rss/forummember.php";
			JSONParser jParser = new JSONParser();
			String json = jParser.getUrl(url, 2, jsonobj);
			
			if (json != null) {
				try {
					JSONObject jsonobj2 = new JSONObject(json);
					JSONObject results = jsonobj2.getJSONObject("results");

					isSuccess = results.getString("success").equalsIgnoreCase("1");

					// These locals shadow the task's credential fields; the reply's values go only
					// to the preferences.
					String usrid = results.getString("usrid");
					String password = results.getString("password");
					String nickname = results.getString("nickname");
					String level = results.getString("level");
					String membertitle = results.getString("membertitle");
					String authcode = results.getString("authcode");
					String iscreatemember = results.getString("iscreatemember");
					String allownewtopic = results.getString("allownewtopic");
					
					// The values are stored whenever every key parses, whatever the success flag
					// says, and forum_sessionid is left as it was. commit writes synchronously,
					// which is acceptable here on the background thread.
					editor.putString("forum_usrid", usrid);
					editor.putString("forum_password", password);
					editor.putString("forum_level", level);
					editor.putString("forum_authcode", authcode);
					editor.putString("forum_nickname", nickname);
					editor.putString("forum_membertitle", membertitle);
					editor.putString("forum_iscreatemember", iscreatemember);
					editor.putString("forum_allownewtopic", allownewtopic);
					editor.commit();
					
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
			progressDialog = ProgressDialog.show(activity, "", "資料儲存中...");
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
			
			// As in the request task, only isSuccess decides the outcome.
			progressDialog.dismiss();
			
			if (!isSuccess) {						
				AlertDialog.Builder alert = new AlertDialog.Builder(activity);
				alert.setTitle("無法送出資料");
				alert.setPositiveButton("確定", null);
				alert.create().show();
				return;
			}
			
		    AlertDialog.Builder alert = new AlertDialog.Builder(activity);
			alert.setTitle("完成!");
			alert.setPositiveButton("確定", null);
			AlertDialog dialog = alert.create();
			// RESULT_OK is set only once the success alert is dismissed, telling the calling
			// screen the profile changed.
			dialog.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					Intent returnIntent = new Intent();
					activity.setResult(Activity.RESULT_OK, returnIntent);
					activity.finish();					
				}
			});
			dialog.show();
		}
	}
}
