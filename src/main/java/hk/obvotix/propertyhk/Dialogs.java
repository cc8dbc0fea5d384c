package hk.obvotix.propertyhk;

import android.app.Activity;
import android.app.AlertDialog;

public class Dialogs {

	// Tells the user the internet can't be reached; OK only closes the dialog.
	public static void connectionFailed(Activity activity) {
		// The dialog is shown at once, so the activity must still have a window.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(R.string.Can_SQt_connect_to_the_internet_CM_please_check_the_network_settings_DT);
		builder.setPositiveButton(android.R.string.ok, null);
		builder.show();
	}
}
