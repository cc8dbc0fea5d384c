package hk.obvotix.propertyhk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Xml;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.xmlpull.v1.XmlPullParser;

/** The sample search form, the district gallery, the drawer's sub-menu list and the analytics configuration check. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

	static List<String[]> rows(String file) throws Exception {
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : Files.readAllLines(Paths.get("stubs/data", file), StandardCharsets.UTF_8)) rows.add(line.split("\t", -1));
		return rows;
	}

	@Test
	public void sampleFormLabelsPicksResetsAndSearches() throws Exception {
		AdBanner_sample form = Screens.start(AdBanner_sample.class, new Intent(RuntimeEnvironment.getApplication(), AdBanner_sample.class));
		int[] bars = { R.id.seekBarGross, R.id.seekBarSaleable, R.id.seekBarPrice, R.id.seekBarRent };
		int[] labels = { R.id.textViewGrossValue, R.id.textViewSaleableValue, R.id.textViewPriceValue, R.id.textViewRentValue };
		int[] moves = { 3, 6, 1, 4 };
		String[] bands = { "600呎至800呎", "1500呎或以上", "500萬或以下", "8000元至10000元" };
		String[] any = { "任何面積", "任何面積", "任何售價", "任何租金" };
		for (int i = 0; i < 4; i++) {
			((SeekBar) form.findViewById(bars[i])).setProgress(moves[i]);
			assertEquals(bands[i], text(form, labels[i]));
		}

		// The first home-list listing on Hong Kong Island for living in: its district from the picker, its estate as the building.
		Map<String, String> region = new HashMap<String, String>();
		for (String[] d : rows("districts.tsv")) region.put(d[0], d[1]);
		List<String[]> listings = rows("listings.tsv");
		List<String> head = Arrays.asList(listings.remove(0));
		int dcode = head.indexOf("dcode"), usage = head.indexOf("usage"), cestate = head.indexOf("cestate"), addr = head.indexOf("addr");
		String[] pick = null;
		for (String[] l : listings) if (pick == null && region.get(l[dcode]).equals("H") && l[usage].equals("R")) pick = l;
		int district = Arrays.asList(form.getResources().getStringArray(R.array.district_key_hk)).indexOf(pick[dcode]);
		form.findViewById(R.id.buttonDistrict).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(district);
		assertEquals(form.getResources().getStringArray(R.array.district_list_hk)[district], text(form, R.id.buttonDistrict));
		((Spinner) form.findViewById(R.id.spinnerUsage)).setSelection(1);
		((EditText) form.findViewById(R.id.editTextBuilding)).setText(pick[cestate]);

		StartPathsTest.find(form.findViewById(R.id.viewMainLayout), "搜尋").performClick();
		Bundle extras = shadowOf(form).peekNextStartedActivity().getExtras();
		assertEquals(1, extras.getInt("region"));
		assertEquals(district, extras.getInt("district"));
		assertEquals(1, extras.getInt("usage"));
		assertEquals(pick[cestate], extras.getString("keyword"));

		StartPathsTest.find(form.findViewById(R.id.viewMainLayout), "重設").performClick();
		assertEquals("全港", text(form, R.id.buttonDistrict));
		assertEquals(0, ((Spinner) form.findViewById(R.id.spinnerUsage)).getSelectedItemPosition());
		assertEquals("", text(form, R.id.editTextBuilding));
		for (int i = 0; i < 4; i++) {
			assertEquals(0, ((SeekBar) form.findViewById(bars[i])).getProgress());
			assertEquals(any[i], text(form, labels[i]));
		}

		// PropList searches that district for homes in that estate.
		PropList list = Screens.follow(form, PropList.class);
		Screens.waitUntil(() -> list.findViewById(R.id.layoutLoading).getVisibility() == View.GONE);
		int found = 0;
		for (String[] l : listings) {
			if (l[dcode].equals(pick[dcode]) && l[usage].equals("R") && (l[cestate].contains(pick[cestate]) || l[addr].contains(pick[cestate]))) found++;
		}
		assertEquals(String.valueOf(found), text(list, R.id.textTotal));
		for (int i = 0; i < found; i++) {
			View row = list.getListView().getAdapter().getView(i, null, list.getListView());
			assertEquals(pick[cestate], ((TextView) row.findViewById(R.id.textBname)).getText().toString());
		}

		// 新界 → 荃灣: PropList lists that district under its name.
		form.findViewById(R.id.buttonDistrict).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Arrays.asList(form.getResources().getStringArray(R.array.district_key_nt)).indexOf("NTW"));
		StartPathsTest.find(form.findViewById(R.id.viewMainLayout), "搜尋").performClick();
		PropList tw = Screens.follow(form, PropList.class);
		assertEquals(PropListTest.expect(l -> l.get("dcode").equals("NTW")), PropListTest.rows(tw));
		assertEquals("荃灣", text(tw, R.id.distTextView));
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void districtGalleryShowsListAndReportsSelection() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// As a layout's inflater builds it.
		HorizontalWidgetDistrict widget = new HorizontalWidgetDistrict(activity, Robolectric.buildAttributeSet().build());
		List<String> districts = Arrays.asList(activity.getResources().getStringArray(R.array.district_list_hk));
		widget.setListItems(districts);
		widget.initWidget();
		activity.setContentView(widget);
		Gallery gallery = widget.getGallery();
		Screens.waitUntil(() -> gallery.getChildCount() > 1);
		for (int i = 0; i < gallery.getChildCount(); i++) {
			assertEquals(districts.get(gallery.getFirstVisiblePosition() + i), ((TextView) gallery.getChildAt(i)).getText().toString());
		}
		assertEquals(0, widget.getSelectedIndex());

		// A tap on the next district scrolls it to the middle and selects it.
		View next = gallery.getChildAt(1 - gallery.getFirstVisiblePosition());
		float x = next.getLeft() + next.getWidth() / 2f, y = next.getTop() + next.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		gallery.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		gallery.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		Screens.waitUntil(() -> widget.getSelectedIndex() == 1);
	}

	@Test
	public void drawerSubMenuShowsAllItsRows() {
		MainActivity main = Screens.start(MainActivity.class, new Intent());
		main.findViewById(R.id.menubtn).performClick();
		ListView menu = main.findViewById(R.id.lv_left_menu);
		Screens.waitUntil(() -> menu.getChildCount() > 1);
		// 揀樓/成交 opens its sub-menu inside the row.
		View row = menu.getChildAt(1 - menu.getFirstVisiblePosition());
		menu.performItemClick(row, 1, menu.getItemIdAtPosition(1));
		ListView sub = row.findViewById(R.id.lvSubMenu);
		assertTrue(sub instanceof NoscrollListView);
		Screens.waitUntil(() -> sub.getHeight() > 0);
		assertTrue(sub.getCount() > 1);
		assertEquals(sub.getCount(), sub.getChildCount());
		assertEquals(sub.getHeight() - sub.getPaddingBottom(), sub.getChildAt(sub.getChildCount() - 1).getBottom());
	}

	@Test
	public void analyticsConfigurationCheck() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		assertTrue(new GoogleAnalyticsUtils().checkConfiguration(activity));

		// The same file as it comes from the analytics template, with the placeholder.
		XmlPullParser xml = Xml.newPullParser();
		xml.setInput(new StringReader("<resources><integer name=\"ga_sessionTimeout\">300</integer>"
				+ "<string name=\"ga_trackingId\">REPLACE_ME</string></resources>"));
		XmlResourceParser parser = (XmlResourceParser) Proxy.newProxyInstance(XmlResourceParser.class.getClassLoader(),
				new Class<?>[] { XmlResourceParser.class }, (p, m, a) -> m.invoke(xml, a));
		Resources app = activity.getResources();
		Resources template = new Resources(app.getAssets(), app.getDisplayMetrics(), app.getConfiguration()) {
			@Override
			public XmlResourceParser getXml(int id) {
				return parser;
			}
		};
		assertFalse(new GoogleAnalyticsUtils().checkConfiguration(new Activity() {
			@Override
			public Resources getResources() {
				return template;
			}
		}));
	}
}
