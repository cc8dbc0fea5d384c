/*
 * Robolectric tests drive the haunted-house screens: they reach HauntedSearcher from the drawer or
 * start it directly, fill its district and building fields, search into HauntedList and open a
 * HauntedDetail. Expected values come from the TSV files read by records(), which joins each
 * haunted row with its district's region and name, so the asserted row and detail text are built
 * from the same data the screens show. Helpers find views by text, pick from the chained district
 * dialogs and collect the visible list rows after paging to the end.
 */
package hk.obvotix.propertyhk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Haunted-house records: 置業手冊 → 凶宅 → search form → results → one record. */
@RunWith(RobolectricTestRunner.class)
public class HauntedTest {

	/** The records of stubs/data/haunted.tsv, each with its district's region and name (districts.tsv). */
	static List<Map<String, String>> records() throws Exception {
		// Keyed by the first column (the dcode); the whole split row is kept so that index 1 gives
		// the region and index 2 the district name.
		Map<String, String[]> districts = new HashMap<String, String[]>();
		for (String line : Files.readAllLines(Paths.get("stubs/data/districts.tsv"), StandardCharsets.UTF_8)) {
			districts.put(line.split("\t")[0], line.split("\t"));
		}
		List<String> lines = Files.readAllLines(Paths.get("stubs/data/haunted.tsv"), StandardCharsets.UTF_8);
		// Split with limit -1 so that trailing empty columns stay, which keeps the header and
		// value arrays the same length; a row with fewer cells than the header throws
		// ArrayIndexOutOfBoundsException in the loop below.
		String[] names = lines.get(0).split("\t", -1);
		List<Map<String, String>> records = new ArrayList<Map<String, String>>();
		for (String line : lines.subList(1, lines.size())) {
			String[] values = line.split("\t", -1);
			Map<String, String> r = new HashMap<String, String>();
			for (int i = 0; i < names.length; i++) r.put(names[i], values[i]);
			// A dcode missing from districts.tsv makes get return null, and this line then throws
			// NullPointerException.
			r.put("region", districts.get(r.get("dcode"))[1]);
			r.put("district", districts.get(r.get("dcode"))[2]);
			records.add(r);
		}
		return records;
	}

	/** The searcher, opened from the start: the drawer's 置業手冊, then its 凶宅 entry. */
	static HauntedSearcher openSearcher() {
		MainActivity main = Screens.start(MainActivity.class, new Intent());
		ListView menu = (ListView) main.findViewById(R.id.lv_left_menu);
		// Position 7 is 置業手冊; the same built row is passed to performItemClick, so the sub-menu
		// looked up inside it afterwards is the one the click acted on.
		View handbook = menu.getAdapter().getView(7, null, menu);
		menu.performItemClick(handbook, 7, 7);
		ListView sub = (ListView) handbook.findViewById(R.id.lvSubMenu);
		// Checks that sub-menu position 8 is 凶宅 before clicking it, so a reordered menu fails here
		// rather than later in Screens.follow.
		assertEquals("凶宅", ((TextView) sub.getAdapter().getView(8, null, sub).findViewById(R.id.textViewName)).getText());
		sub.performItemClick(sub.getAdapter().getView(8, null, sub), 8, 8);
		return Screens.follow(main, HauntedSearcher.class);
	}

	/** The searcher as MainActivity starts it (no extras). */
	static HauntedSearcher searcher() {
		return Screens.start(HauntedSearcher.class, new Intent(RuntimeEnvironment.getApplication(), HauntedSearcher.class));
	}

	/**
	 * Depth-first search for the first TextView whose text equals text, or null; unlike
	 * MainActivityTest.find it also looks inside hidden views.
	 */
	static View find(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	static void click(Activity a, String text) {
		View v = find(a.getWindow().getDecorView(), text);
		// The text doubles as the failure message, so a missing button names itself.
		assertNotNull(text, v);
		v.performClick();
	}

	/**
	 * The first dialog lists regions; only for a region above 0 does a second dialog list its
	 * districts, so district is ignored for region 0. For example, pick(s, 2, 7) taps region 2 and
	 * then item 7, which the first test compares with district_list_kln[7].
	 */
	static void pick(HauntedSearcher s, int region, int district) {
		s.findViewById(R.id.buttonDistrict).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(region);
		if (region > 0) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(district);
	}

	@Test
	public void searcherSendsTheChosenDistrictAndBuilding() throws Exception {
		HauntedSearcher s = openSearcher();
		TextView district = (TextView) s.findViewById(R.id.buttonDistrict);
		TextView building = (TextView) s.findViewById(R.id.editTextBuilding);
		String[] kln = s.getResources().getStringArray(R.array.district_list_kln);
		pick(s, 2, 7);
		assertEquals(kln[7], district.getText().toString());
		building.setText("黃埔");
		click(s, "重設");
		// Reset puts the district button back to the first region_list entry and empties the
		// building field.
		assertEquals(s.getResources().getStringArray(R.array.region_list)[0], district.getText().toString());
		assertEquals("", building.getText().toString());
		pick(s, 2, 7);
		building.setText("黃埔");
		click(s, "搜尋");
		Intent search = shadowOf(s).getNextStartedActivity();
		assertEquals(HauntedList.class.getName(), search.getComponent().getClassName());
		// The extras carry the indexes of the chosen items, region 2 and district 7, not their
		// names.
		assertEquals(2, search.getIntExtra("region", -1));
		assertEquals(7, search.getIntExtra("district", -1));
		assertEquals("黃埔", search.getStringExtra("building"));
	}

	/** Searches with the given choice and opens the list it starts, loaded. */
	static HauntedList search(HauntedSearcher s, int region, int district, String building) {
		pick(s, region, district);
		((TextView) s.findViewById(R.id.editTextBuilding)).setText(building);
		click(s, "搜尋");
		HauntedList list = Screens.follow(s, HauntedList.class);
		// Once the loading layout is GONE, the rows read after this come from a loaded first page.
		Screens.waitUntil(() -> list.findViewById(R.id.layoutLoading).getVisibility() == View.GONE);
		return list;
	}

	/** What each record row shows, one line a row; with scroll, after scrolling down as far as the list goes. */
	static List<String> rows(HauntedList a, boolean scroll) {
		ListView list = a.getListView();
		if (scroll) {
			// While the EndlessAdapter's count exceeds its wrapped adapter's, it has an extra
			// pending row; selecting that last position loads the next page, and the wait ends
			// when the count changes or the extra row goes. The loop stops when both counts are
			// equal.
			EndlessAdapter adapter = (EndlessAdapter) list.getAdapter();
			while (adapter.getCount() > adapter.getWrappedAdapter().getCount()) {
				int count = adapter.getCount();
				list.setSelection(count - 1);
				Screens.waitUntil(() -> adapter.getCount() != count || adapter.getCount() == adapter.getWrappedAdapter().getCount());
			}
		}
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// Only rows with a visible layoutListItem count, which leaves out the pending row.
			if (row.findViewById(R.id.layoutListItem).getVisibility() == View.VISIBLE) {
				// The row's separate lines become " | " so the result can be compared with row().
				rows.add(Screens.text(row).trim().replace("\n", " | "));
			}
		}
		return rows;
	}

	/**
	 * The expected row text in the form rows() produces: date, then district and Chinese address,
	 * then floor after the 層數 label, then remark.
	 */
	static String row(Map<String, String> r) {
		return r.get("casedate") + " | " + r.get("district") + " " + r.get("caddress") + " | 層數: " + r.get("floor") + " | " + r.get("remark");
	}

	@Test
	public void listShowsAllRecordsPageByPageAndOpensOne() throws Exception {
		List<String> expected = new ArrayList<String>();
		for (Map<String, String> r : records()) expected.add(row(r));
		HauntedList list = search(searcher(), 0, 0, "");
		// The first load shows 20 records; only after scrolling does the list hold every record in
		// file order.
		assertEquals(expected.subList(0, 20), rows(list, false));
		assertEquals(expected, rows(list, true));
		ListView lv = list.getListView();
		// Position 24 lies past the first 20, so this also checks that a record loaded by
		// scrolling opens with its own ref.
		lv.performItemClick(lv.getAdapter().getView(24, null, lv), 24, 24);
		Intent detail = shadowOf(list).getNextStartedActivity();
		assertEquals(HauntedDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals(records().get(24).get("ref"), detail.getStringExtra("ref"));
	}

	@Test
	public void listKeepsToTheDistrictAndBuildingOrSaysNoRecord() throws Exception {
		HauntedSearcher s = searcher();
		// The whole New Territories (key N, both of its parts), then 鰂魚涌 (HQB) with a building name.
		List<String> nt = new ArrayList<String>(), qb = new ArrayList<String>();
		for (Map<String, String> r : records()) {
			if (r.get("region").startsWith("N")) nt.add(row(r));
			if (r.get("dcode").equals("HQB") && r.get("cbuilding").contains("太古")) qb.add(row(r));
		}
		assertEquals(nt, rows(search(s, 3, 0, ""), true));
		// Confirms that index 12 of the Hong Kong Island list is 鰂魚涌, so that district 12 in the
		// searches below selects HQB.
		assertEquals("鰂魚涌", s.getResources().getStringArray(R.array.district_list_hk)[12]);
		assertEquals(qb, rows(search(s, 1, 12, "太古"), true));
		// A building with no matching record in that district shows layoutNoRecord and hides the
		// list.
		HauntedList none = search(s, 1, 12, "海怡");
		assertEquals(View.VISIBLE, none.findViewById(R.id.layoutNoRecord).getVisibility());
		assertEquals(View.GONE, none.getListView().getVisibility());
	}

	@Test
	public void detailShowsTheTappedRecord() throws Exception {
		HauntedList list = search(searcher(), 0, 0, "");
		ListView lv = list.getListView();
		lv.performItemClick(lv.getAdapter().getView(2, null, lv), 2, 2);
		HauntedDetail detail = Screens.follow(list, HauntedDetail.class);
		// The detail layout becomes visible once the record has been loaded into it.
		Screens.waitUntil(() -> detail.findViewById(R.id.layoutMain).getVisibility() == View.VISIBLE);
		Map<String, String> r = records().get(2);
		// Chinese and English building names first, then each label followed by its value, every
		// line ending in a newline.
		assertEquals(r.get("cbuilding") + "\n" + r.get("building") + "\n事發日期\n" + r.get("casedate") + "\n地區\n" + r.get("district")
				+ "\n中文地址\n" + r.get("caddress") + "\n英文地址\n" + r.get("eaddress") + "\n備註\n" + r.get("remark") + "\n",
				Screens.text(detail.findViewById(R.id.layoutMain)));
	}
}
