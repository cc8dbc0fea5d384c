/*
 * Robolectric tests open a listing's detail from the home list, then drive the screens it leads
 * to: favourites, history, enquiry, photo viewer, mortgage calculator and photo upload. Expected
 * values come from the tab-separated stub files under stubs/data, read by record and matched to
 * the detail through its "ref" extra. find and click locate controls by their visible text.
 * firstProgress and latestMessage watch the dialogs that background work shows. open holds the
 * detail's download on a paused executor so the loading state can be checked, then releases it.
 */
package hk.obvotix.propertyhk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import hk.obvotix.photoview.PhotoView;

/** The listing detail, opened from a tap on the home list, and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class PropDetailTest {

	/** The record of stubs/data/<file> whose column holds key. */
	static Map<String, String> record(String file, String column, String key) throws Exception {
		// The first line gives the column names, and each line is mapped from name to value.
		// Splitting with -1 keeps trailing empty fields, and a short line is padded with "".
		List<String> lines = Files.readAllLines(Paths.get("stubs/data", file), StandardCharsets.UTF_8);
		String[] names = lines.get(0).split("\t", -1);
		for (String line : lines) {
			String[] values = line.split("\t", -1);
			Map<String, String> r = new HashMap<String, String>();
			for (int i = 0; i < names.length; i++) r.put(names[i], i < values.length ? values[i] : "");
			if (key.equals(r.get(column))) return r;
		}
		// With no match, the test fails and names both the key and the file.
		throw new AssertionError("no " + key + " in " + file);
	}

	/** Taps the home list's second listing (2 photos, for sale) and opens the detail it starts, loaded. */
	static PropDetail open() {
		MainActivity main = Screens.start(MainActivity.class, new Intent());
		ListView list = main.getListView();
		Screens.waitUntil(() -> list.getCount() > 2);
		// setSelection brings position 2 to the top, so getChildAt(0) below is that row.
		list.setSelection(2);
		Screens.waitUntil(() -> list.getFirstVisiblePosition() == 2);
		View row = list.getChildAt(0);
		ImageView thumb = row.findViewById(R.id.imageThumbnail);
		// The thumbnail must hold its bitmap first, because the detail is expected to show that
		// same bitmap while it loads.
		Screens.waitUntil(() -> thumb.getDrawable() instanceof BitmapDrawable);
		list.performItemClick(row, 2, list.getItemIdAtPosition(2));
		// Hold the detail's download back to see what shows while it loads.
		PausedExecutorService network = new PausedExecutorService();
		// Set after the click but before follow, so the detail's AsyncTask queues on the paused
		// executor and cannot run until runAll.
		ShadowPausedAsyncTask.overrideExecutor(network);
		PropDetail detail = Screens.follow(main, PropDetail.class);
		ImageView photo = detail.findViewById(R.id.imagePhoto);
		assertEquals(((BitmapDrawable) thumb.getDrawable()).getBitmap(), ((BitmapDrawable) photo.getDrawable()).getBitmap());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.layoutLoading).getVisibility());
		// The normal executor is restored before the held tasks run, so tasks started afterwards
		// are not held.
		ShadowPausedAsyncTask.overrideExecutor(null);
		network.runAll();
		Screens.waitUntil(() -> detail.findViewById(R.id.layoutMain).getVisibility() == View.VISIBLE);
		return detail;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The visible view under root that shows the text (for buttons without an id). */
	static View find(View root, String text) {
		// A hidden view is skipped along with everything under it. The search is depth-first and
		// returns the first match, or null.
		if (root.getVisibility() != View.VISIBLE) return null;
		if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return root;
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View v = find(((ViewGroup) root).getChildAt(i), text);
				if (v != null) return v;
			}
		}
		return null;
	}

	static void click(Activity a, String text) {
		// With no visible match, find returns null and performClick throws, which fails the test.
		find(a.getWindow().getDecorView(), text).performClick();
	}

	/** Runs the main looper one message at a time until the progress dialog moves; returns where it first stands. */
	static int firstProgress() throws Exception {
		ProgressDialog pd = (ProgressDialog) ShadowDialog.getLatestDialog();
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// The loop gives up after 20 seconds, or when the dialog closes, and then returns 0, which
		// callers reject.
		long end = System.currentTimeMillis() + 20000;
		while (pd.getProgress() == 0 && pd.isShowing() && System.currentTimeMillis() < end) {
			// While the looper is idle, it waits briefly for the background thread to post.
			// Otherwise it runs a single task, so the first progress update is seen before later
			// ones.
			if (looper.isIdle()) Thread.sleep(5);
			else looper.runOneTask();
		}
		return pd.getProgress();
	}

	static String latestMessage() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// null when no alert has been shown yet.
		return d == null ? null : shadowOf(d).getMessage().toString();
	}

	@Test
	public void showsTheTappedListing() throws Exception {
		PropDetail detail = open();
		Map<String, String> l = record("listings.tsv", "ref", detail.getIntent().getStringExtra("ref"));
		String shown = Screens.text(detail.getWindow().getDecorView());
		for (String s : new String[] { l.get("cestate"), l.get("addr"), record("districts.tsv", "code", l.get("dcode")).get("name"),
				l.get("gross") + "呎  @" + new DecimalFormat("$#,##0").format(Math.round(Double.parseDouble(l.get("price")) * 10000 / Double.parseDouble(l.get("gross")))),
				l.get("saleable") + "呎", new DecimalFormat("$#,##0").format(Double.parseDouble(l.get("price"))) + "萬",
				l.get("floor"), l.get("bedroom") + "房 " + l.get("livingroom") + "廳 " + l.get("bathroom") + "廁", l.get("branch"),
				record("branches.tsv", "branch", l.get("branch")).get("tel"), "相片 " + l.get("photos") + " 張" }) {
			assertTrue(s + " in " + shown, shown.contains(s));
		}
	}

	@Test
	public void favouriteToggles() throws Exception {
		PropDetail detail = open();
		Map<String, String> l = record("listings.tsv", "ref", detail.getIntent().getStringExtra("ref"));
		detail.findViewById(R.id.btnFav).performClick();
		assertEquals("取消收藏", text(detail, R.id.btnFav));
		MyfavPropList fav = Screens.start(MyfavPropList.class, new Intent());
		// Each new favourites screen reads the stored favourites afresh, so it shows the change
		// the detail made.
		Screens.waitUntil(() -> fav.getListView().getChildCount() > 0);
		assertTrue(Screens.text(fav.getListView()).contains(l.get("addr")));
		detail.findViewById(R.id.btnFav).performClick();
		assertEquals("加入收藏", text(detail, R.id.btnFav));
		MyfavPropList none = Screens.start(MyfavPropList.class, new Intent());
		Screens.waitUntil(() -> none.findViewById(R.id.layoutNoRecord).getVisibility() == View.VISIBLE);
	}

	@Test
	public void favouritesClearedWhileTheirNextPageLoads() throws Exception {
		// 21 favourites: the second page holds one.
		String refs = PropListTest.listings().stream().limit(21).map(l -> l.get("ref")).collect(Collectors.joining(","));
		// Written before the screen starts so that it loads these 21 refs.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("favorites", refs).commit();
		MyfavPropList fav = Screens.start(MyfavPropList.class, new Intent());
		ListView list = fav.getListView();
		Screens.waitUntil(() -> list.getVisibility() == View.VISIBLE);
		// The pending row asks for that page, and 清除全部 is tapped before it comes.
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		click(fav, "清除全部");
		FutureTask<Void> fetched = new FutureTask<Void>(() -> null);
		// SERIAL_EXECUTOR runs its tasks in order, so once this empty task is done, the page fetch
		// queued before it has finished.
		AsyncTask.SERIAL_EXECUTOR.execute(fetched);
		fetched.get();
		Screens.waitUntil(() -> fav.findViewById(R.id.layoutLoading).getVisibility() == View.GONE);
		// The cleared state must win over the page that arrived after 清除全部.
		assertEquals(View.VISIBLE, fav.findViewById(R.id.layoutNoRecord).getVisibility());
		assertEquals(View.GONE, list.getVisibility());
	}

	@Test
	public void openingRecordsHistory() throws Exception {
		PropDetail detail = open();
		// The estate is read before history opens; the newest entry is expected as the top row.
		String estate = text(detail, R.id.textEstate);
		PropHis his = Screens.start(PropHis.class, new Intent());
		Screens.waitUntil(() -> his.getListView().getChildCount() > 0);
		assertEquals(estate, ((TextView) his.getListView().getChildAt(0).findViewById(R.id.textName)).getText().toString());
	}

	@Test
	public void enquiryIsSent() throws Exception {
		PropDetail detail = open();
		detail.findViewById(R.id.btnEnquiry).performClick();
		PropEnquiry enquiry = Screens.follow(detail, PropEnquiry.class);
		click(enquiry, "送出");
		// The checks run in order: name, then phone or email, then message. Each one gets an alert
		// until its field is filled.
		assertEquals("請輸入閣下姓名", latestMessage());
		((EditText) enquiry.findViewById(R.id.editTextContactName)).setText("陳大文 " + System.nanoTime());
		click(enquiry, "送出");
		assertEquals("請輸入電話或電郵", latestMessage());
		((EditText) enquiry.findViewById(R.id.editTextContactTel)).setText("9123 4567");
		click(enquiry, "送出");
		assertEquals("請輸入留言/查詢", latestMessage());
		((EditText) enquiry.findViewById(R.id.editTextContactEmail)).setText("chan@example.com");
		((EditText) enquiry.findViewById(R.id.editTextContactMsg)).setText("請問幾時可以睇樓？");
		enquiry.findViewById(R.id.checkBoxContactView).performClick();
		click(enquiry, "送出");
		int progress = firstProgress();
		// A value strictly between 0 and 100 shows that a step in between was displayed, not just
		// the start or the end.
		assertTrue("progress " + progress, progress > 0 && progress < 100);
		Screens.waitUntil(() -> "您的查詢已被送出!".equals(latestMessage()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.waitUntil(enquiry::isFinishing);
		// Confirming the final alert finishes the enquiry with RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(enquiry).getResultCode());
	}

	@Test
	public void photosPageByPage() throws Exception {
		PropDetail detail = open();
		Map<String, String> l = record("listings.tsv", "ref", detail.getIntent().getStringExtra("ref"));
		detail.findViewById(R.id.imagePhoto).performClick();
		PhotoViewerV2 viewer = Screens.follow(detail, PhotoViewerV2.class);
		ViewPager pager = viewer.findViewById(R.id.pager);
		int n = Integer.parseInt(l.get("photos"));
		// The pager holds one page for each photo counted in the listing's photos column.
		assertEquals(n, pager.getAdapter().getCount());
		assertEquals("1 / " + n, text(viewer, R.id.textTopBarTitle));
		ViewGroup page = (ViewGroup) pager.getChildAt(0);
		// The caption is the estate name and the photo's number, counting from 1.
		assertEquals(l.get("cestate") + " 1", ((TextView) page.findViewById(R.id.textCaption)).getText().toString());
		PhotoView shown = (PhotoView) page.getChildAt(0);
		Screens.waitUntil(() -> shown.getDrawable() instanceof BitmapDrawable);
		assertEquals(View.GONE, page.findViewById(R.id.layoutLoading).getVisibility());
		// A double tap zooms in.
		float before = scale(shown);
		long t = SystemClock.uptimeMillis();
		float x = shown.getWidth() / 2f, y = shown.getHeight() / 2f;
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP };
		long[] times = { t, t + 50, t + 150, t + 200 };
		// times[i & 2] gives the down time: t for the first tap's events and t + 150 for the
		// second. Each UP therefore shares its DOWN's start, and the second DOWN comes 100 ms
		// after the first UP.
		for (int i = 0; i < 4; i++) shown.dispatchTouchEvent(MotionEvent.obtain(times[i & 2], times[i], actions[i], x, y, 0));
		assertEquals(2 * before, scale(shown), 0.01);
		pager.setCurrentItem(1);
		assertEquals("2 / " + n, text(viewer, R.id.textTopBarTitle));
		assertEquals(l.get("cestate") + " 2", ((TextView) ((ViewGroup) pager.getChildAt(1)).findViewById(R.id.textCaption)).getText().toString());
	}

	static float scale(ImageView v) {
		float[] values = new float[9];
		v.getImageMatrix().getValues(values);
		// MSCALE_X is the image matrix's horizontal scale, which the double tap is expected to
		// double.
		return values[Matrix.MSCALE_X];
	}

	@Test
	public void mortgageWithThePrice() throws Exception {
		PropDetail detail = open();
		Map<String, String> l = record("listings.tsv", "ref", detail.getIntent().getStringExtra("ref"));
		detail.findViewById(R.id.btnMortgage).performClick();
		MortCalEx cal = Screens.follow(detail, MortCalEx.class);
		View mp = cal.findViewById(R.id.layoutMP);
		// price is in 萬, so 500 becomes 5,000,000 dollars.
		double price = Double.parseDouble(l.get("price")) * 10000;
		assertEquals(new DecimalFormat("#,##0").format(price), ((TextView) mp.findViewById(R.id.editTextPrice)).getText().toString());
		// The defaults: 60% over 25 years at 2.375%.
		double loan = price * 0.6, r = 0.02375 / 12;
		DecimalFormat hk = new DecimalFormat("HK$ #,##0");
		assertEquals(hk.format(price - loan), ((TextView) mp.findViewById(R.id.textViewDownPayment)).getText().toString());
		// The closed form loan * r / (1 - (1 + r)^-300) over 300 months equals loan / factor(25,
		// 2.375) in MortgageTest.
		assertEquals(hk.format(loan * r / (1 - Math.pow(1 + r, -300))), ((TextView) mp.findViewById(R.id.textViewMonthlyPayment)).getText().toString());
	}

	@Test
	public void uploadNeedsTheBranchPassword() throws Exception {
		PropDetail detail = open();
		Map<String, String> l = record("listings.tsv", "ref", detail.getIntent().getStringExtra("ref"));
		// The branch's password comes from branches.tsv; appending "x" makes the wrong one.
		String password = record("branches.tsv", "branch", l.get("branch")).get("password");
		// A wrong password: an alert, and nothing is started.
		AdminLogin login = login(detail, password + "x");
		assertEquals("密碼錯誤", latestMessage());
		// login() already took the AdminLogin request off the queue, so null means the failed
		// login started nothing more.
		assertNull(shadowOf(detail).peekNextStartedActivity());
		login = login(detail, password);
		assertTrue(login.isFinishing());
		// The user picks a photo from the gallery.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent gallery = shadowOf(detail).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		Bitmap picture = Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888);
		picture.eraseColor(0xff336699);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		Uri uri = Uri.parse("content://media/external/images/media/42");
		// The content URI serves a 1200 by 800 JPEG, so the gallery result can be read like a real
		// pick.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(jpeg.toByteArray()));
		shadowOf(detail).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(uri));
		PropDetailUploadPhoto upload = Screens.follow(detail, PropDetailUploadPhoto.class);
		Bitmap shown = ((BitmapDrawable) ((ImageView) upload.findViewById(R.id.imageView)).getDrawable()).getBitmap();
		// The upload screen shows it 600 wide, half the picked width.
		assertEquals(600, shown.getWidth());
		upload.findViewById(R.id.buttonUnitView).performClick();
		click(upload, "上載");
		int progress = firstProgress();
		assertTrue("progress " + progress, progress > 0 && progress < 100);
		// Confirming 選擇下一張相片? finishes the upload screen with RESULT_OK.
		Screens.waitUntil(() -> "選擇下一張相片?".equals(latestMessage()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.waitUntil(upload::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(upload).getResultCode());
	}

	/** Taps the upload button, types the password into the AdminLogin it starts and hands its answer back. */
	static AdminLogin login(PropDetail detail, String password) {
		detail.findViewById(R.id.btnUpload).performClick();
		// The request intent is kept so AdminLogin's answer can be delivered against it below.
		Intent request = shadowOf(detail).getNextStartedActivityForResult().intent;
		AdminLogin login = Screens.follow(detail, AdminLogin.class);
		((EditText) login.findViewById(R.id.editTextPassword)).setText(password);
		click(login, "登入");
		// The result is handed back by hand, as Robolectric does not return it on finish.
		shadowOf(detail).receiveResult(request, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		return login;
	}
}
