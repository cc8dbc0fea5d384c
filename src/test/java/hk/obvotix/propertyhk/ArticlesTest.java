/*
 * Robolectric tests that walk the article, message, news, statistics and web-page screens and
 * check what each shows against the rows of the data files read through FirstHandTest.tsv. The
 * static helpers rebuild the expected screen text from those rows: articles and messages sort
 * newest first, and articleRows formats a list the way it should read. drawer, click and row make
 * the taps, next reads the extras of the intent a tap started, and title, page and banner read the
 * top bar and the two WebViews. A finished screen's result reaches the screen that started it only
 * when a test hands it over with receiveResult, as the author's-list step does.
 */
package hk.obvotix.propertyhk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** Articles, news, messages, statistics and the web pages, from the drawer and the quick links. */
@RunWith(RobolectricTestRunner.class)
public class ArticlesTest {

	/** Articles (type pid author_code header title content writedate) whose column holds value, newest first. */
	static List<String[]> articles(int column, String value) throws Exception {
		// The column is matched with equals, so a value must match exactly; the sort compares
		// writedate (index 6) as text in descending order, and List.sort is stable, so articles
		// with the same date keep their file order.
		List<String[]> found = FirstHandTest.tsv("articles.tsv").stream().filter(a -> a[column].equals(value)).collect(Collectors.toList());
		found.sort((a, b) -> b[6].compareTo(a[6]));
		return found;
	}

	/** Messages (msgno pid msgdate msgname msgcontent) of an article, or all ("" pid), newest first. */
	static List<String[]> messages(String pid) throws Exception {
		// An empty pid keeps every message, which is how the latest-messages test asks for all of
		// them.
		List<String[]> found = FirstHandTest.tsv("messages.tsv").stream().filter(m -> pid.isEmpty() || m[1].equals(pid)).collect(Collectors.toList());
		// The key joins msgdate and msgno, so messages of the same date are ordered by msgno
		// compared as text, newest first.
		found.sort((a, b) -> (b[2] + b[0]).compareTo(a[2] + a[0]));
		return found;
	}

	/**
	 * The page URL the list is expected to hand on for an article; the viewer tests add "#" and a
	 * msgno to it for a message anchor.
	 */
	static String link(String pid) {
		return "https://app.listings.example/app/article_content.php?pid=" + pid;
	}

	/** Taps a drawer entry of MainActivity, then (sub >= 0) an entry of the sub-menu it opens. */
	static void drawer(MainActivity main, int item, int sub) {
		// Item and sub are adapter positions; a sub of -1 stops after the top-level tap, as for
		// entries without a sub-menu.
		ListView menu = main.findViewById(R.id.lv_left_menu);
		View row = row(menu, item);
		menu.performItemClick(row, item, item);
		// The sub-menu is read from the same row view handed to performItemClick, not from the
		// list on screen.
		ListView subMenu = row.findViewById(R.id.lvSubMenu);
		if (sub >= 0) subMenu.performItemClick(row(subMenu, sub), sub, sub);
	}

	/**
	 * Depth-first search for the first TextView whose whole text equals the given text, checking
	 * the root before its children; returns null if none matches.
	 */
	static TextView find(View root, String text) {
		if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return (TextView) root;
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			TextView found = find(((ViewGroup) root).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}

	/** Waits for an endless list, scrolls to its end until nothing is pending, and gives its rows' visible texts. */
	static String scrollAll(ListView list) {
		// First waits until the list is on screen with at least one row, so getCount() - 1 below
		// is never -1.
		Screens.waitUntil(() -> list.isShown() && list.getCount() > 0);
		// Each poll selects the last row, which asks an endless list for its next page; the list
		// counts as complete once its last row's id is not -1, the id left on a row still waiting
		// for data.
		Screens.waitUntil(() -> {
			list.setSelection(list.getCount() - 1);
			return list.getAdapter().getItemId(list.getCount() - 1) != -1;
		});
		StringBuilder sb = new StringBuilder();
		// Each row's text is followed by "--\n", the same separator articleRows puts after an
		// expected row.
		for (int i = 0; i < list.getCount(); i++) sb.append(Screens.text(row(list, i))).append("--\n");
		return sb.toString();
	}

	static View row(ListView list, int position) {
		// With a null convertView the adapter builds a fresh row on each call, so taps on it do
		// not touch the rows on screen.
		return list.getAdapter().getView(position, null, list);
	}

	static void click(ListView list, int position) {
		// The position doubles as the item id.
		list.performItemClick(row(list, position), position, position);
	}

	static Bundle next(Activity from) {
		// getNextStartedActivity removes the intent from the shadow's queue, so each call reads
		// the next screen started; the viewer test uses peekNextStartedActivity instead to leave
		// it for Screens.follow.
		return shadowOf(from).getNextStartedActivity().getExtras();
	}

	static String title(Activity screen) {
		return ((TextView) screen.findViewById(R.id.textTopBarTitle)).getText().toString();
	}

	static ShadowWebView page(Activity screen) {
		return shadowOf((WebView) screen.findViewById(R.id.webviewContent));
	}

	static void back(Activity screen) {
		// Sends both the down and the up event, as a real key press would, so a screen reacting to
		// either one sees the press.
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	static String banner(Activity screen) {
		ShadowWebView banner = shadowOf((WebView) screen.findViewById(R.id.webviewAdBanner));
		// The banner WebView gets its URL after the screen is up, so this waits for the first load
		// before reading it.
		Screens.waitUntil(() -> banner.getLastLoadedUrl() != null);
		return banner.getLastLoadedUrl();
	}

	static String articleRows(String type) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (String[] a : articles(0, type)) {
			// Example: an article with five messages gives its header, title, content and "閱讀全文
			// »", then the "最新回應" line and only the three newest messages, each as date, name and
			// content.
			sb.append(a[3] + "\n" + a[4] + "\n" + a[5] + "\n閱讀全文 »\n");
			List<String[]> ms = messages(a[1]);
			// The "最新回應" heading appears only when the article has at least one message.
			if (!ms.isEmpty()) sb.append("最新回應\n");
			for (String[] m : ms.subList(0, Math.min(3, ms.size()))) sb.append(m[2] + "\n" + m[3] + "\n" + m[4] + "\n");
			sb.append("--\n");
		}
		return sb.toString();
	}

	@Test
	public void articleListsPageAndOpenArticlesAndMessages() throws Exception {
		MainActivity main = Screens.start(MainActivity.class, new Intent());
		// Drawer entry 4, sub-entry 0 opens the blog list of type A articles.
		drawer(main, 4, 0);
		ArticleList blog = Screens.follow(main, ArticleList.class);
		assertEquals("地產博客", title(blog));
		ListView list = blog.getListView();
		assertEquals(articleRows("A"), scrollAll(list));

		List<String[]> as = articles(0, "A");
		click(list, 0);
		Bundle extras = next(blog);
		// Joins six extras into one string so a single assertion checks them all; a missing anchor
		// concatenates as "null", which the expected side matches with a literal null.
		assertEquals(as.get(0)[3] + link(as.get(0)[1]) + as.get(0)[2] + "A" + "articlecontent" + null, extras.getString("title")
				+ extras.getString("link") + extras.getString("author_code") + extras.getString("type") + extras.getString("adBannerID") + extras.getString("anchor"));
		// the third latest message of the article with the most
		String[] busiest = as.get(0);
		// Strict > keeps the earliest article on ties; the busiest article needs at least three
		// messages for the third-message view to hold text.
		for (String[] a : as) if (messages(a[1]).size() > messages(busiest[1]).size()) busiest = a;
		row(list, as.indexOf(busiest)).findViewById(R.id.textMsgcontent3).performClick();
		extras = next(blog);
		// The third newest message's msgno becomes the anchor the viewer is sent to.
		assertEquals(link(busiest[1]) + "#" + messages(busiest[1]).get(2)[0], extras.getString("link") + "#" + extras.getString("anchor"));

		// The main list's quick link shows only once its data loads, so this waits before tapping
		// it.
		Screens.waitUntil(() -> find(main.getListView(), "地產新聞") != null);
		find(main.getListView(), "地產新聞").performClick();
		ArticleList news = Screens.follow(main, ArticleList.class);
		assertEquals("地產新聞", title(news));
		assertEquals(articleRows("N"), scrollAll(news.getListView()));
		click(news.getListView(), 0);
		extras = next(news);
		// News rows pass type N and their own banner id.
		assertEquals("N" + "newscontent", extras.getString("type") + extras.getString("adBannerID"));
	}

	@Test
	public void articleViewerOpensAtTheMessageAndLoadsTheAuthorsPick() throws Exception {
		ArticleList blog = Screens.start(ArticleList.class, new Intent(RuntimeEnvironment.getApplication(), ArticleList.class).putExtra("type", "A"));
		Screens.waitUntil(() -> blog.getListView().isShown());
		String[] a = articles(0, "A").get(0);
		// Tapping the first message's name, rather than the row, opens the viewer at that message.
		row(blog.getListView(), 0).findViewById(R.id.textMsgname1).performClick();
		ArticleWebViewer viewer = Screens.follow(blog, ArticleWebViewer.class);
		assertEquals(a[3], title(viewer));
		// The viewer loads the article URL with the newest message's msgno as the fragment.
		assertEquals(link(a[1]) + "#" + messages(a[1]).get(0)[0], page(viewer).getLastLoadedUrl());
		Screens.page(page(viewer).getLastLoadedUrl(), a[4], "<a name=\"" + messages(a[1]).get(0)[0] + "\">");
		assertTrue(banner(viewer).contains("adid=articlecontent&"));

		find(viewer.getWindow().getDecorView(), "其他文章").performClick();
		// Peeking leaves the intent queued for Screens.follow and keeps it as the request the
		// result is matched against below.
		Intent more = shadowOf(viewer).peekNextStartedActivity();
		ArtList arts = Screens.follow(viewer, ArtList.class);
		assertEquals(a[3], title(arts));
		StringBuilder expected = new StringBuilder();
		// Column 2 is author_code, so this lists every article by the same author, newest first;
		// each row reads date, title and content.
		List<String[]> mine = articles(2, a[2]);
		for (String[] m : mine) expected.append(m[6] + "\n" + m[4] + "\n" + m[5] + "\n--\n");
		assertEquals(expected.toString(), scrollAll(arts.getListView()));
		click(arts.getListView(), 1);
		// Picking a row closes the author's list with RESULT_OK and a result intent.
		assertTrue(arts.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(arts).getResultCode());
		// The result is passed to the viewer by hand, matched by the request intent kept above.
		shadowOf(viewer).receiveResult(more, Activity.RESULT_OK, shadowOf(arts).getResultIntent());
		// The picked article loads without a fragment.
		assertEquals(link(mine.get(1)[1]), page(viewer).getLastLoadedUrl());
		Screens.page(page(viewer).getLastLoadedUrl(), mine.get(1)[4], mine.get(1)[5]);

		find(viewer.getWindow().getDecorView(), "其他文章").performClick();
		arts = Screens.follow(viewer, ArtList.class);
		find(arts.getWindow().getDecorView(), "返回").performClick();
		assertTrue(arts.isFinishing());
		// Leaving through the back button returns RESULT_CANCELED and gives the viewer nothing to
		// load.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(arts).getResultCode());
	}

	@Test
	public void latestMessagesOpenTheirArticleAtTheMessage() throws Exception {
		MainActivity main = Screens.start(MainActivity.class, new Intent());
		drawer(main, 4, 1);
		MsgList msgs = Screens.follow(main, MsgList.class);
		StringBuilder expected = new StringBuilder();
		List<String[]> all = messages("");
		// Each row shows the title of the message's article (the first article with that pid)
		// above the message's date, name and content.
		for (String[] m : all) expected.append(articles(1, m[1]).get(0)[4] + "\n" + m[2] + "\n" + m[3] + "\n" + m[4] + "\n--\n");
		assertEquals(expected.toString(), scrollAll(msgs.getListView()));
		// Confirms the data holds more than twenty messages, so the compared list is longer than
		// that.
		assertTrue(all.size() > 20);

		int last = all.size() - 1;
		// The last row is the oldest message, reachable only after the whole list was scrolled in.
		click(msgs.getListView(), last);
		ArticleWebViewer viewer = Screens.follow(msgs, ArticleWebViewer.class);
		String[] a = articles(1, all.get(last)[1]).get(0);
		assertEquals(a[3], title(viewer));
		assertEquals(link(a[1]) + "#" + all.get(last)[0], page(viewer).getLastLoadedUrl());
		Screens.page(page(viewer).getLastLoadedUrl(), a[4], "<a name=\"" + all.get(last)[0] + "\">");
		// The viewer also receives the article's author code.
		assertEquals(a[2], viewer.getIntent().getStringExtra("author_code"));
	}

	@Test
	public void newsHeadlinesOpenTheirPageOrTheNewsList() throws Exception {
		PropertyNewsItemActivity panel = Screens.start(PropertyNewsItemActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), PropertyNewsItemActivity.class));
		Screens.waitUntil(() -> panel.findViewById(R.id.layoutNewsMain).isShown());
		List<String[]> news = FirstHandTest.tsv("news.tsv");
		String captions = news.stream().map(n -> n[1] + "\n").collect(Collectors.joining());
		// Each headline caption on its own line, then the "更多新聞" link.
		assertEquals(captions + "更多新聞\n", Screens.text(panel.findViewById(R.id.layoutNewsMain)));
		assertEquals(View.INVISIBLE, panel.findViewById(R.id.btnNews22).getVisibility());

		panel.findViewById(R.id.btnNews2).performClick();
		Bundle extras = next(panel);
		assertEquals(news.get(1)[0] + "https://app.listings.example/app/news_content.php?nid=" + news.get(1)[2] + "N" + "newscontent",
				extras.getString("title") + extras.getString("link") + extras.getString("type") + extras.getString("adBannerID"));
		Screens.page(extras.getString("link"), news.get(1)[0], news.get(1)[1]);
		// The headline passes an author_code that has at least one article.
		assertFalse(articles(2, extras.getString("author_code")).isEmpty());

		// btnNews21 opens the news list rather than a page.
		panel.findViewById(R.id.btnNews21).performClick();
		ArticleList list = Screens.follow(panel, ArticleList.class);
		assertEquals(articleRows("N"), scrollAll(list.getListView()));
	}

	@Test
	public void statisticsOpenTrendsOrTheirPage() throws Exception {
		MainActivity main = Screens.start(MainActivity.class, new Intent());
		drawer(main, 6, -1);
		StatisticList stats = Screens.follow(main, StatisticList.class);
		List<String[]> all = FirstHandTest.tsv("statistics.tsv");
		ListView list = stats.getListView();
		// Each row reads s[1], s[2], s[3] and "詳細", in file order.
		assertEquals(all.stream().map(s -> s[1] + "\n" + s[2] + "\n" + s[3] + "\n詳細\n--\n").collect(Collectors.joining()), scrollAll(list));
		assertTrue(all.size() > 10);

		// The first four rows open the trends list, with the region codes in this order and the
		// row's title as the header.
		String[] regions = { "HK", "KL", "NE", "NW" };
		for (int i = 0; i < 4; i++) {
			click(list, i);
			Intent trends = shadowOf(stats).getNextStartedActivity();
			assertEquals(TrantrendsDistrictList.class.getName(), trends.getComponent().getClassName());
			assertEquals(regions[i] + all.get(i)[1], trends.getStringExtra("region") + trends.getStringExtra("header"));
		}
		// Row 7 starts a screen whose trackerviewname extra is empty.
		click(list, 7);
		assertEquals("", next(stats).getString("trackerviewname"));
		click(list, 4);
		WebViewer viewer = Screens.follow(stats, WebViewer.class);
		assertEquals("Data Trend Detail - Income Screen", viewer.getIntent().getStringExtra("trackerviewname"));
		assertEquals(all.get(4)[1], title(viewer));
		assertTrue(banner(viewer).contains("adid=statisticdetail&"));
		ShadowWebView host = page(viewer);
		WebView web = viewer.findViewById(R.id.webviewContent);
		String link = "https://app.listings.example/main/statistic_page.php?pid=" + all.get(4)[0];
		assertEquals(link, host.getLastLoadedUrl());
		Screens.page(link, all.get(4)[1], all.get(4)[2]);
		// The page view has zoom turned off.
		assertFalse(web.getSettings().supportZoom());
		// the host keeps each page in the history; a followed link stays in the view, and Back walks back first
		host.pushEntryToHistory(link);
		// true means the screen's own client took the link, and the next check shows that it
		// loaded the link in the same view.
		assertTrue(host.getWebViewClient().shouldOverrideUrlLoading(web, link + "&page=2"));
		assertEquals(link + "&page=2", host.getLastLoadedUrl());
		host.pushEntryToHistory(link + "&page=2");
		// The first Back goes to the previous history entry and keeps the screen; the second, with
		// no earlier entry, closes it.
		back(viewer);
		assertEquals(link, web.getUrl());
		assertFalse(viewer.isFinishing());
		back(viewer);
		assertTrue(viewer.isFinishing());
	}

	@Test
	public void webPagesOpenTitledOnTheirLinks() throws Exception {
		MainActivity main = Screens.start(MainActivity.class, new Intent());
		// Drawer entry 7, sub-entry 0 opens a titled page in WebViewer2v.
		drawer(main, 7, 0);
		WebViewer2v viewer = Screens.follow(main, WebViewer2v.class);
		assertEquals("置業流程", title(viewer));
		assertEquals("https://www.homelisting.example/置業手冊/置業流程?app=1", page(viewer).getLastLoadedUrl());
		// the page's links are followed in its own view; Back leaves
		WebView web = viewer.findViewById(R.id.webviewContent);
		// false lets the WebView follow the link itself, because WebViewer2v sets a plain
		// WebViewClient.
		assertFalse(page(viewer).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.homelisting.example/置業手冊/村屋?app=1"));
		back(viewer);
		assertTrue(viewer.isFinishing());

		// Entry 8 has no sub-menu, so sub is -1.
		drawer(main, 8, -1);
		viewer = Screens.follow(main, WebViewer2v.class);
		assertEquals("關於我們" + "https://www.homelisting.example/profile.php?app=1", title(viewer) + page(viewer).getLastLoadedUrl());
		ListView bottom = main.findViewById(R.id.lv_bottom_menu);
		click(bottom, 2);
		viewer = Screens.follow(main, WebViewer2v.class);
		assertEquals("免費業主放盤", title(viewer));
		// Only the start of this URL is checked.
		assertTrue(page(viewer).getLastLoadedUrl().startsWith("https://www.homelisting.example/listing/phk/?app=1&platform=android&"));

		// Sub-entry 11 of entry 7 opens the mortgage calculator, whose menu key opens its list of
		// further pages.
		drawer(main, 7, 11);
		MortCalEx mortcal = Screens.follow(main, MortCalEx.class);
		mortcal.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		MortCalExMore more = Screens.follow(mortcal, MortCalExMore.class);
		click(more.getListView(), 1);
		WebViewer ltv = Screens.follow(more, WebViewer.class);
		assertEquals("按揭成數", title(ltv));
		ShadowWebView host = page(ltv);
		assertEquals("https://app.listings.example/agent/rss/ltvr.php?lang=tc", host.getLastLoadedUrl());
		assertFalse(((WebView) ltv.findViewById(R.id.webviewContent)).getSettings().supportZoom());
		// no client of its own: the host opens followed links outside; Back leaves whatever the history
		assertNull(host.getWebViewClient());
		host.pushEntryToHistory(host.getLastLoadedUrl());
		host.pushEntryToHistory("https://app.listings.example/agent/rss/ltvr.php?lang=en");
		back(ltv);
		// With two history entries pushed, Back still closes the screen.
		assertTrue(ltv.isFinishing());
	}
}
