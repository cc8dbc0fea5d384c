/*
 * Asks for the password of a branch named by the caller and hands it back as the activity result.
 * A non-empty entry is returned under "password" with RESULT_OK and the screen closes, while an
 * empty one only shows an alert and keeps the screen open.
 */
package hk.obvotix.propertyhk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

public class AdminLogin extends Activity {
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String branch = "";
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			branch = extras.getString("cbranch");
		}
		
		// Window features must be requested before setContentView; the icon drawable is set after
		// it.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.adminlogin);
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_dialog_alert);
        getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		((TextView) findViewById(R.id.message)).setText("請輸入「" + branch + "」密碼");
		// Opens the keyboard straight away, since the password field is the only input.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		
	}
	
	public void onStart() {
		super.onStart();
	}
	
	/**
	 * If the user backs out instead, the default RESULT_CANCELED is returned with no data.
	 */
	public void loginOnClick(View view) {
		String password = ((EditText) findViewById(R.id.editTextPassword)).getText().toString();
		
		if( password.length() == 0 ) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(AdminLogin.this);
			alertDialog.setTitle("管理員登入");
			alertDialog.setMessage("請輸入密碼");
    		alertDialog.setPositiveButton("確定", null);
    		alertDialog.create().show();			
		}
		else {
			Intent intent = new Intent();
			Bundle extras = new Bundle();
			extras.putString("password", password);
			intent.putExtras(extras);		
			setResult(RESULT_OK, intent);      		

			finish();
		}
	}
	
}
