package hk.obvotix.propertyhk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (mvn -Pstart test): the app from its launcher icon under Robolectric, with the stand-in
 * server running. It follows SplashScreen into MainActivity, waits for the home list, prints what the screen
 * shows and writes a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class Start {

	@Test
	public void start() throws Exception {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		SplashScreen splash = Screens.start(SplashScreen.class, launcher);
		// Peek rather than get, so the intent SplashScreen started is left in place for follow.
		Screens.waitUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
		MainActivity main = Screens.follow(splash, MainActivity.class);
		ListView list = main.getListView();
		// The search form row is always there, so a count over one means the first page has
		// arrived.
		Screens.waitUntil(() -> list.getCount() > 1);
		// The search form heads the list: scroll to the first listing, as a user would.
		list.setSelection(1);
		// Selection is laid out later; wait until a row below the form is on screen before reading
		// it.
		Screens.waitUntil(() -> list.getChildCount() > 1);
		System.out.println("===== " + main.getClass().getSimpleName() + " =====");
		System.out.println(Screens.text(main.getWindow().getDecorView()));
		System.out.println("Screenshot: " + Screens.screenshot(main, "start-screen"));
	}
}
