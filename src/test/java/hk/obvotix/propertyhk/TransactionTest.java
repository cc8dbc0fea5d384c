/*
 * Drives the transaction search and price trend screens under Robolectric and checks each one
 * against rows of the TSV files under stubs/data, which load reads into column-to-value maps in
 * file order. Each test reaches its screen through small helpers: home taps a header link, list
 * fills in and sends the search form, districts opens a trends row, and Screens.follow takes up
 * the activity that the last screen started. The expected text is rebuilt from the same records,
 * so group and figures repeat the grouping and averaging that the shown figures are checked
 * against. Views are found by their visible label, searching depth first.
 */
package hk.obvotix.propertyhk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Transactions (成交記錄 → TranSearcher → TranList → TranDetail) and price trends (數據公佈 → StatisticList → TrantrendsDistrictList → TrantrendsBuildingList). */
@RunWith(RobolectricTestRunner.class)
public class TransactionTest {
	/**
	 * Whole dollars with thousands separators; for example 12345.6 formats as "$12,346", since
	 * DecimalFormat rounds half-even by default.
	 */
	static final DecimalFormat MONEY = new DecimalFormat("$#,##0");

	@Test
	public void searcherSendsPickedValuesAndResets() throws Exception {
		// The home list's header holds the 成交記錄 link, and following it gives the TranSearcher that
		// it starts.
		TranSearcher searcher = Screens.follow(home("成交記錄"), TranSearcher.class);
		// Region item 3, then district item 1, in the two dialogs that pick opens; the button then
		// reads 將軍澳.
		pick(searcher, 3, 1);
		assertEquals("將軍澳\n", Screens.text(searcher.findViewById(R.id.buttonDistrict)));
		((Spinner) searcher.findViewById(R.id.spinnerUsage)).setSelection(1);
		AutoCompleteTextView building = searcher.findViewById(R.id.editTextBuilding);
		building.setText("新都");
		List<String> names = new ArrayList<String>();
		// Each distinct building name containing 新都, kept in file order with repeats skipped,
		// because the adapter is compared item by item.
		for (Map<String, String> t : load("transactions.tsv")) if (t.get("cbuilding").contains("新都") && !names.contains(t.get("cbuilding"))) names.add(t.get("cbuilding"));
		// Suggestions arrive later than setText, so the wait holds until the adapter exists and
		// has exactly that many items.
		Screens.waitUntil(() -> building.getAdapter() != null && building.getAdapter().getCount() == names.size());
		for (int i = 0; i < names.size(); i++) assertEquals(names.get(i), building.getAdapter().getItem(i));
		click(searcher, "搜尋");
		// The extras carry dialog positions and the spinner index, not district codes: region 3,
		// district 1, usage 1 and the building as typed.
		assertSearch(shadowOf(searcher).getNextStartedActivity(), 3, 1, 1, "新都");

		// After reset the district button shows all districts, and a search sends zeros and an
		// empty building.
		click(searcher, "重設");
		assertEquals("全部地區\n", Screens.text(searcher.findViewById(R.id.buttonDistrict)));
		click(searcher, "搜尋");
		assertSearch(shadowOf(searcher).getNextStartedActivity(), 0, 0, 0, "");
	}

	@Test
	public void listShowsMatchingTransactionsPageByPageAndOpensDetail() throws Exception {
		// Region 3, district 1, usage 1 is expected to match dcode NTK and usage R in the file,
		// the filter that the next lines repeat.
		TranList list = list(3, 1, 1, "");
		List<Map<String, String>> expected = new ArrayList<Map<String, String>>();
		for (Map<String, String> t : load("transactions.tsv")) if (t.get("dcode").equals("NTK") && t.get("usage").equals("R")) expected.add(t);
		ListView lv = list.getListView();
		// Only the first page is in before scrolling: its rows plus the endless adapter's extra
		// row, the row that scrollToEnd's loop counts.
		assertEquals(21, lv.getCount());
		ListAdapter adapter = scrollToEnd(lv);
		assertEquals(expected.size(), adapter.getCount());
		for (int i = 0; i < expected.size(); i++) {
			Map<String, String> t = expected.get(i);
			// Each row reads, line by line: the district and Chinese address, the price in 萬,
			// input, the saleable area in 呎, the floor and the unit.
			assertEquals("將軍澳 " + t.get("caddress") + "\n" + MONEY.format(Double.parseDouble(t.get("price"))) + "萬\n" + t.get("input") + "\n"
					+ t.get("saleable") + "呎\n層數: " + t.get("floor") + "\n單位: " + t.get("block_no") + "\n", Screens.text(adapter.getView(i, null, lv)));
		}
		// Row 30 exists only after scrollToEnd has loaded the later pages; tapping it must pass
		// that record's ref on.
		lv.performItemClick(adapter.getView(30, null, lv), 30, 30);
		assertEquals(expected.get(30).get("ref"), shadowOf(list).getNextStartedActivity().getStringExtra("ref"));

		// A building name with no matches hides the list and shows the no-record layout instead.
		TranList none = list(0, 0, 0, "沒有這大廈");
		assertEquals(View.VISIBLE, none.findViewById(R.id.layoutNoRecord).getVisibility());
		assertEquals(View.GONE, none.getListView().getVisibility());
	}

	@Test
	public void detailShowsTheTransactionAndSharesIt() throws Exception {
		// The detail is checked against the first record in the file whose building contains 康怡,
		// which is taken to be the list's first row.
		TranList list = list(1, 12, 0, "康怡");
		Map<String, String> t = null;
		for (Map<String, String> r : load("transactions.tsv")) if (t == null && r.get("cbuilding").contains("康怡")) t = r;
		ListView lv = list.getListView();
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		TranDetail detail = Screens.follow(list, TranDetail.class);
		Screens.waitUntil(() -> detail.findViewById(R.id.layoutMain).getVisibility() == View.VISIBLE);
		// The per-foot price is the price in 萬 times 10000 over the area, rounded; for example
		// 500萬 over 400呎 gives 12500, shown as $12,500.
		double price = Double.parseDouble(t.get("price")), saleable = Double.parseDouble(t.get("saleable"));
		String area = new DecimalFormat("#,##0").format(saleable) + " 呎";
		String shown = Screens.text(detail.findViewById(R.id.layoutMain));
		// Each value must end a line of the shown text, not merely occur somewhere inside it.
		for (String s : new String[] { t.get("cbuilding"), t.get("building"), t.get("input"), t.get("nature"), "住宅", "鰂魚涌", t.get("caddress"), t.get("eaddress"), area,
				MONEY.format(price) + "萬", MONEY.format(Math.round(price * 10000 / saleable)), t.get("op"), "地契屆滿\n" + t.get("le"), "批租人\n" + t.get("ler"), t.get("facing"), t.get("layout"), t.get("remark") }) {
			assertTrue(s, shown.contains(s + "\n"));
		}

		click(detail, "分享");
		// Share goes out as a chooser that wraps a SEND intent.
		Intent chooser = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The link's sid is the MD5 of the ref with a fixed suffix appended, written as 32
		// lowercase hex digits; %032x keeps the leading zeros.
		byte[] sid = MessageDigest.getInstance("MD5").digest((t.get("ref") + "YOUR_SHARE_SALT").getBytes(StandardCharsets.UTF_8));
		assertEquals("樓市平台\n鰂魚涌" + t.get("caddress") + "\n面積:" + area + "\n成交價:" + MONEY.format(price) + "萬\n詳細資料:\nhttps://www.realty-portal.example/tran_detail.php?pid="
				+ t.get("ref") + "&sid=" + String.format("%032x", new BigInteger(1, sid)) + "\n", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void blankFieldsShowAsDashesInTheDetailAndTheList() throws Exception {
		// 西貢苑's record has no remark: its detail shows, with "--" for the remark
		TranList list = list(0, 0, 0, "西貢苑");
		ListView lv = list.getListView();
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		TranDetail detail = Screens.follow(list, TranDetail.class);
		Screens.waitUntil(() -> detail.findViewById(R.id.layoutMain).getVisibility() == View.VISIBLE);
		assertEquals("--", ((TextView) detail.findViewById(R.id.textRemark)).getText().toString());

		// 大網仔村's house has no unit: it lists, with "--" for the unit
		TranList house = list(0, 0, 0, "大網仔村");
		ListView hlv = house.getListView();
		ListAdapter adapter = scrollToEnd(hlv);
		// The count is read after scrollToEnd, so the extra loading row is gone and exactly one
		// house remains.
		assertEquals(1, adapter.getCount());
		assertTrue(Screens.text(adapter.getView(0, null, hlv)).endsWith("層數: 1\n單位: --\n"));
	}

	@Test
	public void trendsListTheRegionsDistrictsAndOpenOne() throws Exception {
		TrantrendsDistrictList districts = districts(Screens.follow(home("數據公佈"), StatisticList.class), 1);
		// The top bar's title is the header column of the first statistics row.
		assertEquals(load("statistics.tsv").get(0).get("header") + "\n", Screens.text(districts.findViewById(R.id.textTopBarTitle)));
		// An empty dcode keeps every record, so this groups all transactions by district code.
		Map<String, List<Map<String, String>>> byDistrict = group("dcode", "");
		List<String> codes = new ArrayList<String>(), names = new ArrayList<String>();
		for (Map<String, String> d : load("districts.tsv")) {
			// Only region H districts that have transactions are expected, in the districts file's
			// order.
			if (d.get("region").equals("H") && byDistrict.containsKey(d.get("code"))) {
				codes.add(d.get("code"));
				names.add(figures(d.get("name"), byDistrict.get(d.get("code"))));
			}
		}
		ListView lv = districts.getListView();
		ListAdapter adapter = scrollToEnd(lv);
		assertEquals(names.size(), adapter.getCount());
		for (int i = 0; i < names.size(); i++) assertEquals(names.get(i) + "\n", Screens.text(adapter.getView(i, null, lv)));
		// The second row's intent must carry its district code and the full figures label as its
		// name.
		lv.performItemClick(adapter.getView(1, null, lv), 1, 1);
		Intent intent = shadowOf(districts).getNextStartedActivity();
		assertEquals(TrantrendsBuildingList.class.getName(), intent.getComponent().getClassName());
		assertEquals(codes.get(1), intent.getStringExtra("districtcode"));
		assertEquals(names.get(1), intent.getStringExtra("districtname"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as drawn, for the title's width
	public void trendsListTheDistrictsBuildingsPageByPageAndOpenOne() throws Exception {
		// Region 3 is opened with StatisticList started on its own, not from home.
		TrantrendsDistrictList districts = districts(Screens.start(StatisticList.class, new Intent(RuntimeEnvironment.getApplication(), StatisticList.class)), 3);
		ListView dlv = districts.getListView();
		int at = 0;
		while (!Screens.text(dlv.getAdapter().getView(at, null, dlv)).startsWith("將軍澳 ")) at++;
		dlv.performItemClick(dlv.getAdapter().getView(at, null, dlv), at, at);
		TrantrendsBuildingList buildings = Screens.follow(districts, TrantrendsBuildingList.class);
		Map<String, List<Map<String, String>>> byBuilding = group("cbuilding", "NTK");
		List<String> names = new ArrayList<String>();
		for (String name : byBuilding.keySet()) names.add(figures(name, byBuilding.get(name)));
		ListView lv = buildings.getListView();
		Screens.waitUntil(() -> lv.getVisibility() == View.VISIBLE);
		// Before scrolling, the list holds the first page plus the extra row that loads the next
		// page.
		assertEquals(41, lv.getCount());
		ListAdapter adapter = scrollToEnd(lv);
		assertEquals(names.size(), adapter.getCount());
		for (int i = 0; i < names.size(); i++) assertEquals(names.get(i) + "\n", Screens.text(adapter.getView(i, null, lv)));
		int last = names.size() - 1;
		lv.performItemClick(adapter.getView(last, null, lv), last, last);
		Intent intent = shadowOf(buildings).getNextStartedActivity();
		assertEquals(WebViewer.class.getName(), intent.getComponent().getClassName());
		assertEquals(names.get(last), intent.getStringExtra("title"));
		// The LinkedHashMap keeps buildings in first-seen order, so index last names the building
		// of the last row.
		String building = new ArrayList<String>(byBuilding.keySet()).get(last);
		assertEquals("https://app.listings.example/listings/trantrends_page.php?bldg=" + URLEncoder.encode(building, "UTF-8"), intent.getStringExtra("link"));
		// One table row per transaction, in file order: input, floor and unit, area, price in 萬,
		// and the per-foot price formatted by MONEY.
		StringBuilder rows = new StringBuilder();
		for (Map<String, String> t : byBuilding.get(building)) {
			long perFoot = Math.round(Double.parseDouble(t.get("price")) * 10000 / Double.parseDouble(t.get("saleable")));
			rows.append("<tr><td>" + t.get("input") + "</td><td>" + t.get("floor") + "樓" + t.get("block_no") + "室</td><td>" + t.get("saleable") + "呎</td><td>"
					+ t.get("price") + "萬</td><td>" + MONEY.format(perFoot) + "</td></tr>\n");
		}
		Screens.page(intent.getStringExtra("link"), building, rows.toString());
		assertEquals(700, intent.getIntExtra("pagewidth", 0));
		WebViewer page = Screens.start(WebViewer.class, intent);
		Rect title = new Rect(), back = new Rect();
		page.findViewById(R.id.textTopBarTitle).getGlobalVisibleRect(title);
		find(page.getWindow().getDecorView(), "返回").getGlobalVisibleRect(back);
		// With native graphics the title's width is measured as drawn, and it must not overlap the
		// 返回 button.
		assertFalse(title + " " + back, Rect.intersects(title, back));
	}

	/** Taps a quick link of the home screen's header. */
	static MainActivity home(String link) {
		MainActivity main = Screens.start(MainActivity.class, new Intent());
		ListView home = main.getListView();
		// Row 0 of the home list is the header that holds the quick links.
		click(home.getAdapter().getView(0, null, home), link);
		return main;
	}

	/** The search form, started as the home screen starts it, filled in and sent. */
	static TranList list(int region, int district, int usage, String building) {
		TranSearcher searcher = Screens.start(TranSearcher.class, new Intent(RuntimeEnvironment.getApplication(), TranSearcher.class));
		// Region 0 means all districts, so the dialogs are skipped and district is not used.
		if (region > 0) pick(searcher, region, district);
		((Spinner) searcher.findViewById(R.id.spinnerUsage)).setSelection(usage);
		((TextView) searcher.findViewById(R.id.editTextBuilding)).setText(building);
		click(searcher, "搜尋");
		TranList list = Screens.follow(searcher, TranList.class);
		// Returns once the loading layout is gone, whether rows or the no-record layout ended up
		// showing.
		Screens.waitUntil(() -> list.findViewById(R.id.layoutLoading).getVisibility() == View.GONE);
		return list;
	}

	/** The statistics list's price trends row for region 1..4. */
	static TrantrendsDistrictList districts(StatisticList statistics, int pid) {
		ListView lv = statistics.getListView();
		Screens.waitUntil(() -> lv.getVisibility() == View.VISIBLE);
		// pid counts from 1 and rows from 0, so row pid-1 is tapped.
		lv.performItemClick(lv.getAdapter().getView(pid - 1, null, lv), pid - 1, pid - 1);
		TrantrendsDistrictList districts = Screens.follow(statistics, TrantrendsDistrictList.class);
		Screens.waitUntil(() -> districts.getListView().getVisibility() == View.VISIBLE);
		return districts;
	}

	/** The region dialog, then the district dialog, as the user taps them. */
	static void pick(TranSearcher searcher, int region, int district) {
		// The button opens the region dialog, and a tap there opens the district dialog, so the
		// loop reads the latest dialog each time.
		searcher.findViewById(R.id.buttonDistrict).performClick();
		for (int item : new int[] { region, district }) {
			ListView lv = ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView();
			lv.performItemClick(lv.getAdapter().getView(item, null, lv), item, item);
		}
	}

	/** Scrolls to the last row until the endless list has loaded its last page. */
	static ListAdapter scrollToEnd(ListView lv) {
		EndlessAdapter adapter = (EndlessAdapter) lv.getAdapter();
		// While a page remains, the wrapper counts one more row than the wrapped adapter; once the
		// counts are equal, every page is in.
		while (adapter.getCount() > adapter.getWrappedAdapter().getCount()) {
			int count = adapter.getCount();
			// Selecting the last row, the loading one, starts the next page's load; the wait then
			// holds until the count changes.
			lv.setSelection(count - 1);
			Screens.waitUntil(() -> adapter.getCount() != count);
		}
		return adapter;
	}

	static void assertSearch(Intent intent, int region, int district, int usage, String building) {
		assertEquals(TranList.class.getName(), intent.getComponent().getClassName());
		// All four values are compared as one string so that a failure shows them together;
		// missing extras appear as -1 or null.
		assertEquals(region + " " + district + " " + usage + " " + building,
				intent.getIntExtra("region", -1) + " " + intent.getIntExtra("district", -1) + " " + intent.getIntExtra("usage", -1) + " " + intent.getStringExtra("building"));
	}

	static void click(Activity activity, String label) {
		click(activity.getWindow().getDecorView(), label);
	}

	static void click(View root, String label) {
		View view = find(root, label);
		// Fails, with the label as its message, when no view has that exact text or when
		// performClick reports that no click listener ran.
		assertTrue(label, view != null && view.performClick());
	}

	static View find(View view, String label) {
		// The search is depth first and checks a view's own text before its children, so the first
		// match in child order wins.
		if (view instanceof TextView && label.equals(((TextView) view).getText().toString())) return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), label);
			if (found != null) return found;
		}
		return null;
	}

	/** The transactions (of one district, or all) by the value of a column, in the file's order. */
	static Map<String, List<Map<String, String>>> group(String column, String dcode) throws Exception {
		Map<String, List<Map<String, String>>> groups = new LinkedHashMap<String, List<Map<String, String>>>();
		for (Map<String, String> t : load("transactions.tsv")) {
			// computeIfAbsent starts a list the first time a value appears, so keys keep the order
			// in which they first occur.
			if (dcode.isEmpty() || t.get("dcode").equals(dcode)) groups.computeIfAbsent(t.get(column), k -> new ArrayList<Map<String, String>>()).add(t);
		}
		return groups;
	}

	/** The trend figures the server computes: "name (n宗, 平均呎價$x)". */
	static String figures(String name, List<Map<String, String>> records) {
		double price = 0, area = 0;
		for (Map<String, String> t : records) {
			// The average is total dollars over total area, not a mean of per-row prices: 300萬
			// over 300呎 plus 500萬 over 500呎 gives 8,000,000 / 800 = 10000.
			price += Double.parseDouble(t.get("price")) * 10000;
			area += Double.parseDouble(t.get("saleable"));
		}
		// %,d adds separators, so that case reads "name (2宗, 平均呎價$10,000)".
		return name + " (" + records.size() + "宗, 平均呎價$" + String.format("%,d", Math.round(price / area)) + ")";
	}

	static List<Map<String, String>> load(String name) throws Exception {
		// The path is relative to the working directory, and the first line holds the column
		// names.
		List<String> lines = Files.readAllLines(new File("stubs/data", name).toPath(), StandardCharsets.UTF_8);
		String[] columns = lines.get(0).split("\t");
		List<Map<String, String>> records = new ArrayList<Map<String, String>>();
		for (String line : lines.subList(1, lines.size())) {
			// A limit of -1 keeps trailing empty fields, so a blank last column still yields a
			// value; a line with fewer fields than the header makes values[i] throw.
			String[] values = line.split("\t", -1);
			Map<String, String> record = new LinkedHashMap<String, String>();
			for (int i = 0; i < columns.length; i++) record.put(columns[i], values[i]);
			records.add(record);
		}
		return records;
	}
}
