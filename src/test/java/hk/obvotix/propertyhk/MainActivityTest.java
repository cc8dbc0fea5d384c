/*
 * Robolectric tests of MainActivity run at the fixed screen size set in @Config, so list heights
 * and scroll distances are the same on each run. Each test starts the home screen with home(),
 * which waits until the list holds more than its search-form row. The tests then click, scroll and
 * type, and compare what the screen shows, or the intents it starts, with listings.tsv and the
 * other TSV files. started() turns each started intent into a short "Class argument" string, so
 * the DRAWER, BOTTOM and LINKS tables can state their expected targets as text. Intents are read
 * with getNextStartedActivity, which removes them, so each check sees only what the click before
 * it started.
 */
package hk.obvotix.propertyhk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The home screen: its list, its search form, the building suggestions, the drawer and the store version check. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class MainActivityTest {

	@Test
	public void homeListPagesToTheEndAndOpensAListing() throws Exception {
		List<Map<String, String>> all = listings();
		MainActivity main = home();
		ListView list = main.getListView();
		// Row 0 is the search form, then 20 listings, then a loading row; this is why listings are
		// read from position 1.
		assertEquals("the form, the first page, the loading row", 1 + 20 + 1, list.getCount());
		assertEquals(names(all.subList(0, 20)), shown(list, 1, 20));

		// Scrolling down to the loading row fetches the next page; the page past the last one is empty and ends the list.
		Screens.waitUntil(() -> {
			list.scrollListBy(list.getHeight());
			return list.getCount() == 1 + 40;
		});
		assertEquals(names(all), shown(list, 1, 40));

		// buttonTop is visible after scrolling away from the top; clicking it returns to position
		// 0 and hides it as INVISIBLE.
		View top = main.findViewById(R.id.buttonTop);
		assertEquals(View.VISIBLE, top.getVisibility());
		top.performClick();
		Screens.waitUntil(() -> top.getVisibility() == View.INVISIBLE);
		assertEquals(0, list.getFirstVisiblePosition());

		// Offset by 1 for the form row, so list position 25 is listing 24.
		int position = 1 + 24;
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(PropDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals(all.get(24).get("ref"), detail.getStringExtra("ref"));
		assertEquals(all.get(24).get("cestate"), detail.getStringExtra("cestate"));
	}

	@Test
	public void searchFormOpensPropListWithTheMatches() throws Exception {
		MainActivity main = home();
		// Two regions each with one district, residential usage and buying are chosen before
		// searching.
		click(main, R.id.textRegionK);
		click(main, R.id.textDistrictKTK);
		click(main, R.id.textRegionNW);
		click(main, R.id.textDistrictNTW);
		click(main, R.id.textUsageR);
		click(main, R.id.viewBuy);
		tap(main, "搜尋");

		PropList propList = Screens.follow(main, PropList.class);
		// values() gives "dcode saletype usage gf fh keyword": the districts joined by commas,
		// sale type S, usage 1, both checkboxes 0 and an empty keyword, hence the trailing space.
		assertEquals("KTK,NTW S 1 0 0 ", values(propList.getIntent()));
		List<Map<String, String>> expected = new ArrayList<>();
		for (Map<String, String> l : listings()) {
			// Matches are kept in file order: district KTK or NTW, usage R and a non-empty price.
			if (l.get("dcode").matches("KTK|NTW") && l.get("usage").equals("R") && !l.get("price").isEmpty()) expected.add(l);
		}
		ListView list = propList.getListView();
		Screens.waitUntil(() -> list.getCount() > 0);
		assertEquals(names(expected), shown(list, 0, expected.size()));
		// textTotal shows the number of matches.
		assertEquals(String.valueOf(expected.size()), ((TextView) propList.findViewById(R.id.textTotal)).getText().toString());
	}

	/** A region tapped twice counts once; a sixth district or region is refused with the alert; usage 8 rents; reset clears all. */
	@Test
	public void searchFormRulesAndReset() throws Exception {
		MainActivity main = home();
		click(main, R.id.textRegionH);
		click(main, R.id.textRegionH);
		tap(main, "搜尋");
		// Tapping region H twice still sends the single dcode H, with usage 0.
		assertEquals("H S 0 0 0 ", values(shadowOf(main).getNextStartedActivity()));

		for (int id : new int[] { R.id.textDistrictHS, R.id.textDistrictHA, R.id.textDistrictHWH, R.id.textDistrictHPF, R.id.textDistrictHKT }) {
			click(main, id);
		}
		// A sixth district after five raises the alert and stays unhighlighted.
		click(main, R.id.textDistrictHSY);
		assertEquals("對不起! 只可選擇5個地區", String.valueOf(shadowOf(ShadowDialog.getLatestDialog()).getTitle()));
		assertFalse(highlighted(main, R.id.textDistrictHSY));
		ShadowDialog.getLatestDialog().dismiss();
		// After the limit, a region tap also raises the alert and leaves the Kowloon district
		// panel GONE.
		click(main, R.id.textRegionK);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(View.GONE, main.findViewById(R.id.viewDistrictK).getVisibility());

		click(main, R.id.textUsageS);
		main.findViewById(R.id.checkGreenform).performClick();
		main.findViewById(R.id.checkFirsthand).performClick();
		((TextView) main.findViewById(R.id.editBldg)).setText("太古城");
		tap(main, "搜尋");
		// The five accepted districts, sale type R with usage 8 for the rent usage, both
		// checkboxes as 1 and the typed building as the keyword.
		assertEquals("HS,HA,HWH,HPF,HKT R 8 1 1 太古城", values(shadowOf(main).getNextStartedActivity()));

		tap(main, "重設");
		tap(main, "搜尋");
		// After reset the expected dcode is empty, usage and checkboxes are 0 and the keyword is
		// empty, while the sale type R from the earlier choice remains.
		assertEquals(" R 0 0 0 ", values(shadowOf(main).getNextStartedActivity()));
		assertFalse(highlighted(main, R.id.textDistrictHS));
		assertTrue(highlighted(main, R.id.textUsageALL));
		assertFalse(highlighted(main, R.id.textUsageS));
		TextView all = main.findViewById(R.id.textRegionALL);
		// The all-regions label is checked by its underline flag rather than by a background
		// colour.
		assertTrue((all.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0);
	}

	@Test
	public void buildingSuggestionsHoldTheTypedText() throws Exception {
		MainActivity main = home();
		AutoCompleteTextView bldg = main.findViewById(R.id.editBldg);
		bldg.setText("花園");
		StringBuilder expected = new StringBuilder();
		for (Map<String, String> l : listings()) {
			String name = l.get("cestate") + "\n";
			// Each distinct estate name containing 花園, in file order and followed by a newline;
			// the indexOf check drops repeats.
			if (name.contains("花園") && expected.indexOf(name) < 0) expected.append(name);
		}
		// Suggestions arrive later than the typing, so the wait is for a non-empty adapter.
		Screens.waitUntil(() -> bldg.getAdapter() != null && bldg.getAdapter().getCount() > 0);
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < bldg.getAdapter().getCount(); i++) shown.append(bldg.getAdapter().getItem(i)).append('\n');
		assertEquals(expected.toString(), shown.toString());

		// A name that no building holds leaves no suggestions.
		ListAdapter before = bldg.getAdapter();
		bldg.setText("花園無此");
		// The old adapter still has items, so the wait is for it to be replaced before the count
		// is read.
		Screens.waitUntil(() -> bldg.getAdapter() != before);
		assertEquals(0, bldg.getAdapter().getCount());
	}

	/** The drawer in order (sub-menu items indented), its bottom items and the quick links, with what each starts (see started). */
	static final String[] DRAWER = { "主頁=", "揀樓/成交=", " 揀樓=PropSearcher", " 買賣成交=TranSearcher", " 揀地產代理=WebViewer2v ~揀地產代理",
			" 一手消耗表=NewPropertyList", "業主放盤=", " 放盤主頁=WebViewer2v ~listing/phk/", " 揀地產代理=WebViewer2v ~揀地產代理",
			" 刪除樓盤=VIEW https://agent2.homelisting.example/property_manage/", "宅谷按揭=VIEW https://multiple.homelisting.example/",
			"地產博客=", " 博客主頁=ArticleList A", " 所有回應=MsgList", " 地產論壇=ForumList", " 註冊成為會員=ForumReg",
			"地產新聞=ArticleList N", "數據公佈=StatisticList", "置業手冊=", " 置業流程=WebViewer2v ~手冊/置業流程",
			" 租樓 vs 買樓=WebViewer2v ~手冊/租樓-買樓", " 一手 vs 二手=WebViewer2v ~手冊/一手-二手", " 睇樓書=WebViewer2v ~手冊/睇樓書",
			" 居屋百科=WebViewer2v ~手冊/居屋百科", " 村屋=WebViewer2v ~手冊/村屋", " 物業起底=WebViewer2v ~手冊/物業起底",
			" 化妝樓=WebViewer2v ~手冊/化妝樓", " 凶宅=HauntedSearcher", " 驗樓 DIY=WebViewer2v ~手冊/驗樓DIY", " 即時估價=WebViewer2v ~手冊/即時估價",
			" 按揭計算機=MortCalEx", " 英中詞彙=WebViewer2v ~手冊/英中詞彙", " 買樓避雷針=ArticleWebViewer ~article PHK_PDC",
			" 租屋指南針=ArticleWebViewer ~article PHK_RENTCOMPASS", " 相關網站=WebViewer2v ~手冊/相關網站", "關於我們=WebViewer2v ~profile.php" };
	/**
	 * Entries are "label=expected started()" in menu order, because the label is read back from
	 * each row.
	 */
	static final String[] BOTTOM = { "收藏樓盤=MyfavPropList", "瀏覽記錄=PropHis", "即時免費放盤=WebViewer2v ~listing/phk/" };
	/**
	 * Each label is found as visible text on the home screen and tapped, in the same
	 * "label=expected" form as DRAWER.
	 */
	static final String[] LINKS = { "買樓=PropList S", "租樓=PropList R", "地圖搵樓=MapSearchV2", "成交記錄=TranSearcher", "按揭計算=MortCalEx",
			"數據公佈=StatisticList", "宅谷按揭=VIEW https://multiple.homelisting.example/", "代理登入=VIEW https://agent2.homelisting.example/admin/",
			"地產博客=ArticleList A", "博客討論=ArticleList A", "地產新聞=ArticleList N", "凶宅查詢=HauntedSearcher",
			"即時免費業主放盤=WebViewer2v ~listing/phk/" };

	@Test
	public void drawerItemsAndQuickLinksOpenTheirScreens() throws Exception {
		MainActivity main = home();
		ListView list = main.getListView();
		// Scrolls two screens down first, so the wait after the drawer loop can show that the list
		// went back to its top.
		list.scrollListBy(2 * list.getHeight());
		main.findViewById(R.id.menubtn).performClick();
		ListView menu = main.findViewById(R.id.lv_left_menu);
		// p is the top-level drawer position and q the position within the current sub-menu; row
		// keeps the last top-level row so that indented entries are looked up in its sub-menu.
		int p = -1, q = -1;
		View row = null;
		for (String item : DRAWER) {
			String label = item.substring(0, item.indexOf('=')).trim();
			// A leading space marks an item in the sub-menu of the top-level row clicked before
			// it, which must be visible by now.
			if (item.startsWith(" ")) {
				ListView sub = row.findViewById(R.id.lvSubMenu);
				assertEquals(View.VISIBLE, row.findViewById(R.id.viewSubMenu).getVisibility());
				View subRow = sub.getAdapter().getView(++q, null, sub);
				assertEquals(label, Screens.text(subRow).trim());
				sub.performItemClick(subRow, q, q);
			} else {
				// Scrolled to, as the menu is shorter than its open sub-menus.
				menu.setSelection(p + 1);
				// A condition that is already true lets the selection take effect before row()
				// reads the menu's children.
				Screens.waitUntil(() -> true);
				row = row(menu, ++p);
				q = -1;
				assertEquals(label, ((TextView) row.findViewById(R.id.textViewName)).getText().toString());
				menu.performItemClick(row, p, p);
			}
			// Items that start nothing give "" from started(), so an entry such as "主頁=" matches
			// its label with "=" alone.
			assertEquals(item.trim(), label + "=" + started(main));
		}
		Screens.waitUntil(() -> list.getFirstVisiblePosition() == 0);
		// The handbook's sub-menu is still open after 關於我們: its items still open theirs.
		ListView handbook = row(menu, 7).findViewById(R.id.lvSubMenu);
		handbook.performItemClick(handbook.getAdapter().getView(0, null, handbook), 0, 0);
		assertEquals(DRAWER[19].trim(), "置業流程=" + started(main));

		ListView bottom = main.findViewById(R.id.lv_bottom_menu);
		for (int i = 0; i < BOTTOM.length; i++) {
			bottom.performItemClick(row(bottom, i), i, i);
			// The label is read from the bottom menu row itself, so BOTTOM must follow the menu's
			// order.
			assertEquals(BOTTOM[i], Screens.text(row(bottom, i)).trim() + "=" + started(main));
		}
		for (String item : LINKS) {
			tap(main, item.substring(0, item.indexOf('=')));
			assertEquals(item, item.substring(0, item.indexOf('=') + 1) + started(main));
		}

		// 瀏覽記錄 lists the listings seen through PropDetail, the last one first.
		for (int position = 1; position <= 2; position++) {
			list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
			PropDetail detail = Screens.follow(main, PropDetail.class);
			Screens.waitUntil(() -> detail.findViewById(R.id.layoutMain).getVisibility() == View.VISIBLE);
		}
		bottom.performItemClick(row(bottom, 1), 1, 1);
		ListView his = Screens.follow(main, PropHis.class).getListView();
		Screens.waitUntil(() -> his.getAdapter() != null);
		for (int i = 0; i < 2; i++) {
			// i = 0 expects listing 1, the one opened last, and i = 1 expects listing 0.
			assertEquals(listings().get(1 - i).get("cestate"), ((TextView) his.getAdapter().getView(i, null, his).findViewById(R.id.textName)).getText().toString());
		}
	}

	/** The store stand-in has 1.1 (stubs/data/store.tsv): an installed 1.1 is not asked to update, a 1.0 is. */
	@Test
	public void updateDialogOnlyWhenTheStoreIsNewer() throws Exception {
		// The installed package info is changed in place between the two home() starts, so each
		// version check sees a different installed version.
		PackageInfo installed = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
		installed.versionName = "1.1";
		home();
		installed.versionName = "1.0";
		MainActivity older = home();
		// The checks run one after the other, so once the second one's dialog shows the first one has answered too.
		Screens.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		int updates = 0;
		// Counts every shown dialog titled 版本更新; exactly one is expected, from the 1.0 start.
		for (Dialog d : ShadowDialog.getShownDialogs()) if ("版本更新".equals(String.valueOf(shadowOf(d).getTitle()))) updates++;
		assertEquals(1, updates);
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		// The update message names the newer version, 1.1.
		assertTrue(shadowOf(update).getMessage().toString().contains("1.1"));
		// The positive button opens this package's page with a market: URI.
		update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.waitUntil(() -> shadowOf(older).peekNextStartedActivity() != null);
		assertEquals("market://details?id=hk.obvotix.propertyhk", shadowOf(older).getNextStartedActivity().getDataString());
	}

	// ---- helpers ----

	/** The home screen as SplashScreen starts it, on a touch screen. */
	static MainActivity home() {
		ActivityThread.currentActivityThread().getInstrumentation().setInTouchMode(true);
		MainActivity main = Screens.start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
		// A count above 1 means rows beyond the search-form row have loaded.
		Screens.waitUntil(() -> main.getListView().getCount() > 1);
		return main;
	}

	static List<Map<String, String>> listings() throws Exception {
		// Files.readAllLines without a charset reads UTF-8. The header is split without a limit,
		// so trailing empty names are dropped, while cells keep their empty trailing columns.
		List<String> lines = Files.readAllLines(Paths.get("stubs/data/listings.tsv"));
		String[] head = lines.get(0).split("\t");
		List<Map<String, String>> rows = new ArrayList<>();
		for (String line : lines.subList(1, lines.size())) {
			String[] cells = line.split("\t", -1);
			Map<String, String> row = new HashMap<>();
			for (int i = 0; i < head.length; i++) row.put(head[i], cells[i]);
			rows.add(row);
		}
		return rows;
	}

	/**
	 * One estate name and a newline for each listing, the same form that shown() produces.
	 */
	static String names(List<Map<String, String>> listings) {
		StringBuilder sb = new StringBuilder();
		for (Map<String, String> l : listings) sb.append(l.get("cestate")).append('\n');
		return sb.toString();
	}

	/** The estate names the list's rows show, from position first on. */
	static String shown(ListView list, int first, int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = first; i < first + count; i++) {
			// getView builds each row from the adapter, so rows that are off screen are read too.
			sb.append(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.textBname)).getText()).append('\n');
		}
		return sb.toString();
	}

	/**
	 * Joined with single spaces; a missing string extra prints as "null" and a missing int as 0.
	 * An empty keyword leaves a trailing space, as in "KTK,NTW S 1 0 0 ".
	 */
	static String values(Intent search) {
		Bundle e = search.getExtras();
		return e.getString("dcode") + " " + e.getString("saletype") + " " + e.getInt("usage") + " " + e.getInt("isGfChecked") + " "
				+ e.getInt("isFhChecked") + " " + e.getString("keyword");
	}

	static void click(Activity activity, int id) {
		// performClick returns true only when a click listener ran, so a view without a handler
		// fails here.
		assertTrue(activity.findViewById(id).performClick());
	}

	/** Clicks the first shown view with that text. */
	static void tap(MainActivity main, String text) {
		View view = find(main.getWindow().getDecorView(), text);
		assertTrue(text, view != null && view.performClick());
	}

	static View find(View view, String text) {
		// Hidden views and everything under them are skipped, so a label on a closed panel is
		// never clicked.
		if (view.getVisibility() != View.VISIBLE) return null;
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	static boolean highlighted(Activity activity, int id) {
		Drawable background = activity.findViewById(id).getBackground();
		// A view counts as highlighted only with a ColorDrawable background of exactly this ARGB
		// value; any other background counts as not highlighted.
		return background instanceof ColorDrawable && ((ColorDrawable) background).getColor() == 0xff02b7ca;
	}

	/** What the site's page at link shows, from stubs/data: its text (pages.tsv), or the titles of its author's articles. */
	static String[] shows(String link) throws Exception {
		List<String> texts = new ArrayList<>();
		// A pages.tsv row matches when the link is the site root plus its path (column 0) followed
		// by a query; its text is column 2.
		for (String[] p : FirstHandTest.tsv("pages.tsv")) if (link.startsWith("https://www.homelisting.example" + p[0] + "?")) texts.add(p[2]);
		// An articles.tsv row matches when the link ends with its author (column 2); the title is
		// column 4.
		for (String[] a : FirstHandTest.tsv("articles.tsv")) if (link.endsWith("&author=" + a[2])) texts.add(a[4]);
		// At least one expected text must exist, with the link as the failure message.
		assertFalse(link, texts.isEmpty());
		return texts.toArray(new String[0]);
	}

	static View row(ListView list, int position) {
		// Rows on screen are taken from the ListView's children, offset by the first visible
		// position, so clicks act on the real child; rows out of view are built by the adapter
		// instead.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		return row != null ? row : list.getAdapter().getView(position, null, list);
	}

	/**
	 * What the activity started last: the screen's class (or VIEW) and its data, link, type or sale type, with the site's
	 * pages shortened to ~page (~手冊/ for the handbook, ~article author for the articles); "" for none.
	 */
	static String started(Activity activity) throws Exception {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		if (intent == null) return "";
		// An intent with a link extra has that link and the texts shows() expects for it passed to
		// Screens.page.
		if (intent.getStringExtra("link") != null) Screens.page(intent.getStringExtra("link"), shows(intent.getStringExtra("link")));
		// getShortClassName starts with a dot, which is removed; an intent with no component is
		// reported as VIEW.
		String what = intent.getComponent() != null ? intent.getComponent().getShortClassName().substring(1) : "VIEW";
		// The first non-null value of data, link, type and sale type is used. The site root
		// becomes "~", the handbook prefix "~手冊/", a trailing app=1 query is dropped, and the
		// article address with its author parameter becomes "~article " plus the author, so the
		// handbook's 置業流程 page reads "~手冊/置業流程".
		for (String arg : new String[] { intent.getDataString(), intent.getStringExtra("link"), intent.getStringExtra("type"), intent.getStringExtra("saletype") }) {
			if (arg != null) return what + " " + arg.replace("https://www.homelisting.example/", "~").replace("~置業手冊/", "~手冊/")
					.replaceFirst("\\?app=1(&.*)?$", "").replaceFirst("https://app.homelisting.example/article/article_content_phk.php\\?os=android&agtcode=PROPERTYHK&author=", "~article ");
		}
		// An intent with none of these arguments gives just the name, as for MsgList.
		return what;
	}
}
