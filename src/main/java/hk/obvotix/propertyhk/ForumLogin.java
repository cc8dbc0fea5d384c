/*
 * Dialog-styled activity that collects a forum user id and password and returns them to its caller
 * in the result intent; it does not contact the server.
 */
package hk.obvotix.propertyhk;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

public class ForumLogin extends ABActivity {
	public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        // requestWindowFeature must run before setContentView, and the icon is set after it.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
	    setContentView(R.layout.forumlogin);
	    getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_dialog_info);
	    getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}
	    
	public void onStart() {
		super.onStart();
		
	    setAnalytics("Forum Login Screen");
	}
	
	public void loginOnClick(View v) {
		
		String usrid = ((EditText)findViewById(R.id.editTextUsrid)).getText().toString();
		String password = ((EditText)findViewById(R.id.editTextPassword)).getText().toString();
		
		String error = "";
		// When both fields are empty the password message is shown, because the second check
		// overwrites the first.
		if (usrid.length() == 0) {
			error = "請輸入登入名稱";
		}
		if (password.length() == 0) {
			error = "請輸入密碼";
		}
		
		if (error.length() != 0) {
	    	AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
	    	alertDialog.setMessage(error);
	    	alertDialog.setPositiveButton("確定", null);
	    	alertDialog.create().show();
		} else {
      		Intent data = new Intent();
      		Bundle b = new Bundle();
      		b.putString("usrid", usrid);
      		b.putString("password", password);
      		data.putExtras(b);
			// Both strings go back as extras under usrid and password with RESULT_OK.
			setResult(RESULT_OK,data);
			finish();
		}
	}
	
	/**
	 * Finishes without setting a result, so the caller gets RESULT_CANCELED while the reset screen
	 * opens.
	 */
	public void buttonResetPasswordOnClick(View v) {
		Intent intent = new Intent(this, ForumResetPassword.class);
    	startActivity(intent);
		finish();
	}
}
