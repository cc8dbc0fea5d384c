/*
 * Shows one property listing. onCreate reads the ref and estate name from the intent, puts the
 * list's thumbnail in place and starts InitTask. InitTask's background downloadXML fills dDetail,
 * mPhoto and mCaption, and onPostExecute then writes the text fields, loads the first photo and
 * records the viewing history. The button handlers read dDetail, so they rely on that task having
 * succeeded. Photo upload is a chain of activity results: branch login, then camera or gallery,
 * then the upload screen, which can loop back for another photo from the same source.
 */
package hk.obvotix.propertyhk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Shows one listing fetched by the "ref" extra (property_detail.php), with the tapped thumbnail
 * shown while it loads. From here the user keeps the listing as a favourite, sends an enquiry,
 * opens the photos and the mortgage calculator, and (with the branch password) uploads photos.
 */
public class PropDetail extends ABActivity {

	/**
	 * Request codes for startActivityForResult, told apart in onActivityResult, so each must stay
	 * distinct.
	 */
	private static final int REQUEST_ADMIN_LOGIN = 1;
	private static final int REQUEST_CAMERA = 2;
	private static final int REQUEST_GALLERY = 3;
	private static final int REQUEST_UPLOAD_PHOTO = 4;
	/**
	 * Values kept in imageFrom and passed to the upload screen; they are a numbering separate from
	 * the request codes, though 1 and 2 appear in both.
	 */
	private static final int UPLOAD_FROM_CAMERA = 1;
	private static final int UPLOAD_FROM_GALLERY = 2;

	/**
	 * This activity itself, kept so the dialog builders and the background task's callbacks can
	 * use it as their Context.
	 */
	private Activity activity;
	InitTask initTask;
	/**
	 * Listing reference from the intent; it goes into the query string, the favourites check and
	 * the extras of the enquiry, history and upload screens.
	 */
	private String pRef;
	/**
	 * Title shown until the detail arrives; onPostExecute replaces it with the fetched estate name
	 * when that name is non-empty.
	 */
	private String pCestate;
	/**
	 * Set to CORRECT mode in onCreate, before onPostExecute downloads the first photo with it.
	 */
	private final ImageDownloader imageDownloader = new ImageDownloader();

	/**
	 * Length of dDetail; the kName_ constants below are its indices 0 to 18, so a new field needs
	 * a higher count, a new index and a branch in downloadXML.
	 */
	final int detailFieldCount = 19;
	final int kName_Cestate = 0;
	final int kName_Addr = 1;
	final int kName_District = 2;
	final int kName_Gross = 3;
	final int kName_Saleable = 4;
	final int kName_Unitpriceg = 5;
	final int kName_Unitprices = 6;
	final int kName_Price = 7;
	final int kName_Rent = 8;
	final int kName_Floor = 9;
	final int kName_Usage = 10;
	final int kName_Bedroom = 11;
	final int kName_Livingroom = 12;
	final int kName_Bathroom = 13;
	final int kName_Carpark = 14;
	final int kName_Webser = 15;
	final int kName_Cbranch = 16;
	final int kName_Branchtel = 17;
	final int kName_Branchpwd = 18;

	/**
	 * Filled by the background task and read on the UI thread only after it finishes.
	 */
	private String[] dDetail;
	/**
	 * Large-image URLs and their captions, kept at the same length and order; they start empty, so
	 * btnPhotoOnClick does nothing before the task completes.
	 */
	private ArrayList<String> mPhoto = new ArrayList<String>();
	private ArrayList<String> mCaption = new ArrayList<String>();

	/**
	 * The MediaStore entry the camera writes into, and where the last photo came from (1 camera,
	 * 2 gallery), so the same source opens again for the next photo.
	 */
	private Uri cameraUri;
	private int imageFrom;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.propdetail);

		// Both extras are optional; a missing estate name becomes "" so setText and the later
		// length checks get a string.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			pRef = extras.getString("ref");
			pCestate = extras.getString("cestate");
		}
		if (pCestate == null)
			pCestate = "";

		activity = this;
		imageDownloader.setMode(ImageDownloader.Mode.CORRECT);

		((TextView) findViewById(R.id.textTopBarTitle)).setText(pCestate);

		// The thumbnail tapped in the list stands in for the photo until the detail arrives.
		ImageView thumbnail = PropListImage.getImageView(this);
		// A drawable's ConstantState makes a second, separate drawable, so this ImageView doesn't
		// change the bounds of the one still shown in the list; without a ConstantState the same
		// drawable is shared.
		if (thumbnail != null && thumbnail.getDrawable() != null) {
			Drawable d = thumbnail.getDrawable();
			ImageView imagePhoto = (ImageView) findViewById(R.id.imagePhoto);
			if (d.getConstantState() != null)
				imagePhoto.setImageDrawable(d.getConstantState().newDrawable());
			else
				imagePhoto.setImageDrawable(d);
		}

		// The favourite label depends only on pRef and the stored list, so it can be set before
		// the detail arrives.
		setFavButton();

		// downloadXML blocks on the network, so it runs on the task's background thread; its
		// results are applied in onPostExecute on the UI thread.
		initTask = new InitTask();
		initTask.execute(this);
	}

	public void onStart() {
		super.onStart();
		setAnalytics("Property Detail Screen");
		showBanner("propdetail");
	}

	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Returns false on any exception (network, HTTP 403/404, parse, a missing text child) or when
	 * the answer holds no result.
	 */
	public boolean downloadXML() {
		boolean result = false;
		try {
			// The device fragment has no leading '&', so one is written before it; any new query
			// parameter must go into baseurl, because cid is hashed over that string.
			String baseurl = "https://app.homelisting.example/agent/rss/property_detail.php?agtcode=PROPERTYHK&tv=2&ref=" + pRef + "&" + Utils.getDeviceInfoUrl(activity);
			String password = getResources().getString(R.string.KEY_PROPERTY);
			// cid is the md5 of the full URL plus the key, appended last.
			String cid = Utils.md5(baseurl + password);
			URL url = new URL(baseurl + "&cid=" + cid);

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(new InputSource(url.openStream()));
			// normalize merges adjacent text nodes, so getFirstChild below returns the whole text
			// of each element.
			doc.getDocumentElement().normalize();

			// Only the first result element is read; any further ones are ignored.
			NodeList items = doc.getElementsByTagName("result");
			if (items.getLength() == 0)
				return false;

			// Results are collected in locals and copied to the fields only after the whole parse
			// succeeds, so an exception leaves the earlier field values in place.
			String[] detail = new String[detailFieldCount];
			ArrayList<String> photo = new ArrayList<String>();
			ArrayList<String> caption = new ArrayList<String>();

			NodeList item = items.item(0).getChildNodes();
			// Child names are compared ignoring case; unknown names and the whitespace text nodes
			// between elements match no branch and are skipped.
			for (int j = 0; j < item.getLength(); j++) {
				Node cData = item.item(j);
				String childName = cData.getNodeName();

				if (childName.equalsIgnoreCase("cestate")) {
					detail[kName_Cestate] = cData.getFirstChild().getNodeValue().trim();
				} else if (childName.equalsIgnoreCase("addr")) {
					detail[kName_Addr] = cData.getFirstChild().getNodeValue().trim();
				} else if (childName.equalsIgnoreCase("district")) {
					detail[kName_District] = cData.getFirstChild().getNodeValue().trim();
				} else if (childName.equalsIgnoreCase("gross")) {
					detail[kName_Gross] = cData.getFirstChild().getNodeValue().trim();
				} else if (childName.equalsIgnoreCase("saleable")) {
					detail[kName_Saleable] = cData.getFirstChild().getNodeValue().trim();
				} else if (childName.equalsIgnoreCase("unitpriceg")) {
					detail[kName_Unitpriceg] = cData.getFirstChild().getNodeValue().trim();
				} else if (childName.equalsIgnoreCase("unitprices")) {
					detail[kName_Unitprices] = cData.getFirstChild().getNodeValue().trim();
				} else if (childName.equalsIgnoreCase("price")) {
					detail[kName_Price] = cData.getFirstChild().getNodeValue().trim();
				} else if (childName.equalsIgnoreCase("rent")) {
					detail[kName_Rent] = cData.getFirstChild().getNodeValue().trim();
				} else if (childName.equalsIgnoreCase("floor")) {
					detail[kName_Floor] = cData.getFirstChild().getNodeValue().trim();
				} else if (childName.equalsIgnoreCase("usage")) {
					detail[kName_Usage] = cData.getFirstChild().getNodeValue().trim();
				} else if (childName.equalsIgnoreCase("bedroom")) {
					detail[kName_Bedroom] = cData.getFirstChild().getNodeValue().trim();
				} else if (childName.equalsIgnoreCase("livingroom")) {
					detail[kName_Livingroom] = cData.getFirstChild().getNodeValue().trim();
				} else if (childName.equalsIgnoreCase("bathroom")) {
					detail[kName_Bathroom] = cData.getFirstChild().getNodeValue().trim();
				} else if (childName.equalsIgnoreCase("carpark")) {
					detail[kName_Carpark] = cData.getFirstChild().getNodeValue().trim();
				} else if (childName.equalsIgnoreCase("webser")) {
					detail[kName_Webser] = cData.getFirstChild().getNodeValue().trim();
				} else if (childName.equalsIgnoreCase("cbranch")) {
					detail[kName_Cbranch] = cData.getFirstChild().getNodeValue().trim();
				} else if (childName.equalsIgnoreCase("branchtel")) {
					detail[kName_Branchtel] = cData.getFirstChild().getNodeValue().trim();
				} else if (childName.equalsIgnoreCase("branchpwd")) {
					detail[kName_Branchpwd] = cData.getFirstChild().getNodeValue().trim();
				} else if (childName.equalsIgnoreCase("photo")) {
					// One photo: its large image and an optional caption, kept parallel.
					String large = "";
					String text = "";
					NodeList photoSet = cData.getChildNodes();
					for (int k = 0; k < photoSet.getLength(); k++) {
						Node p = photoSet.item(k);
						if (p.getNodeName().equalsIgnoreCase("large"))
							large = p.getFirstChild().getNodeValue().trim();
						else if (p.getNodeName().equalsIgnoreCase("caption"))
							text = p.getFirstChild().getNodeValue().trim();
					}
					// A photo without a large URL is dropped together with its caption, which
					// keeps the two lists aligned.
					if (large.length() > 0) {
						photo.add(large);
						caption.add(text);
					}
				}
			}

			// Fields missing from the answer become "", so later readers can call length() and
			// equals on them without a null check.
			for (int i = 0; i < detailFieldCount; i++) {
				if (detail[i] == null)
					detail[i] = "";
			}
			dDetail = detail;
			mPhoto = photo;
			mCaption = caption;
			result = true;
		}
		catch (Exception e) {
			System.out.println("XML Pasing Excpetion = " + e);
		}

		return result;
	}

	/**
	 * Sale price in 萬 as "$650萬", or "$1.20億" from 10000萬 up; "" when not for sale.
	 */
	private String priceText() {
		if (dDetail[kName_Price].length() == 0)
			return "";
		// Other examples: 650 gives "$650萬", and 12345 gives 1.2345, which the two-decimal pattern
		// rounds to "$1.23億".
		Double amount = Double.parseDouble(dDetail[kName_Price]);
		if (amount >= 10000)
			return new DecimalFormat("$#,##0.00").format(amount / 10000) + "億";
		return new DecimalFormat("$#,##0").format(amount) + "萬";
	}

	private String rentText() {
		if (dDetail[kName_Rent].length() == 0)
			return "";
		// Rent is shown in dollars with grouping, e.g. "12000" becomes "$12,000".
		return new DecimalFormat("$#,##0").format(Double.parseDouble(dDetail[kName_Rent]));
	}

	/**
	 * Shared by gross and saleable area; the unit price, formatted by PropList.amountFormat,
	 * follows '@' only when both values are present.
	 */
	private String areaText(String area, String unitPrice) {
		if (area.length() == 0)
			return "";
		if (unitPrice.length() == 0)
			return area + "呎";
		return area + "呎  @" + PropList.amountFormat.format(Double.parseDouble(unitPrice));
	}

	/**
	 * Each part that is present adds its value, its unit and a trailing space, and trim drops the
	 * last one; e.g. bedroom 3, bathroom 2 and no living room give "3房 2廁".
	 */
	private String roomsText() {
		String rooms = "";
		if (dDetail[kName_Bedroom].length() > 0)
			rooms += dDetail[kName_Bedroom] + "房 ";
		if (dDetail[kName_Livingroom].length() > 0)
			rooms += dDetail[kName_Livingroom] + "廳 ";
		if (dDetail[kName_Bathroom].length() > 0)
			rooms += dDetail[kName_Bathroom] + "廁 ";
		// Carpark "1" only says there is one; other text is shown as it is.
		if (dDetail[kName_Carpark].length() > 0) {
			if (dDetail[kName_Carpark].equals("1"))
				rooms += "車位";
			else
				rooms += "車位 " + dDetail[kName_Carpark];
		}
		return rooms.trim();
	}

	/**
	 * Used for each detail field, so an empty value shows the placeholder instead of a blank line.
	 */
	public void setDetailTextView(int viewId, String text, String defaultText) {
		TextView t = (TextView) findViewById(viewId);
		if (text.length() == 0)
			t.setText(defaultText);
		else
			t.setText(text);
	}

	private boolean isFavorite() {
		// A listing counts as favourite when its ref appears exactly in the stored favourite list.
		return Arrays.asList(myFavUtility.getFavoriteList(this)).contains(pRef);
	}

	private void setFavButton() {
		Button btnFav = (Button) findViewById(R.id.btnFav);
		if (isFavorite())
			btnFav.setText("取消收藏");
		else
			btnFav.setText("加入收藏");
	}

	public void btnFavOnClick(View view) {
		// The label is read again from the stored list after the change, so it shows whatever
		// state addFavoriteItem left.
		myFavUtility.addFavoriteItem(this, pRef);
		setFavButton();
	}

	public void btnPhotoOnClick(View view) {
		if (mPhoto.size() == 0)
			return;
		Intent intent = new Intent(PropDetail.this, PhotoViewerV2.class);
		Bundle b = new Bundle();
		b.putString("title", pCestate);
		b.putStringArray("photo", mPhoto.toArray(new String[0]));
		b.putStringArray("caption", mCaption.toArray(new String[0]));
		// The viewer gets both parallel arrays and opens at the first photo.
		b.putInt("thisposition", 0);
		intent.putExtras(b);
		startActivity(intent);
	}

	public void btnEnquiryOnClick(View view) {
		Intent intent = new Intent(PropDetail.this, PropEnquiry.class);
		Bundle b = new Bundle();
		b.putString("ref", pRef);
		b.putString("webser", dDetail[kName_Webser]);
		intent.putExtras(b);
		startActivity(intent);
	}

	public void btnMortgageOnClick(View view) {
		Intent intent = new Intent(PropDetail.this, MortCalEx.class);
		Bundle b = new Bundle();
		// The raw price string is passed as downloaded; onPostExecute hides this button when that
		// string is empty.
		b.putString("price", dDetail[kName_Price]);
		intent.putExtras(b);
		startActivity(intent);
	}

	/**
	 * Photo upload is for the listing's branch: AdminLogin asks for its password first.
	 */
	public void btnUploadOnClick(View view) {
		Intent intent = new Intent(PropDetail.this, AdminLogin.class);
		Bundle b = new Bundle();
		b.putString("cbranch", dDetail[kName_Cbranch]);
		intent.putExtras(b);
		startActivityForResult(intent, REQUEST_ADMIN_LOGIN);
	}

	public void selectPhotoSource() {
		// Item 0 opens the camera, any other item opens the gallery.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("上載相片");
		builder.setItems(new String[] { "拍攝相片", "從相簿選擇" },
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						if (item == 0)
							openCamera();
						else
							openGallery();
					}
				});
		builder.create().show();
	}

	public void openCamera() {
		// imageFrom is set before the intent starts, so that a cancelled upload can reopen the
		// same source.
		imageFrom = UPLOAD_FROM_CAMERA;
		// The camera writes the full picture into a new MediaStore entry.
		cameraUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
		startActivityForResult(intent, REQUEST_CAMERA);
	}

	public void openGallery() {
		imageFrom = UPLOAD_FROM_GALLERY;
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(intent, REQUEST_GALLERY);
	}

	private void uploadPhoto(Uri uri) {
		Intent intent = new Intent(PropDetail.this, PropDetailUploadPhoto.class);
		Bundle b = new Bundle();
		// The URI goes as a string together with imageFrom, so the upload screen knows which
		// source the picture came from.
		b.putString("imagePath", uri.toString());
		b.putInt("imageFrom", imageFrom);
		b.putString("ref", pRef);
		b.putString("webser", dDetail[kName_Webser]);
		intent.putExtras(b);
		startActivityForResult(intent, REQUEST_UPLOAD_PHOTO);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Each case checks resultCode itself; other request codes are ignored.
		switch (requestCode) {
			case REQUEST_ADMIN_LOGIN:
				if (resultCode == RESULT_OK && data != null) {
					String password = data.getStringExtra("password");
					// Only the md5 of the branch password is known to the app, from the detail.
					if (password != null && Utils.md5(password).equalsIgnoreCase(dDetail[kName_Branchpwd])) {
						selectPhotoSource();
					} else {
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
						alertDialog.setTitle("管理員登入");
						alertDialog.setMessage("密碼錯誤");
						alertDialog.setPositiveButton("確定", null);
						alertDialog.create().show();
					}
				}
				break;
			case REQUEST_CAMERA:
				// The picture is already written to cameraUri because EXTRA_OUTPUT was set, so
				// data is not read here.
				if (resultCode == RESULT_OK && cameraUri != null) {
					uploadPhoto(cameraUri);
				} else if (cameraUri != null) {
					// No picture was taken: drop the empty entry again.
					getContentResolver().delete(cameraUri, null, null);
				}
				break;
			case REQUEST_GALLERY:
				// The gallery returns the chosen picture's URI in data.getData().
				if (resultCode == RESULT_OK && data != null && data.getData() != null)
					uploadPhoto(data.getData());
				break;
			case REQUEST_UPLOAD_PHOTO:
				// RESULT_CANCELED asks for the next photo from the same source.
				if (resultCode == RESULT_CANCELED) {
					if (imageFrom == UPLOAD_FROM_CAMERA)
						openCamera();
					else
						openGallery();
				}
				break;
		}
	}

	/**
	 * The Context parameter is not read and no progress is published; the task works through the
	 * activity's own fields.
	 */
	protected class InitTask extends AsyncTask<Context, Integer, String> {

		@Override
		protected String doInBackground(Context... params) {
			if (downloadXML())
				return "COMPLETE";
			else
				return "XMLERROR";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			findViewById(R.id.layoutLoading).setVisibility(View.GONE);
			// On failure the loading view is still hidden, but layoutMain stays as it was and
			// dDetail is not read.
			if (result.equalsIgnoreCase("XMLERROR")) {
				Dialogs.connectionFailed(activity);
				return;
			}

			if (dDetail[kName_Cestate].length() > 0)
				pCestate = dDetail[kName_Cestate];
			((TextView) findViewById(R.id.textTopBarTitle)).setText(pCestate);

			setDetailTextView(R.id.textEstate, pCestate, "--");
			setDetailTextView(R.id.textAddress, dDetail[kName_Addr], "--");
			setDetailTextView(R.id.textDistrict, dDetail[kName_District], "--");
			setDetailTextView(R.id.textGross, areaText(dDetail[kName_Gross], dDetail[kName_Unitpriceg]), "--");
			setDetailTextView(R.id.textSaleable, areaText(dDetail[kName_Saleable], dDetail[kName_Unitprices]), "--");
			setDetailTextView(R.id.textPrice, priceText(), "--");
			setDetailTextView(R.id.textRent, rentText(), "--");
			setDetailTextView(R.id.textFloor, dDetail[kName_Floor], "--");
			setDetailTextView(R.id.textUsage, dDetail[kName_Usage], "--");
			setDetailTextView(R.id.textRooms, roomsText(), "--");
			setDetailTextView(R.id.textBranch, dDetail[kName_Cbranch], "--");
			setDetailTextView(R.id.textBranchTel, dDetail[kName_Branchtel], "--");

			// Photos: the first one replaces the thumbnail; a tap opens them all.
			TextView textPhotoCount = (TextView) findViewById(R.id.textPhotoCount);
			// With no photos, imagePhoto keeps the thumbnail from onCreate.
			if (mPhoto.size() > 0) {
				imageDownloader.download(mPhoto.get(0), (ImageView) findViewById(R.id.imagePhoto));
				textPhotoCount.setText("相片 " + mPhoto.size() + " 張，按圖片瀏覽");
			} else {
				textPhotoCount.setText("沒有相片");
			}

			// The mortgage calculator takes a sale price only.
			if (dDetail[kName_Price].length() > 0)
				findViewById(R.id.btnMortgage).setVisibility(View.VISIBLE);
			else
				findViewById(R.id.btnMortgage).setVisibility(View.GONE);

			findViewById(R.id.layoutMain).setVisibility(View.VISIBLE);

			// Viewing history: the estate name for PropHis's keyword list, and the listing itself.
			PropertyUtils.savePropHis(activity, pCestate);
			// District and address are joined by a space and trimmed, so a missing part leaves no
			// stray space.
			PropertyUtils.savePropHisItems(activity, pRef, dDetail[kName_Webser], pCestate, (dDetail[kName_District] + " " + dDetail[kName_Addr]).trim());
		}
	}
}
