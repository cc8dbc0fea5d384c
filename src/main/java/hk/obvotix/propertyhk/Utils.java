package hk.obvotix.propertyhk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.util.TypedValue;
import android.widget.TextView;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class Utils {

	/**
	 * Device facts as a query fragment, e.g. "platform=android&osver=14&model=Pixel+7&appver=1.0".
	 * No leading or trailing '&': callers splice it between their own parameters.
	 */
	public static String getDeviceInfoUrl(Context context) {
		// appver stays "" when the package info lookup fails.
		String appver = "";
		try {
			appver = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
		}
		// Each value is URL-encoded, so a space in the model name becomes '+'.
		return "platform=android"
				+ "&osver=" + encode(Build.VERSION.RELEASE)
				+ "&model=" + encode(Build.MODEL)
				+ "&appver=" + encode(appver);
	}

	private static String encode(String value) {
		// A null value, such as a missing versionName, becomes an empty parameter.
		if (value == null)
			return "";
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Lower-case hex MD5 of the UTF-8 bytes; requests are signed with cid = md5(url + key).
	 */
	public static String md5(String s) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] hash = digest.digest(s.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			// b & 0xff gives 0..255, so each byte becomes exactly two hex digits, e.g. 0x0A gives
			// "0a".
			for (byte b : hash)
				hex.append(String.format("%02x", b & 0xff));
			return hex.toString();
		} catch (Exception e) {
			// Returns "" when MD5 or UTF-8 is unavailable.
			return "";
		}
	}

	// Screen width in px, as a float so callers can divide without truncating.
	public static float getDisplayWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * Same value as getDisplayWidth, as an int.
	 */
	public static int getDisplayWidthPx(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getDisplayHeightPx(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * Sets the text size to textSize sp, then shrinks it 1sp at a time until text fits in width dp.
	 */
	public static void adjustTextSizeToFit(TextView textView, float width, int textSize, String text) {
		float density = textView.getResources().getDisplayMetrics().density;
		float scaledDensity = textView.getResources().getDisplayMetrics().scaledDensity;
		Paint paint = new Paint(textView.getPaint());
		float size = textSize;
		paint.setTextSize(size * scaledDensity);
		// width is in dp, compared with the measured px. For example, width 100 at density 2 means
		// the text must fit in 200 px. Size never goes below 1.
		while (size > 1 && paint.measureText(text) > width * density) {
			size--;
			paint.setTextSize(size * scaledDensity);
		}
		// size counts sp, so it is applied as sp; scaledDensity above includes the user's font
		// scale.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
	}

	/**
	 * Shrinks the view's current text size 1px at a time until text fits in width dp.
	 */
	public static void adjustTextSizeToFitPx(TextView textView, float width, String text) {
		float density = textView.getResources().getDisplayMetrics().density;
		Paint paint = new Paint(textView.getPaint());
		// getTextSize is in px, so this loop steps 1 px at a time.
		float size = textView.getTextSize();
		paint.setTextSize(size);
		while (size > 1 && paint.measureText(text) > width * density) {
			size--;
			paint.setTextSize(size);
		}
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}

	/**
	 * Limits the view to width dp, so that longer text wraps onto more lines.
	 */
	public static void adjustTextWidth(TextView textView, float width) {
		float density = textView.getResources().getDisplayMetrics().density;
		textView.setMaxWidth((int) (width * density));
	}

	public static void CopyStream(InputStream is, OutputStream os) throws IOException {
		// Copies in 1024-byte chunks until end of stream. Neither stream is closed here.
		byte[] bytes = new byte[1024];
		int count;
		while ((count = is.read(bytes, 0, bytes.length)) != -1)
			os.write(bytes, 0, count);
	}

	/**
	 * Parses the XML feed at url; its stream is closed whether the parse succeeds or throws.
	 */
	public static Document parseXML(DocumentBuilder db, URL url) throws Exception {
		InputStream in = url.openStream();
		try {
			return db.parse(new InputSource(in));
		} finally {
			in.close();
		}
	}

	public static String getRandomString(int length) {
		// Each character is drawn from 62 letters and digits.
		String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		Random random = new Random();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++)
			sb.append(chars.charAt(random.nextInt(chars.length())));
		return sb.toString();
	}

	/**
	 * Decodes the image at uri, subsampled by a power of two so that its longer side is at most
	 * size px. Returns null when it can't be read.
	 */
	public static Bitmap getThumbnail(Context context, Uri uri, int size) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			InputStream input = context.getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(input, null, options);
			input.close();
			// A bounds-only decode gives sizes but no bitmap. Non-positive sizes mean the data
			// could not be read as an image.
			if (options.outWidth <= 0 || options.outHeight <= 0)
				return null;

			int longer = Math.max(options.outWidth, options.outHeight);
			int sampleSize = 1;
			// Example: a longer side of 4000 with size 1000 gives 4000, then 2000, then 1000, so
			// sampleSize is 4.
			while (longer / sampleSize > size)
				sampleSize *= 2;

			// Fresh options turn inJustDecodeBounds off. The stream is reopened because the first
			// decode consumed it.
			options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize;
			input = context.getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(input, null, options);
			input.close();
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String getAppLable(Context context) {
		return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
	}

	/**
	 * The app's current version on the store page, e.g. "1.2", or null on any failure.
	 * Network: call it off the UI thread.
	 */
	public static String getVersionNumber(Context context) {
		HttpURLConnection conn = null;
		try {
			URL url = new URL("https://play.google.com/store/apps/details?id=" + context.getPackageName() + "&hl=en");
			conn = (HttpURLConnection) url.openConnection();
			// Any status other than 200 gives null.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			CopyStream(is, os);
			is.close();
			String html = os.toString("UTF-8");

			// Relies on the store page marking the version with itemprop="softwareVersion"; a page
			// without that div gives null.
			Matcher m = Pattern.compile("<div[^>]*itemprop=\"softwareVersion\"[^>]*>([^<]*)</div>").matcher(html);
			if (m.find())
				return m.group(1).trim();
			return null;
		} catch (Exception e) {
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}
}
