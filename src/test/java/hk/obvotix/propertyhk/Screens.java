package hk.obvotix.propertyhk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.robolectric.Robolectric;

/** Drives screens as a user would: starts them, waits for their network work, reads what they show. */
public class Screens {

	/** Starts an activity with an intent, as the system would, and lets it come up. */
	public static <T extends Activity> T start(Class<T> type, Intent intent) {
		// setup() takes the activity through create, start, resume and visible, so its views are
		// laid out.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Starts the activity that from asked for last, with the intent it gave. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T follow(Activity from, Class<T> type) {
		// getNextStartedActivity consumes the intent, so it can be followed only once.
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) throw new AssertionError("no activity started from " + from);
		if (!type.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("started " + intent.getComponent().getClassName() + ", not " + type.getName());
		}
		return start(type, intent);
	}

	/** Runs the main looper (where AsyncTasks hand back their results) until the condition holds, for at most 20 s. */
	public static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// idle() runs what is posted to the main looper, including the onPostExecute of
			// AsyncTasks that have finished.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			// The condition is checked before the deadline, so one that holds on the last pass
			// still passes.
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			try {
				// The pause gives background fetches time to run between passes.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The texts of the visible TextViews under a view, one a line. */
	public static String text(View view) {
		StringBuilder sb = new StringBuilder();
		collect(view, sb);
		return sb.toString();
	}

	static void collect(View view, StringBuilder sb) {
		// Skipping an invisible or gone view also skips all its children.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			sb.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), sb);
		}
	}

	/** Loads the page at link as a device's WebView would (the #anchor stays on the device); it must answer 200 and show each text. */
	public static String page(String link, String... shown) throws Exception {
		// toASCIIString percent-encodes non-ASCII characters such as Chinese text. The cast only
		// works for https links.
		HttpsURLConnection connection = (HttpsURLConnection) new URL(new URI(link).toASCIIString()).openConnection();
		if (connection.getResponseCode() != 200) throw new AssertionError(link + " answered " + connection.getResponseCode());
		String page;
		try (InputStream in = connection.getInputStream()) {
			// The body is always decoded as UTF-8, whatever charset the response names.
			page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		for (String text : shown) if (!page.contains(text)) throw new AssertionError(link + " does not show " + text + ":\n" + page);
		return page;
	}

	/** Draws the activity's window into a PNG file. */
	public static File screenshot(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		// createBitmap rejects a zero width or height, so the window must be laid out first.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		// The target directory must already exist, or the stream cannot be opened.
		File file = new File("target", name + ".png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
