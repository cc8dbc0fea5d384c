/*
 * Robolectric tests of the first-hand estate screens: the estate list and its district filter, an
 * estate's buildings, and the info, detail and floor-plan tabs. Expected texts come from the
 * tab-separated stubs/data files read by tsv, which the other test classes reuse. openList,
 * openEstate and openTab are called in that order, and each waits until its screen has content
 * before the next tap is made. openEstate also waits for the thumbnail, because the building list
 * shows the same bitmap.
 */
package hk.obvotix.propertyhk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** The first-hand estates, from the drawer (揀樓/成交 → 一手消耗表) to a building's three tabs. */
@RunWith(RobolectricTestRunner.class)
public class FirstHandTest {

	/** The records of a stubs/data file. */
	static List<String[]> tsv(String name) throws Exception {
		List<String[]> rows = new ArrayList<String[]>();
		// Splitting with limit -1 keeps trailing empty fields, so every record has as many fields
		// as the header.
		for (String line : Files.readAllLines(Paths.get("stubs/data", name))) rows.add(line.split("\t", -1));
		// Drops the header line; the result is a view of the list, and an empty file makes
		// subList(1, 0) throw.
		return rows.subList(1, rows.size());
	}

	static List<String[]> buildings(String estid) throws Exception {
		List<String[]> found = new ArrayList<String[]>();
		// Column 0 is the estate id; buildings come back in file order, the order the building
		// list and the tab tests index by.
		for (String[] b : tsv("estatebuildings.tsv")) if (b[0].equals(estid)) found.add(b);
		return found;
	}

	/** Scrolls an endless list to its end until no page is pending, and gives the texts of its rows' id. */
	static String scrollAll(ListView list, int id) {
		// Each poll selects the last row so an endless list fetches its next page, and stops once
		// the last row's id is not -1; unlike the articles helper it does not wait for rows first,
		// so the list must already hold some.
		Screens.waitUntil(() -> {
			list.setSelection(list.getCount() - 1);
			return list.getAdapter().getItemId(list.getCount() - 1) != -1;
		});
		assertTrue(list.isShown());
		StringBuilder sb = new StringBuilder();
		// Reads the view with the given id from a fresh row for each position, one text per line.
		for (int i = 0; i < list.getCount(); i++) sb.append(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText()).append('\n');
		return sb.toString();
	}

	static Bitmap bitmap(ImageView view) {
		Drawable d = view.getDrawable();
		// Null when the view holds no drawable, or one that is not a bitmap.
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
	}

	/** The view shows the picture the stand-in serves (80×60), not the placeholder. */
	static boolean loaded(ImageView view) {
		return bitmap(view) != null && bitmap(view).getWidth() == 80;
	}

	/** The estate list as the drawer opens it (the first test goes through the drawer itself). */
	static NewPropertyList openList(boolean byDrawer) {
		NewPropertyList screen;
		if (byDrawer) {
			MainActivity main = Screens.start(MainActivity.class, new Intent());
			ListView menu = main.findViewById(R.id.lv_left_menu);
			// Drawer entry 1, then its sub-entry 3, opens the estate list.
			View item = menu.getAdapter().getView(1, null, menu);
			menu.performItemClick(item, 1, 1);
			ListView sub = item.findViewById(R.id.lvSubMenu);
			sub.performItemClick(sub.getAdapter().getView(3, null, sub), 3, 3);
			screen = Screens.follow(main, NewPropertyList.class);
		} else {
			screen = Screens.start(NewPropertyList.class, new Intent(RuntimeEnvironment.getApplication(), NewPropertyList.class));
		}
		// More than one child means at least two rows are laid out, which the tests then tap by
		// child index.
		Screens.waitUntil(() -> screen.getListView().getChildCount() > 1);
		return screen;
	}

	/** Taps the estate in row position once its thumbnail is in, and opens its building list. */
	static NewPropertyBldgList openEstate(NewPropertyList screen, int position) {
		ListView list = screen.getListView();
		// getChildAt takes an index among the laid-out rows, so it equals the adapter position
		// only while the list shows its first row.
		View row = list.getChildAt(position);
		Screens.waitUntil(() -> loaded((ImageView) row.findViewById(R.id.imageThumbnail)));
		list.performItemClick(row, position, position);
		NewPropertyBldgList bldgs = Screens.follow(screen, NewPropertyBldgList.class);
		Screens.waitUntil(() -> bldgs.getListView().isShown());
		return bldgs;
	}

	/** Presses a building's tab button (R.id.btnBldgInfo/Detail/Floorplan) and opens NewPropertyDetail. */
	static NewPropertyDetail openTab(NewPropertyBldgList bldgs, int position, int button) {
		ListView list = bldgs.getListView();
		// The tab button is pressed on a fresh row built for that position.
		list.getAdapter().getView(position, null, list).findViewById(button).performClick();
		return Screens.follow(bldgs, NewPropertyDetail.class);
	}

	@Test
	public void estatesPageFilterAndOpen() throws Exception {
		NewPropertyList screen = openList(true);
		ListView list = screen.getListView();
		StringBuilder all = new StringBuilder(), island = new StringBuilder();
		List<String[]> islandEstates = new ArrayList<String[]>();
		for (String[] e : tsv("estates.tsv")) {
			all.append(e[1]).append('\n');
			// Estates with district code "H" are the ones the btnH filter should keep.
			if (e[2].equals("H")) {
				island.append(e[1]).append('\n');
				islandEstates.add(e);
			}
		}
		assertEquals(all.toString(), scrollAll(list, R.id.textName));

		screen.findViewById(R.id.btnH).performClick();
		// After the filter, waits for the list to have an adapter again before paging it.
		Screens.waitUntil(() -> list.getAdapter() != null);
		assertEquals(island.toString(), scrollAll(list, R.id.textName));

		// Scrolls back to the top so that child index 1 is the second island estate.
		list.setSelection(0);
		Screens.waitUntil(() -> list.getFirstVisiblePosition() == 0 && list.getChildCount() > 2);
		String[] estate = islandEstates.get(1);
		View row = list.getChildAt(1);
		NewPropertyBldgList bldgs = openEstate(screen, 1);
		// The tapped thumbnail view is the one NewPropertyListImage holds for the screen.
		assertSame(row.findViewById(R.id.imageThumbnail), NewPropertyListImage.getImageView(screen));
		Bundle extras = bldgs.getIntent().getExtras();
		assertEquals(estate[0], extras.getString("estid"));
		assertEquals(estate[1], extras.getString("name"));
	}

	@Test
	public void buildingsOpenTheirTabs() throws Exception {
		NewPropertyList screen = openList(false);
		// With no filter, list position 1 is the second estate in the file.
		String[] estate = tsv("estates.tsv").get(1);
		ImageView thumbnail = screen.getListView().getChildAt(1).findViewById(R.id.imageThumbnail);
		NewPropertyBldgList bldgs = openEstate(screen, 1);
		assertEquals(estate[1], ((TextView) bldgs.findViewById(R.id.textTopBarTitle)).getText().toString());
		// sameAs compares pixels, so the building list shows the very picture the tapped row had.
		assertTrue(bitmap(thumbnail).sameAs(bitmap((ImageView) bldgs.findViewById(R.id.imageThumbnail))));
		StringBuilder names = new StringBuilder();
		for (String[] b : buildings(estate[0])) names.append(b[2]).append('\n');
		assertEquals(names.toString(), scrollAll(bldgs.getListView(), R.id.textName));

		int[] buttons = { R.id.btnBldgInfo, R.id.btnBldgDetail, R.id.btnBldgFloorplan };
		// Tab k presses button k on row k - 1, so each tab's extras carry a different building:
		// for tab 2, the detail button of the second building, with selecttype 2.
		for (int tab = 1; tab <= 3; tab++) {
			ListView list = bldgs.getListView();
			list.getAdapter().getView(tab - 1, null, list).findViewById(buttons[tab - 1]).performClick();
			Bundle extras = shadowOf(bldgs).getNextStartedActivity().getExtras();
			assertEquals(estate[0], extras.getString("estid"));
			assertEquals(buildings(estate[0]).get(tab - 1)[1], extras.getString("bid"));
			assertEquals(tab, extras.getInt("selecttype"));
		}
	}

	@Test
	public void infoTabShowsRowsWithValues() throws Exception {
		NewPropertyList screen = openList(false);
		String[] estate = tsv("estates.tsv").get(1);
		String[] b = buildings(estate[0]).get(1);
		NewPropertyDetail detail = openTab(openEstate(screen, 1), 1, R.id.btnBldgInfo);
		View main = detail.findViewById(R.id.layoutInfoMain);
		// The info panel is read only once the thumbnail is in, so its text is complete.
		Screens.waitUntil(() -> main.isShown() && loaded((ImageView) detail.findViewById(R.id.imageThumbnail)));
		assertEquals(estate[1] + " " + b[2], ((TextView) detail.findViewById(R.id.textTopBarTitle)).getText().toString());
		// The estate name, then each label followed by its value from estate column 3 and building
		// columns 6, 3, 4 and 5.
		assertEquals(estate[1] + "\n地址\n" + estate[3] + "\n發展商\n" + b[6] + "\n層數\n" + b[3] + "\n單位數目\n" + b[4] + "\n預計落成\n" + b[5] + "\n",
				Screens.text(main));
	}

	@Test
	public void detailTabLoadsThePageAndBackWalksItsHistory() throws Exception {
		NewPropertyList screen = openList(false);
		String[] estate = tsv("estates.tsv").get(1);
		List<String[]> bs = buildings(estate[0]);
		NewPropertyDetail detail = openTab(openEstate(screen, 1), 1, R.id.btnBldgDetail);
		assertTrue(detail.findViewById(R.id.layoutDetail).isShown());
		WebView web = detail.findViewById(R.id.layoutDetailWebview);
		ShadowWebView host = shadowOf(web);
		String page = host.getLastLoadedUrl();
		String rss = "https://feeds.estates.example/agent/rss/";
		// Only the start and end of the URL are fixed; the failure message shows the whole URL.
		assertTrue(page, page.startsWith(rss + "firsttran_detail.php?platform=android&") && page.endsWith("&estid=" + estate[0] + "&bid=" + bs.get(1)[1]));
		// The shadow keeps no history of its own, so each load is pushed to make Back and getUrl
		// work.
		host.pushEntryToHistory(page);
		// Reporting progress 100 is what shows the page view.
		host.getWebChromeClient().onProgressChanged(web, 100);
		assertTrue(web.isShown());

		// The page links the estate's other buildings; the host asks the client before following one.
		String link = rss + "firsttran_detail.php?estid=" + estate[0] + "&bid=" + bs.get(0)[1];
		// true means the screen's client took the link, and the check after it shows it loaded the
		// link in the same view.
		assertTrue(host.getWebViewClient().shouldOverrideUrlLoading(web, link));
		assertEquals(link, host.getLastLoadedUrl());
		host.pushEntryToHistory(link);
		// Only ACTION_DOWN is sent; the first Back returns to the first page, and the second, with
		// no history left, closes the screen.
		detail.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(page, web.getUrl());
		assertFalse(detail.isFinishing());
		detail.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(detail.isFinishing());
	}

	@Test
	public void floorPlansPageAndOpenThePhoto() throws Exception {
		NewPropertyList screen = openList(false);
		String[] estate = tsv("estates.tsv").get(0);
		NewPropertyBldgList bldgs = openEstate(screen, 0);
		// the estate's second building has more plans than a page
		String[] b = buildings(estate[0]).get(1);
		NewPropertyDetail detail = openTab(bldgs, 1, R.id.btnBldgFloorplan);
		ListView list = detail.getListView();
		Screens.waitUntil(() -> list.isShown());
		StringBuilder plans = new StringBuilder();
		// b[7] is the building's plan count; plan i is captioned with the letter 'A' + i, so plan
		// 0 is "A" and plan 2 is "C".
		int n = Integer.parseInt(b[7]);
		for (int i = 0; i < n; i++) plans.append(b[2] + " " + (char) ('A' + i) + "室平面圖\n");
		// More than twenty plans means the list had to load past its first page.
		assertTrue(n > 20);
		assertEquals(plans.toString(), scrollAll(list, R.id.textImgdesc));

		int last = n - 1;
		list.performItemClick(list.getAdapter().getView(last, null, list), last, last);
		Bundle extras = Screens.follow(detail, PhotoViewerV2.class).getIntent().getExtras();
		assertEquals("平面圖", extras.getString("title"));
		// The photo files are numbered from 1, so the last of n plans is _fp + n while its caption
		// letter is 'A' + (n - 1).
		assertArrayEquals(new String[] { "https://feeds.estates.example/images/" + b[1] + "_fp" + n + ".jpg" }, extras.getStringArray("photo"));
		assertArrayEquals(new String[] { b[2] + " " + (char) ('A' + last) + "室平面圖" }, extras.getStringArray("caption"));

		// the first building has no plans: the tab says so
		NewPropertyDetail none = openTab(bldgs, 0, R.id.btnBldgFloorplan);
		// The no-record panel is checked only after the loading panel has gone.
		Screens.waitUntil(() -> !none.findViewById(R.id.layoutFloorplanLoading).isShown());
		assertTrue(none.findViewById(R.id.layoutFloorplanNoRecord).isShown());
		assertFalse(none.getListView().isShown());
	}
}
