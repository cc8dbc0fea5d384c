/*
 * Previews an image chosen by the caller and uploads it for one listing, named by the ref and
 * webser extras. onCreate loads a thumbnail into the bitmap field. The upload button starts
 * ImageUploadTask, which compresses that same bitmap to JPEG in the background and posts it as a
 * multipart request, with a progress dialog. The query carries ref, webser, an op taken from the
 * unit/view toggle, and an MD5 check value. A reply of "UPLOADCOMPLETE_200" opens a prompt whose
 * buttons finish with RESULT_OK or RESULT_CANCELED; any other reply shows an error. onDestroy and
 * the task share the bitmap.
 */
package hk.obvotix.propertyhk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ToggleButton;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;

public class PropDetailUploadPhoto extends ABActivity
{
	/**
	 * Compared with the imageFrom extra only to word the follow-up prompt for a camera shot versus
	 * a picked image.
	 */
	private static final int UPLOAD_FROM_CAMERA = 1;	
	private int pImageFrom;
	private String pImagePath;
	private String pImageUri;
	private Uri imageUri;
	private String pRef;
	private String pWebser;

	private Bitmap bitmap = null;
	/**
	 * Passed to Utils.getThumbnail; the bitmap it returns is both the preview and the image that
	 * gets uploaded.
	 */
	final int IMAGE_SIZE = 900;
	private Activity activity;
	private ImageUploadTask uploadTask;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.propdetailuploadphoto);

		// Retrieve the content from the calling activity.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			pImagePath = extras.getString("imagePath");
			pImageFrom = extras.getInt("imageFrom");
			pRef = extras.getString("ref");
			pWebser = extras.getString("webser");
		}

		imageUri = Uri.parse(pImagePath);		
		ImageView imageView = (ImageView) findViewById(R.id.imageView);
		bitmap = Utils.getThumbnail(this, imageUri, IMAGE_SIZE);
		imageView.setImageBitmap(bitmap);

		// Kept for the task and the dialog listeners, which need this activity as their context
		// and to finish it.
		activity = this;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	public void uploadOnClick(View view) {
		// Nothing is sent if the thumbnail could not be loaded.
		if (bitmap != null)
		{
			uploadTask = new ImageUploadTask();
			uploadTask.execute();
		} 
	}

	public void cancelOnClick(View view) {
		Intent i = new Intent();
		// Cancelling returns RESULT_CANCELED with an empty intent.
		setResult(RESULT_CANCELED, i);
		finish();					
	}
	
	@Override
	public void onDestroy()
	{
		// An upload still running is cancelled, so it shows nothing on this screen once gone,
		// and keeps the bitmap it may still be compressing.
		if (uploadTask != null)
			uploadTask.cancel(true);
		// AsyncTask sets FINISHED on the main thread only after delivering its result, so a task
		// cancelled just above still counts as running here. The bitmap is recycled only when no
		// upload was started or one had already completed.
		if (bitmap != null && (uploadTask == null || uploadTask.getStatus() == AsyncTask.Status.FINISHED))
		{
			bitmap.recycle();
			bitmap = null;
		}
		super.onDestroy();
	}

	/**
	 * Progress is a 0 to 100 percentage and the result is the first line of the server reply, or
	 * "Error".
	 */
	protected class ImageUploadTask extends AsyncTask<HttpResponse, Integer, String> {
		long totalSize;
		ProgressDialog pd;

		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(activity);
			pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pd.setMessage("相片上載中...");
			// Not cancellable, so the screen stays blocked until the task's result dismisses it.
			pd.setCancelable(false);
			pd.show();
		}

		@Override
		protected String doInBackground(HttpResponse... params) {
			try {
				String op = "upload_unit";
				// The toggle selects op, and because op also feeds the hash, the check value
				// changes with it.
				ToggleButton buttonUnitView = findViewById(R.id.buttonUnitView);
				if (buttonUnitView.isChecked())
					op = "upload_view";
					
				// cid is the MD5 of ref, webser, op and a fixed suffix; it travels in the query
				// string next to those same values.
				String cid = Utils.md5(pRef + pWebser + op + "YOUR_UPLOAD_SALT"); 

				HttpClient httpClient = new DefaultHttpClient();
				BasicHttpContext httpContext = new BasicHttpContext();
				HttpPost httpPost = new HttpPost("https://agent.listings.example/admin/app_property_uploadphoto.php?ref=" + pRef + "&webser=" + pWebser + "&op=" + op + "&cid=" + cid);

				CustomMultipartEntity multipartContent = new CustomMultipartEntity(
					new CustomMultipartEntity.ProgressListener() {
						@Override
						public void transferred(long num) {
							// Percent of the request body written so far, so 50000 of 200000 bytes
							// gives 25; totalSize is read at call time, after it is set below.
							publishProgress((int) ((num / (float) totalSize) * 100));
						}
					});
				
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// The bitmap is re-encoded as JPEG at quality 85 in memory, so the whole file is
				// held as one byte array.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 85, bos);
				byte[] data = bos.toByteArray();
				ByteArrayBody bab = new ByteArrayBody(data, "AndroidPhoto.jpg");
				multipartContent.addPart("imgfile[]", bab );
				// Measured after the image part is added, so progress is relative to the full
				// body.
				totalSize = multipartContent.getContentLength();
				// Send it
				httpPost.setEntity(multipartContent);
				HttpResponse response = httpClient.execute(httpPost, httpContext);
				BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
				// Only the first line of the reply is kept; onPostExecute compares it with the
				// success token.
				String responseString = reader.readLine();
				reader.close();
				httpClient.getConnectionManager().shutdown();
				return responseString;
			} catch (Exception e) {
				// Any failure, network errors included, becomes "Error" and takes the error
				// branch.
				return "Error";
			}
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			pd.setProgress(progress[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			// The progress dialog is closed before either result dialog appears.
			pd.dismiss();
			try {
				if (result != null && result.equals("UPLOADCOMPLETE_200")) {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle("上載完成");
					if (pImageFrom == UPLOAD_FROM_CAMERA)
					{
						builder.setMessage("拍攝下一張相片?");
					}
					else
					{
						builder.setMessage("選擇下一張相片?");
					}

					// Both choices finish this activity; the caller can tell them apart only by
					// the result code.
					builder.setPositiveButton("完成",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Intent i = new Intent();
								activity.setResult(RESULT_OK, i);
								activity.finish();					
							}
						});

					builder.setNegativeButton("確定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
			 					Intent i = new Intent();
			 					activity.setResult(RESULT_CANCELED, i);
								activity.finish();					
							}
						});
														
					AlertDialog alertDialog = builder.create();
					alertDialog.show();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					// The error dialog's one button just closes it, leaving the preview in place
					// so the upload can be tried again.
					builder.setMessage("上載時發生錯誤，請稍後再重試...");
					builder.setPositiveButton("確定", null);
					builder.create().show();
				}
			} catch (Exception e) {
			}
		}
	}
}
