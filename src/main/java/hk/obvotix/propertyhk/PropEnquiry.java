/*
 * Lets a buyer send an enquiry about one listing, named by the ref and webser extras. onCreate
 * binds the form fields and computes an MD5 check value once. sendOnClick validates the input,
 * URL-encodes the non-empty text fields into the contact fields and starts EnquiryUploadTask. The
 * task posts every value as a multipart string part while a progress dialog tracks the bytes sent.
 * A reply of "UPLOADCOMPLETE_200" ends the screen with RESULT_OK; any other reply shows an error
 * and leaves the form as it was.
 */
package hk.obvotix.propertyhk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;

public class PropEnquiry extends ABActivity
{
	private String pRef;
	private String pWebser;
	/**
	 * Fixed source values, sent with the form and also folded into cid.
	 */
	String sourceid;
	String sourcetype;
	String cid;
	
	EditText editTextContactName;
	EditText editTextContactEmail;
	EditText editTextContactTel;
	CheckBox checkBoxContactView;
	EditText editTextContactMsg;
	
	/**
	 * The contact fields hold what is finally sent: first the raw input read for validation, then
	 * the URL-encoded form of each non-empty field; the string fields keep the raw text.
	 */
	String contactName = "";
	String contactTel = "";
	String contactEmail = "";
	String contactView = "";
	String contactMsg = "";
	String stringName = "";
	String stringTel = "";
	String stringEmail = "";
	String stringMsg = "";	
	private Activity activity;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.propenquiry);
		activity = this;
        // Keeps the keyboard hidden when the form first opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		// Retrieve the content from the calling activity.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			pRef = extras.getString("ref");
			pWebser = extras.getString("webser");
		}
		
		editTextContactName = (EditText)findViewById(R.id.editTextContactName);
		editTextContactEmail = (EditText)findViewById(R.id.editTextContactEmail);
		editTextContactTel = (EditText)findViewById(R.id.editTextContactTel);
		checkBoxContactView = (CheckBox)findViewById(R.id.checkBoxContactView);
		editTextContactMsg = (EditText)findViewById(R.id.editTextContactMsg);
		
		sourceid = "PHK";
		sourcetype = "A";
		// Computed once here; if the extras were missing, ref and webser enter the string as the
		// text "null".
		cid = Utils.md5(this.pRef + this.pWebser + sourceid + sourcetype + "YOUR_ENQUIRY_SALT"); 
	}

	@Override
	public void onStart() {
		super.onStart();
		setAnalytics("Buyer Enquiry Screen");
		showBanner("propenquiry");
	}

	public void sendOnClick(View view) {
		String errmsg = "";
		contactName = editTextContactName.getText().toString();
		contactEmail = editTextContactEmail.getText().toString();
		contactTel = editTextContactTel.getText().toString();
		contactMsg = editTextContactMsg.getText().toString();
		
		// Only the first failing rule is reported: a name is required, then a phone or email, then
		// a message unless the viewing box is ticked. So a name and email with an empty message
		// and the box clear get the message prompt.
		if (contactName.length() == 0) {
			errmsg = "請輸入閣下姓名";
		} else if (contactTel.length() == 0 && contactEmail.length() == 0) {
			errmsg = "請輸入電話或電郵";
		} else if (contactMsg.length() == 0 && !checkBoxContactView.isChecked()) {
			errmsg = "請輸入留言/查詢";
		}

		if (errmsg.length() > 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("買家留言");
			builder.setMessage(errmsg);
			builder.setPositiveButton("OK", null);
			builder.show();
			
			return;
		}
		
		stringName = editTextContactName.getText().toString();
		if (stringName.length() > 0) {
			try {
				contactName = URLEncoder.encode(stringName, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		stringTel = editTextContactTel.getText().toString();
		if (stringTel.length() > 0) {
			try {
				contactTel = URLEncoder.encode(stringTel, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		stringEmail = editTextContactEmail.getText().toString();
		if (stringEmail.length() > 0) {
			try {
				contactEmail = URLEncoder.encode(stringEmail, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		// The viewing request is sent as "1" or "0".
		if (checkBoxContactView.isChecked()) {
			contactView = "1";
		} else {
			contactView = "0";
		}
		stringMsg = editTextContactMsg.getText().toString();
		if (stringMsg.length() > 0) {
			try {
				contactMsg = URLEncoder.encode(stringMsg, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		// The task reads these fields when it runs, so all of them are assigned before it starts.
		new EnquiryUploadTask().execute();
		return;
	}

	protected class EnquiryUploadTask extends AsyncTask<HttpResponse, Integer, String> {
		long totalSize;
		ProgressDialog pd;

		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(activity);
			pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pd.setMessage("送出留言中...");
			// Not cancellable, so the form cannot be used until the result arrives.
			pd.setCancelable(false);
			pd.show();
		}

		@Override
		protected String doInBackground(HttpResponse... params) {
			try {
				HttpClient httpClient = new DefaultHttpClient();
				BasicHttpContext httpContext = new BasicHttpContext();
				HttpPost httpPost = new HttpPost("https://agent.listings.example/admin/app_property_enquiry.php");

				CustomMultipartEntity multipartContent = new CustomMultipartEntity(
					new CustomMultipartEntity.ProgressListener() {
						@Override
						public void transferred(long num) {
							// Percent of the body written so far, so 300 of 1200 bytes gives 25;
							// totalSize is set before the request is executed.
							publishProgress((int) ((num / (float) totalSize) * 100));
						}
					});
				multipartContent.addPart("ref", new StringBody(pRef));
				multipartContent.addPart("webser", new StringBody(pWebser));
				multipartContent.addPart("sourceid", new StringBody(sourceid));
				multipartContent.addPart("sourcetype", new StringBody(sourcetype));
				multipartContent.addPart("cid", new StringBody(cid));
				// The contact values go out already URL-encoded inside plain string parts, so the
				// server receives the encoded text.
				multipartContent.addPart("contactname", new StringBody(contactName));
				multipartContent.addPart("contacttel", new StringBody(contactTel));
				multipartContent.addPart("contactemail", new StringBody(contactEmail));
				multipartContent.addPart("contactview", new StringBody(contactView));
				multipartContent.addPart("contactmsg", new StringBody(contactMsg));
				// Measured after every part is added, so progress covers the full body.
				totalSize = multipartContent.getContentLength();

				// Send it
				httpPost.setEntity(multipartContent);
				HttpResponse response = httpClient.execute(httpPost, httpContext);
				BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), StandardCharsets.UTF_8));
				// Only the first reply line is used for the success check.
				String responseString = reader.readLine();
				reader.close();
				httpClient.getConnectionManager().shutdown();
				return responseString;
			} catch (Exception e) {
				// The exception text is appended, so this result never matches the success token
				// and the error dialog is shown.
				return "Error:" + e;
			}
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			pd.setProgress(progress[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			System.out.println(result);
			pd.dismiss();
			try {
				// Only this exact first line counts as success.
				if (result != null && result.equals("UPLOADCOMPLETE_200")) {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setMessage("您的查詢已被送出!");

					// The only button finishes the screen with RESULT_OK.
					builder.setPositiveButton("完成",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Intent i = new Intent();
								activity.setResult(RESULT_OK, i);
								activity.finish();					
							}
						});
														
					AlertDialog alertDialog = builder.create();
					alertDialog.show();
				} else {
					// On failure the dialog just closes, leaving the filled form for another try.
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setMessage("上載時發生錯誤，請稍後再重試...");
					builder.setPositiveButton("確定", null);
					builder.create().show();
				}
			} catch (Exception e) {
			}
		}
	}
}
