package hk.obvotix.propertyhk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

/** The start from the launcher, with and without a network, links into the app, and the ad banner. */
@RunWith(RobolectricTestRunner.class)
public class StartPathsTest {

	/**
	 * The intent the launcher icon sends, as the package manager resolves it from the manifest.
	 */
	static Intent launcher() {
		return RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
	}

	@Test
	public void splashLeadsToHomeListOfFirst20Listings() throws Exception {
		SplashScreen splash = Screens.start(SplashScreen.class, launcher());
		Screens.waitUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
		MainActivity main = Screens.follow(splash, MainActivity.class);
		ListView list = main.getListView();
		Screens.waitUntil(() -> list.getCount() > 1);

		// Column names come from the file's header row, so data line i is the i-th listing.
		List<String> rows = Files.readAllLines(Paths.get("stubs/data/listings.tsv"), StandardCharsets.UTF_8);
		List<String> head = Arrays.asList(rows.get(0).split("\t"));
		// The search form heads the list, then one row a listing and the row that loads the next page.
		assertEquals(1 + 20 + 1, list.getCount());
		for (int i = 1; i <= 20; i++) {
			// The -1 limit keeps trailing empty fields, so the column indexes line up.
			String[] l = rows.get(i).split("\t", -1);
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(l[head.indexOf("cestate")], ((TextView) row.findViewById(R.id.textBname)).getText().toString());
			assertEquals(l[head.indexOf("addr")], ((TextView) row.findViewById(R.id.textAddress)).getText().toString());
		}
	}

	@Test
	public void splashWithoutNetworkShowsConnectionFailedAndStays() {
		ActivityController<SplashScreen> controller = Robolectric.buildActivity(SplashScreen.class, launcher());
		// This must be set before setup, so that the splash finds no network when it is created.
		shadowOf((ConnectivityManager) controller.get().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		SplashScreen splash = controller.setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(splash.getString(R.string.Can_SQt_connect_to_the_internet_CM_please_check_the_network_settings_DT),
				shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.waitUntil(() -> !dialog.isShowing());
		// Get, not peek: nothing was started after the dialog closed, and the splash is still
		// open.
		assertNull(shadowOf(splash).getNextStartedActivity());
		assertFalse(splash.isFinishing());
	}

	@Test
	public void splashLeftOrTurnedDuringItsDelay() throws Exception {
		// A first start runs on into MainActivity (and has the app loaded).
		SplashScreen first = Screens.start(SplashScreen.class, launcher());
		// Get takes the intent off the queue, so it cannot count towards the later checks.
		Screens.waitUntil(() -> shadowOf(first).getNextStartedActivity() != null);
		// Started again, the user goes to the home screen at once, and the delay runs out behind it.
		ActivityController<SplashScreen> controller = Robolectric.buildActivity(SplashScreen.class, launcher()).setup();
		controller.pause().stop();
		// Another start is turned round during its delay. Of the three, the new splash alone opens MainActivity.
		ActivityController<SplashScreen> turned = Robolectric.buildActivity(SplashScreen.class, launcher()).setup();
		// Recreate replaces the instance; turned.get() now returns the new splash.
		turned.recreate();
		// This waits in real time, so the check below holds only if the splash's delay has run out
		// within it.
		Thread.sleep(2000);
		assertEquals(MainActivity.class.getName(), shadowOf(turned.get()).getNextStartedActivity().getComponent().getClassName());
		// A second get finds nothing, so MainActivity was opened exactly once.
		assertNull(shadowOf(turned.get()).getNextStartedActivity());
	}

	/** The link the system hands to the activity that the manifest's VIEW filter names. */
	static Intent link(String host) {
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("propertyhk://" + host));
		ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
		// This checks that the manifest sends the link to MainActivity. The explicit class then
		// starts it without resolving again.
		assertEquals(MainActivity.class.getName(), target.activityInfo.name);
		return link.setClassName(target.activityInfo.packageName, target.activityInfo.name);
	}

	@Test
	public void linksOpenForum() {
		// The app started by a link: the forum opens at once.
		MainActivity main = Screens.start(MainActivity.class, link("forum"));
		assertEquals(ForumList.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// The activation link, from the mail, reaching the home screen that runs behind the browser.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
		MainActivity home = controller.get();
		controller.pause().stop();
		// A link to a stopped activity comes as a new intent, then a restart and resume.
		controller.newIntent(link("forumactivesuccess")).restart().resume();
		AlertDialog activated = null;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// Other dialogs may be showing, so the one wanted is picked by its title.
			if (d instanceof AlertDialog && d.isShowing() && "賬號啟動完成".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) activated = (AlertDialog) d;
		}
		assertNotNull(activated);
		assertEquals("您的賬號已啟動，請即登入地產論壇。", shadowOf(activated).getMessage().toString());
		// Nothing starts until the user taps the dialog's button.
		assertNull(shadowOf(home).peekNextStartedActivity());
		activated.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.waitUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
		assertEquals(ForumList.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		// A second link into the same running home screen opens the forum again.
		controller.pause().stop();
		controller.newIntent(link("forum")).restart().resume();
		assertEquals(ForumList.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void adBannerOnListAndPlainScreens() throws Exception {
		MainActivity main = Screens.start(MainActivity.class, new Intent());
		banner(main, "hotlist");
		Screens.waitUntil(() -> main.getListView().getCount() > 1);
		find(main.getListView(), "按揭計算").performClick();
		banner(Screens.follow(main, MortCalEx.class), "mortcal");
	}

	/** The banner loads the ad page, grows to 100dp once the page reports its fields, and a tap on the ad leaves the app. */
	static void banner(Activity activity, String adid) throws Exception {
		WebView web = activity.findViewById(R.id.webviewAdBanner);
		ShadowWebView shadow = shadowOf(web);
		Screens.waitUntil(() -> shadow.getLastLoadedUrl() != null);
		String url = shadow.getLastLoadedUrl();
		// The ad id and the device info query are both part of the URL.
		assertEquals("https://app.adserver.example/mobile/rss/ad/ad.php?adid=" + adid + "&" + Utils.getDeviceInfoUrl(activity), url);
		View box = activity.findViewById(R.id.viewAdBanner);
		// The banner takes no room until the page has reported its fields.
		assertEquals(0, box.getHeight());

		String page = Screens.page(url);
		// The host tells the app that the ad page has loaded; the app asks the page for its fields, and the host runs that
		// script against the page, calling the AdBanner interface with each field's value.
		shadow.getWebViewClient().onPageFinished(web, url);
		Matcher call = Pattern.compile("window\\.AdBanner\\.(\\w+)\\(document\\.getElementById\\('(\\w+)'\\)\\.value\\)")
				.matcher(shadow.getLastLoadedUrl());
		Object script = shadow.getJavascriptInterface("AdBanner");
		int calls = 0;
		while (call.find()) {
			// The value comes from the element with that id in the served page.
			Matcher field = Pattern.compile("id=\"" + call.group(2) + "\" value=\"([^\"]*)\"").matcher(page);
			assertTrue(field.find());
			// Each field is passed as a string to the interface method the script names.
			script.getClass().getMethod(call.group(1), String.class).invoke(script, field.group(1));
			calls++;
		}
		// The page reports exactly three fields.
		assertEquals(3, calls);
		// 100dp in pixels: at density 2.0 this is 200.
		int height = Math.round(100 * activity.getResources().getDisplayMetrics().density);
		// The banner grows over 500 ms.
		ShadowSystemClock.advanceBy(Duration.ofMillis(500));
		Screens.waitUntil(() -> box.getHeight() == height);

		Matcher ad = Pattern.compile("href=\"([^\"]+)\"").matcher(page);
		assertTrue(ad.find());
		// The app tells a tapped ad from its own loads by the hit test result, so set it before
		// the load.
		shadow.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, ad.group(1)));
		shadow.getWebViewClient().onLoadResource(web, ad.group(1));
		Intent out = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, out.getAction());
		assertEquals(ad.group(1), out.getDataString());
	}

	/**
	 * Depth first: the first TextView whose text equals the given text, or null if there is none.
	 */
	static TextView find(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return (TextView) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			TextView found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}
}
