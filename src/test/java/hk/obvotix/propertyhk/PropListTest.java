/*
 * Tests the PropList screen under Robolectric against the listings in stubs/data/listings.tsv. The
 * helpers read that file into header-keyed maps and build expected address lists by predicate, in
 * file order. They compare those lists with the addresses read off the screen's rows once its
 * loading layout hides. Each test opens the sale list, drives a panel by clicking views found by
 * id or by the text they show, then checks the rows, the panel labels, the chips and the alert
 * dialogs. Every wait goes through Screens.waitUntil, which idles the main looper so AsyncTask
 * results reach the screen.
 */
package hk.obvotix.propertyhk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.stream.Collectors;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** PropList: its filter panels, chips, sort, estate picker, paging and rows, against stubs/data/listings.tsv. */
@RunWith(RobolectricTestRunner.class)
public class PropListTest {

	/** The listings of stubs/data in file order (the server's order when no sort is asked). */
	static List<Map<String, String>> listings() throws Exception {
		// The first line is the header; its column names become the keys of every listing map.
		List<String> lines = Files.readAllLines(Paths.get("stubs/data/listings.tsv"));
		// A limit of -1 keeps trailing empty fields, so an empty price or rent column still maps
		// to "". SALE, RENT and num rely on that.
		String[] cols = lines.get(0).split("\t", -1);
		List<Map<String, String>> all = new ArrayList<Map<String, String>>();
		for (String line : lines.subList(1, lines.size())) {
			String[] v = line.split("\t", -1);
			Map<String, String> l = new HashMap<String, String>();
			for (int i = 0; i < cols.length; i++) l.put(cols[i], v[i]);
			if (!line.isEmpty()) all.add(l);
		}
		return all;
	}

	/** The addresses of the listings that pass, as the rows show them. */
	static List<String> expect(Predicate<Map<String, String>> p) throws Exception {
		List<String> addrs = new ArrayList<String>();
		for (Map<String, String> l : listings()) if (p.test(l)) addrs.add(l.get("addr"));
		return addrs;
	}

	/**
	 * An empty field gives NaN, and every comparison with NaN is false. A rent-only listing
	 * therefore never passes a price band such as num(l, "price") >= 200.
	 */
	static double num(Map<String, String> l, String key) {
		return l.get(key).isEmpty() ? Double.NaN : Double.parseDouble(l.get(key));
	}

	static final Predicate<Map<String, String>> SALE = l -> !l.get("price").isEmpty();
	static final Predicate<Map<String, String>> RENT = l -> !l.get("rent").isEmpty();

	/** Waits for the list screen's load to end, then gives the addresses of the rows it shows. */
	static List<String> rows(ListActivity a) {
		// The test treats the loading layout going GONE as the end of a search, whatever page it
		// fetched.
		Screens.waitUntil(() -> a.findViewById(R.id.layoutLoading).getVisibility() == View.GONE);
		List<String> addrs = new ArrayList<String>();
		// An empty search shows the no-record notice instead of rows, so the result is an empty
		// list rather than stale rows.
		if (a.findViewById(R.id.layoutNoRecord).getVisibility() == View.VISIBLE) return addrs;
		ListView list = a.getListView();
		// The count comes from the wrapped adapter, so the EndlessAdapter's extra pending row is
		// never built. Building that row asks for the next page.
		int n = ((EndlessAdapter) list.getAdapter()).getWrappedAdapter().getCount();
		View row = null;
		for (int i = 0; i < n; i++) {
			// The previous row is passed back as the convert view, as a ListView would recycle it.
			// Only the address text is read from each row.
			row = list.getAdapter().getView(i, row, list);
			addrs.add(((TextView) row.findViewById(R.id.textAddress)).getText().toString());
		}
		return addrs;
	}

	/** The view showing text under the view with id panel (buttons without ids, chips). */
	static View find(Activity a, int panel, String text) {
		List<View> found = new ArrayList<View>();
		collect(a.findViewById(panel), text, found);
		if (found.isEmpty()) throw new AssertionError("no \"" + text + "\" shown");
		return found.get(0);
	}

	static void collect(View v, String text, List<View> found) {
		// isShown skips views inside hidden panels, so a label repeated in a closed panel is not
		// matched. Matches are collected depth-first and find takes the first.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isShown()) found.add(v);
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), text, found);
	}

	static void tapItem(ListView list, int position) {
		// The row view, its position and the position again as the id are handed to the list's
		// item click listener.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** Rows with their own click listener (the district lists). */
	static void tapRow(ListView list, int position) {
		// These rows handle their own clicks, so performItemClick would not reach them; the row's
		// own click is fired instead.
		list.getAdapter().getView(position, null, list).performClick();
	}

	static PropList open(Intent intent) {
		// setClass overwrites any target, so callers pass an intent carrying only extras.
		return Screens.start(PropList.class, intent.setClass(RuntimeEnvironment.getApplication(), PropList.class));
	}

	/** PropList as MainActivity's 買樓 button opens it, loaded. */
	static PropList sale() {
		// The saletype extra "S" gives the sale list; sale() then waits for its first page.
		PropList a = open(new Intent().putExtra("saletype", "S"));
		rows(a);
		return a;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void pagesToTheEndGoesBackToTopAndOpensARow() throws Exception {
		PropList a = sale();
		List<String> sale = expect(SALE);
		// The first page holds the first 20 sale listings in file order.
		assertEquals(sale.subList(0, 20), rows(a));
		assertEquals(String.valueOf(sale.size()), text(a, R.id.textTotal));

		// Scrolling to the end loads the next page, then asks past the end and stops.
		ListView list = a.getListView();
		EndlessAdapter adapter = (EndlessAdapter) list.getAdapter();
		// Each pass selects the last item, which asks for the next page. The loop ends when the
		// adapter's count equals the number of sale listings.
		Screens.waitUntil(() -> {
			list.setSelection(adapter.getCount() - 1);
			return adapter.getCount() == sale.size();
		});
		assertEquals(sale, rows(a));
		assertEquals(View.VISIBLE, a.findViewById(R.id.buttonTop).getVisibility());
		a.findViewById(R.id.buttonTop).performClick();
		Screens.waitUntil(() -> list.getFirstVisiblePosition() == 0);
		// Once back at the first row, the top button hides again.
		assertEquals(View.INVISIBLE, a.findViewById(R.id.buttonTop).getVisibility());

		// Position 21 lies on the second page, so this also checks that rows from a later page
		// open the right listing. skip(21) below picks the same listing in file order.
		tapItem(list, 21);
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(PropDetail.class.getName(), detail.getComponent().getClassName());
		Map<String, String> l = listings().stream().filter(SALE).skip(21).findFirst().get();
		assertEquals(l.get("ref"), detail.getStringExtra("ref"));
		assertEquals(l.get("cestate"), detail.getStringExtra("cestate"));
	}

	/**
	 * Matches a listing whose dcode equals any of the given codes.
	 */
	static Predicate<Map<String, String>> in(String... dcodes) {
		return l -> java.util.Arrays.asList(dcodes).contains(l.get("dcode"));
	}

	@Test
	public void districtPanelLabelsLimitsAndChips() throws Exception {
		PropList a = sale();
		a.findViewById(R.id.itemDist).performClick();
		ListView dist = a.findViewById(R.id.listDist);
		// Area 4, then district row 11; the expected set below names that choice NIS.
		tapItem(a.findViewById(R.id.listArea), 4);
		tapRow(dist, 11);
		find(a, R.id.DistView, "確定").performClick();
		// No sale listing on the islands: an empty search shows its notice.
		assertEquals(expect(SALE.and(in("NIS"))), rows(a));
		assertEquals(View.VISIBLE, a.findViewById(R.id.layoutNoRecord).getVisibility());
		assertEquals("離島", text(a, R.id.distTextView));

		a.findViewById(R.id.itemDist).performClick();
		// Rows 10 down to 7 add four districts to the one already chosen, making five. The tap on
		// row 6 is a sixth and raises the limit alert.
		for (int i = 10; i >= 7; i--) tapRow(dist, i);
		tapRow(dist, 6);
		assertEquals("對不起! 只可選擇5個地區", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		find(a, R.id.DistView, "確定").performClick();
		// The refused sixth district is absent from the search; the label counts the five.
		assertEquals(expect(SALE.and(in("NIS", "NDB", "NTC", "NMW", "NTY"))), rows(a));
		assertEquals("地區(5)", text(a, R.id.distTextView));

		// Tapping a district chip removes it and searches again at once, so the label drops to
		// 地區(4).
		find(a, R.id.viewSearchItem, "愉景灣").performClick();
		assertEquals(expect(SALE.and(in("NIS", "NTC", "NMW", "NTY"))), rows(a));
		assertEquals("地區(4)", text(a, R.id.distTextView));
	}

	@Test
	public void estatePickerTakesAtMostFiveAndSearchesThem() throws Exception {
		PropList a = sale();
		a.findViewById(R.id.itemDist).performClick();
		// Area 2; the expected estates below are those of sale listings whose dcode starts with K.
		tapItem(a.findViewById(R.id.listArea), 2);
		a.findViewById(R.id.buttonEstate).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// 重設 tapped while the estates still load.
		dialog.findViewById(R.id.buttonReset).performClick();
		ListView estates = dialog.findViewById(R.id.lvEstate);
		Screens.waitUntil(() -> estates.getVisibility() == View.VISIBLE);
		// distinct keeps the first occurrence of each name, so the expected order is file order.
		List<String> names = listings().stream().filter(SALE.and(l -> l.get("dcode").startsWith("K")))
				.map(l -> l.get("cestate")).distinct().collect(Collectors.toList());
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < estates.getCount(); i++) {
			shown.add(((TextView) estates.getAdapter().getView(i, null, estates).findViewById(R.id.textEstate)).getText().toString());
		}
		assertEquals(names, shown);

		// Six taps on the first six estates; the sixth is refused with the alert.
		for (int i = 0; i < 6; i++) tapItem(estates, i);
		assertEquals("最多選擇5個屋苑", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		dialog.findViewById(R.id.buttonOK).performClick();
		// Only the first five tapped estates are kept; the title shows them joined with commas.
		List<String> five = names.subList(0, 5);
		assertEquals(String.join(",", five), text(a, R.id.SearchTitle));
		assertEquals(expect(SALE.and(l -> l.get("dcode").startsWith("K") && five.contains(l.get("cestate")))), rows(a));
	}

	@Test
	public void filterChangedWhileTheNextPageLoads() throws Exception {
		PropList a = sale();
		// The pending row at the end asks for the next page; a price band is picked before it comes.
		ListView list = a.getListView();
		// Building the last adapter position builds the pending row, which asks for the next page.
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		a.findViewById(R.id.itemPrice).performClick();
		// Price band 3 starts a new search while that page is still in flight.
		tapItem(a.findViewById(R.id.listPrice), 3);
		// Both pages are fetched (one after the other) before the screen takes either.
		FutureTask<Void> fetched = new FutureTask<Void>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(fetched);
		fetched.get();
		// Only the band's rows show; the page asked for before the band was picked is not mixed
		// in. The NaN rule keeps rent-only listings out.
		assertEquals(expect(l -> num(l, "price") >= 200 && num(l, "price") <= 400), rows(a));
	}

	@Test
	public void pricePanelBandsTypedBoundsAndRent() throws Exception {
		PropList a = sale();
		a.findViewById(R.id.itemPrice).performClick();
		// Band 3 is 200 to 400, both ends inclusive, as the expected predicate shows.
		tapItem(a.findViewById(R.id.listPrice), 3);
		assertEquals(expect(l -> num(l, "price") >= 200 && num(l, "price") <= 400), rows(a));
		assertEquals("200-400萬", text(a, R.id.priceTextView));

		a.findViewById(R.id.itemPrice).performClick();
		((TextView) a.findViewById(R.id.editTextPrice1)).setText("1800");
		((TextView) a.findViewById(R.id.editTextPrice2)).setText("");
		find(a, R.id.PriceView, "確定").performClick();
		assertEquals(expect(l -> num(l, "price") >= 1800), rows(a));
		assertEquals("1800萬以上", text(a, R.id.priceTextView));

		a.findViewById(R.id.itemPrice).performClick();
		// Sale type item 1 switches the list to rent; band 5 then means rents of 20000 to 50000.
		tapItem(a.findViewById(R.id.listSaleType), 1);
		tapItem(a.findViewById(R.id.listPrice), 5);
		assertEquals(expect(l -> num(l, "rent") >= 20000 && num(l, "rent") <= 50000), rows(a));
		// Removing the band's chip leaves every rent listing, and the label falls back to 租盤.
		find(a, R.id.viewSearchItem, "20000-50000元").performClick();
		assertEquals(expect(RENT), rows(a));
		assertEquals("租盤", text(a, R.id.priceTextView));

		// 類別 then 價格 at once: the second search's rows show.
		a.findViewById(R.id.itemRoom).performClick();
		// The usage is confirmed and a price band picked straight after; the rows must match both
		// filters.
		tapItem(a.findViewById(R.id.listUsageItem), 1);
		find(a, R.id.UsageView, "確定").performClick();
		a.findViewById(R.id.itemPrice).performClick();
		tapItem(a.findViewById(R.id.listPrice), 5);
		assertEquals(expect(l -> l.get("usage").equals("R") && num(l, "rent") >= 20000 && num(l, "rent") <= 50000), rows(a));
	}

	@Test
	public void typePanelUsageAndBoxes() throws Exception {
		PropList a = sale();
		a.findViewById(R.id.itemRoom).performClick();
		// Usage item 3 is the one the expected set calls C.
		tapItem(a.findViewById(R.id.listUsageItem), 3);
		find(a, R.id.UsageView, "確定").performClick();
		assertEquals(expect(SALE.and(l -> l.get("usage").equals("C"))), rows(a));
		assertEquals("商舖", text(a, R.id.usageTextView));

		a.findViewById(R.id.itemRoom).performClick();
		// The checkbox searches as soon as it is clicked, with no 確定.
		a.findViewById(R.id.greenform).performClick();
		assertEquals(expect(SALE.and(l -> l.get("greenform").equals("Y"))), rows(a));
		assertEquals("綠表", text(a, R.id.usageTextView));

		a.findViewById(R.id.itemRoom).performClick();
		// These two boxes wait for 確定. Both filters then apply, and the label reads 連車位.
		a.findViewById(R.id.firsthand).performClick();
		a.findViewById(R.id.parking).performClick();
		find(a, R.id.UsageView, "確定").performClick();
		assertEquals(expect(SALE.and(l -> l.get("firsthand").equals("Y") && !l.get("carpark").equals("0"))), rows(a));
		assertEquals("連車位", text(a, R.id.usageTextView));
		// Removing the 新盤 chip keeps the parking filter.
		find(a, R.id.viewSearchItem, "新盤").performClick();
		assertEquals(expect(SALE.and(l -> !l.get("carpark").equals("0"))), rows(a));
	}

	@Test
	public void serviceFlatsSwitchThePriceListToRent() throws Exception {
		PropList a = sale();
		a.findViewById(R.id.itemRoom).performClick();
		// Usage item 8 (S) returns only rent listings, although the list was opened as a sale
		// list.
		tapItem(a.findViewById(R.id.listUsageItem), 8);
		find(a, R.id.UsageView, "確定").performClick();
		assertEquals(expect(RENT.and(l -> l.get("usage").equals("S"))), rows(a));

		a.findViewById(R.id.itemPrice).performClick();
		ListView prices = a.findViewById(R.id.listPrice);
		String[] rent = a.getResources().getStringArray(R.array.prop_rent_list);
		// After that choice the price list holds the rent bands, entry for entry.
		for (int i = 0; i < rent.length; i++) assertEquals(rent[i], prices.getAdapter().getItem(i));
		tapItem(prices, 5);
		assertEquals(expect(RENT.and(l -> l.get("usage").equals("S") && num(l, "rent") >= 20000 && num(l, "rent") <= 50000)), rows(a));
		assertEquals("20000-50000元", text(a, R.id.priceTextView));
	}

	@Test
	public void morePanelOwnerVrRoomsSizeAndYear() throws Exception {
		PropList a = sale();
		a.findViewById(R.id.itemMore).performClick();
		// ownertab2 opens a dialog whose area and district lists pick the owner listings'
		// district. The district rows take their own clicks.
		a.findViewById(R.id.ownertab2).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		tapItem(dialog.findViewById(R.id.listOwnerArea), 1);
		tapRow(dialog.findViewById(R.id.listOwnerDist), 11);
		assertEquals(expect(SALE.and(l -> l.get("owner").equals("1") && l.get("dcode").equals("KSK"))), rows(a));
		// Not clicked: find throws when the chip is not shown.
		find(a, R.id.viewSearchItem, "業主盤 - 石硤尾/又一村");
		assertEquals("更多(1)", text(a, R.id.moreTextView));

		a.findViewById(R.id.itemMore).performClick();
		// Six clicks set five filters, since sizetype2 and sizetab4 together set one size range.
		// The label therefore reads 更多(5).
		for (int id : new int[] { R.id.ownertab3, R.id.vrtab2, R.id.roomtab6, R.id.sizetype2, R.id.sizetab4, R.id.yeartab3 }) {
			a.findViewById(id).performClick();
		}
		find(a, R.id.MoreView, "確定").performClick();
		Predicate<Map<String, String>> more = SALE.and(l -> l.get("owner").equals("2") && l.get("vr").equals("1")
				&& num(l, "gross") >= 1000 && num(l, "gross") <= 2000 && num(l, "age") >= 10 && num(l, "age") <= 25);
		assertEquals(expect(more.and(l -> l.get("bedroom").equals("4"))), rows(a));
		assertEquals("更多(5)", text(a, R.id.moreTextView));
		// Removing the room chip drops one filter, giving 更多(4).
		find(a, R.id.viewSearchItem, "4房").performClick();
		assertEquals(expect(more), rows(a));
		assertEquals("更多(4)", text(a, R.id.moreTextView));
	}

	@Test
	public void sortOrdersTheList() throws Exception {
		PropList a = sale();
		find(a, android.R.id.content, "排序").performClick();
		// Sort item 2 orders by price, highest first; only the first page of 20 is compared.
		tapItem(a.findViewById(R.id.listSort), 2);
		assertEquals(listings().stream().filter(SALE).sorted((l, m) -> Double.compare(num(m, "price"), num(l, "price")))
				.limit(20).map(l -> l.get("addr")).collect(Collectors.toList()), rows(a));
		// for rent, by the rent
		a.findViewById(R.id.itemPrice).performClick();
		tapItem(a.findViewById(R.id.listSaleType), 1);
		tapItem(a.findViewById(R.id.listPrice), 5);
		// The sort stays on after switching to rent, where it orders by rent. The whole filtered
		// set is compared.
		assertEquals(listings().stream().filter(l -> num(l, "rent") >= 20000 && num(l, "rent") <= 50000)
				.sorted((l, m) -> Double.compare(num(m, "rent"), num(l, "rent"))).map(l -> l.get("addr")).collect(Collectors.toList()), rows(a));
	}
}
