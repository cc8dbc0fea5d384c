/*
 * Robolectric tests of the forum screens that drive the list, login, registration, topic pages and
 * editors, and check them against a forum server seeded from the forum tsv files, whose list order
 * and row texts topics() rebuilds. The PostingWebView shadow records each body a screen posts to a
 * URL, so fetch can request the same page with the same body and read what the WebView shows.
 * network() swaps the JVM-wide ProxySelector to refuse or hold every connection, counts them, and
 * puts the old selector back afterwards. Screens are driven by their visible text through find and
 * click, dialogs are read through said(), and a finished screen's result reaches its caller only
 * when back() hands it over. The login lives in the default SharedPreferences (forum_authcode,
 * forum_password, forum_nickname), and the recorded bodies stay in a static map that is never
 * cleared.
 */
package hk.obvotix.propertyhk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** The forum (drawer 地產博客 → 地產論壇) against the stand-in forum seeded from stubs/data/forum_*.tsv. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ForumTest.PostingWebView.class)
public class ForumTest {

	/** The device's WebView loads a page asked for with a POST body (postUrl) as it loads any page; fetch sends that body again. */
	@Implements(WebView.class)
	public static class PostingWebView extends ShadowWebView {
		/**
		 * Keyed by URL, so a later post to the same URL replaces the earlier body.
		 */
		static final Map<String, byte[]> bodies = new HashMap<String, byte[]>();

		@Implementation
		protected void postUrl(String url, byte[] postData) {
			// The body is stored before loadUrl, so it is in place by the time fetch reads the URL
			// the shadow records as last loaded.
			bodies.put(url, postData);
			loadUrl(url);
		}
	}

	/** Runs work with the device's network cut (each connection refused) or, given a latch, slow until it opens; returns the connections tried. */
	static int network(CountDownLatch slow, Runnable work) {
		// Kept so that finally can restore it; ProxySelector is JVM-wide, so the app's connections
		// on any thread pass through the replacement.
		ProxySelector direct = ProxySelector.getDefault();
		AtomicInteger tries = new AtomicInteger();
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				// select runs once per connection, so tries counts the requests made while work
				// runs.
				tries.incrementAndGet();
				// Without a latch each connection is sent to a SOCKS proxy on the local host, so
				// it fails.
				if (slow == null) return Arrays.asList(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", 9)));
				try {
					// With a latch the connection waits until the latch opens and then goes
					// direct; an interrupt ends the wait early, and a latch of count zero only
					// counts.
					slow.await();
				} catch (InterruptedException e) {
				}
				return Arrays.asList(Proxy.NO_PROXY);
			}

			public void connectFailed(URI uri, SocketAddress address, IOException e) {}
		});
		try {
			work.run();
		} finally {
			ProxySelector.setDefault(direct);
			// Opening the latch frees any connection still waiting once the old selector is back.
			if (slow != null) slow.countDown();
		}
		// Counts only selections made before the selector was restored; a connection started later
		// goes through the restored one.
		return tries.get();
	}

	static List<Map<String, String>> tsv(String name) throws Exception {
		// The header line gives the keys; values are read as UTF-8.
		List<String> lines = Files.readAllLines(Paths.get("stubs/data/forum_" + name + ".tsv"), StandardCharsets.UTF_8);
		List<Map<String, String>> records = new ArrayList<Map<String, String>>();
		for (String line : lines.subList(1, lines.size())) {
			Map<String, String> r = new HashMap<String, String>();
			// split without a limit drops trailing empty fields, so a record whose last fields are
			// empty has no key for them and get returns null.
			for (int i = 0; i < line.split("\t").length; i++) r.put(lines.get(0).split("\t")[i], line.split("\t")[i]);
			records.add(r);
		}
		return records;
	}

	static String nickname(String usrid) throws Exception {
		for (Map<String, String> m : tsv("members")) if (m.get("usrid").equals(usrid)) return m.get("nickname");
		// null when no member has that usrid.
		return null;
	}

	/** The topics the most recently active first, each with the row the list shows for it and its reply count. */
	static List<Map<String, String>> topics() throws Exception {
		List<Map<String, String>> topics = tsv("topics");
		for (Map<String, String> t : topics) {
			int n = 0;
			String last = "";
			// A topic without replies is active from its own writedate.
			t.put("active", t.get("writedate"));
			for (Map<String, String> r : tsv("replies")) {
				if (!r.get("pid").equals(t.get("pid"))) continue;
				n++;
				// Each match overwrites active and last, so both come from the reply that is last
				// in the file, not the latest by date.
				t.put("active", r.get("writedate"));
				last = r.get("writedate") + " ‧ " + nickname(r.get("usrid")) + "\n";
			}
			t.put("replies", "" + n);
			// Example: a topic with two replies and 15 views reads title, nickname, writedate, the
			// "date ‧ nickname" of its last reply, then "回應 2 / 瀏覽 15"; with no replies both the
			// reply line and the 回應 part are left out.
			t.put("row", t.get("title") + "\n" + nickname(t.get("usrid")) + "\n" + t.get("writedate") + "\n" + last
					+ (n > 0 ? "回應 " + n + " / " : "") + "瀏覽 " + t.get("view") + "\n");
		}
		// Descending text order on active; List.sort is stable, so ties keep file order.
		topics.sort((a, b) -> b.get("active").compareTo(a.get("active")));
		return topics;
	}

	static View find(View view, String text) {
		// Stops at any view that is not VISIBLE, so a match never lies inside a hidden parent.
		if (view.getVisibility() != View.VISIBLE) return null;
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}

	static void click(Activity a, String text) {
		View v = find(a.getWindow().getDecorView(), text);
		// The text serves as the failure message when nothing visible shows it.
		assertNotNull(text, v);
		v.performClick();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** "title|message" of the dialog on screen, or "". */
	static String said() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Progress dialogs and dismissed dialogs count as no dialog, so waits on said() see only
		// message dialogs.
		if (d == null || !d.isShowing() || d instanceof ProgressDialog) return "";
		return shadowOf(d).getTitle() + "|" + shadowOf(d).getMessage();
	}

	static void dismiss() {
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// Waits until said() is empty again, so the next wait sees only a new dialog.
		Screens.waitUntil(() -> said().isEmpty());
	}

	/** Hands what a finished screen returns to the screen that started it. */
	static void back(Activity to, Activity from) {
		// The request intent is the finished screen's own intent, which Robolectric matches to the
		// pending start to find its request code.
		Screens.waitUntil(() -> from.isFinishing());
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	static String fetch(String url) throws Exception {
		// toASCIIString percent-encodes non-ASCII characters such as Chinese query values, so the
		// request holds only ASCII.
		HttpURLConnection c = (HttpURLConnection) new URL(new URI(url).toASCIIString()).openConnection();
		if (PostingWebView.bodies.containsKey(url)) {
			// A URL a screen posted to is requested again with the same body, which makes it a
			// POST.
			c.setDoOutput(true);
			c.getOutputStream().write(PostingWebView.bodies.get(url));
		}
		// Reads the whole reply as UTF-8; an error status makes getInputStream throw.
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	static void post(String script, String... fields) throws Exception {
		// Every body starts with os=android; fields come in name, value pairs, and only the values
		// are URL-encoded.
		StringBuilder body = new StringBuilder("os=android");
		for (int i = 0; i < fields.length; i += 2) body.append('&').append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
		HttpURLConnection c = (HttpURLConnection) new URL("https://forum.example/rss/" + script).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
		// Reading the reply sends the request and waits for it; the content is ignored.
		c.getInputStream().readAllBytes();
	}

	static String loaded(WebView page) {
		// String.valueOf turns a WebView that has loaded nothing into "null", so contains checks
		// fail rather than throw.
		return String.valueOf(shadowOf(page).getLastLoadedUrl());
	}

	/** What the page the WebView loads holds; the login goes in the request's body, never in its URL. */
	static String page(Activity a) throws Exception {
		assertFalse(loaded((WebView) a.findViewById(R.id.webview)).contains("password="));
		return fetch(loaded((WebView) a.findViewById(R.id.webview)));
	}

	static String link(String page, String part) {
		Matcher m = Pattern.compile("sendtoapp://[^\"']*").matcher(page);
		while (m.find()) if (m.group().contains(part)) return m.group();
		throw new AssertionError("no link " + part);
	}

	/** The user taps the page's link. */
	static void tap(Activity a, String link) {
		WebView page = (WebView) a.findViewById(R.id.webview);
		// Calls the screen's client the way the WebView would for a tapped link; its return value
		// is ignored.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link);
	}

	/** The page's script hands the message to the screen's JavaScript interface, which runs on the WebView's bridge thread. */
	static void submit(Activity a, String iface, String message) throws Exception {
		Object bridge = shadowOf((WebView) a.findViewById(R.id.webview)).getJavascriptInterface(iface);
		// A one-element array lets the lambda pass its exception out of the thread.
		Throwable[] thrown = {null};
		Thread thread = new Thread(() -> {
			try {
				// submit(String) is found by reflection because only an Object is in hand; an
				// error inside it arrives wrapped in InvocationTargetException.
				bridge.getClass().getMethod("submit", String.class).invoke(bridge, message);
			} catch (Throwable e) {
				thrown[0] = e;
			}
		}, "JavaBridge");
		thread.start();
		// join makes the call synchronous, so the caller sees both its effects and its failure.
		thread.join();
		if (thrown[0] != null) throw new AssertionError(thrown[0]);
	}

	/** The host has loaded the page. */
	static void done(ForumContent content) {
		// Reporting progress 100 is how the host tells the screen the page has finished.
		shadowOf(content.webview).getWebChromeClient().onProgressChanged(content.webview, 100);
	}

	/** Waits for the screen to load its page again, and returns the page's URL once the host has loaded it. */
	static String reload(ForumContent content) {
		// A visible loading panel shows the reload has started, so the URL read next is the new
		// one.
		Screens.waitUntil(() -> content.findViewById(R.id.layoutLoading).getVisibility() == View.VISIBLE);
		String url = loaded(content.webview);
		// done hides the panel again, which the next reload then waits to see reappear.
		done(content);
		return url;
	}

	static void confirm(String title) {
		// Checks the dialog's title, then presses its negative button, which in these tests goes
		// on with the delete.
		assertEquals(title, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
	}

	static String row(ListView list, int position) {
		// The child index is the position minus the first visible position; an off-screen row
		// gives "", so waits on it keep polling.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		return row == null ? "" : Screens.text(row);
	}

	static ForumList openList() {
		ForumList list = Screens.start(ForumList.class, new Intent(RuntimeEnvironment.getApplication(), ForumList.class));
		// A row holding 瀏覽 is a loaded topic row.
		Screens.waitUntil(() -> row(list.getListView(), 0).contains("瀏覽"));
		return list;
	}

	/** Logs in from the list's header; waits for the list to load again, or for the dialog of a refused login. */
	static void login(ForumList list, String usrid, String password) {
		click(list, "登入");
		ForumLogin login = Screens.follow(list, ForumLogin.class);
		type(login, R.id.editTextUsrid, usrid);
		type(login, R.id.editTextPassword, password);
		click(login, "登入");
		// The adapter is read before the result arrives, so a reload shows up as a new adapter.
		ListAdapter before = list.getListAdapter();
		back(list, login);
		// && binds before ||: the wait ends on any dialog, or on a new adapter whose first row has
		// loaded.
		Screens.waitUntil(() -> !said().isEmpty() || list.getListAdapter() != before && row(list.getListView(), 0).contains("瀏覽"));
	}

	/** Whether the member header shows (setLoginStatus shows it or the guest one). */
	static boolean member(Activity a) {
		return a.findViewById(R.id.viewHeaderMember).getVisibility() == View.VISIBLE;
	}

	/** Picks an item of the member header's 更多 menu. */
	static void more(ForumList list, String item) {
		click(list, "更多");
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// The item is picked by its index among the dialog's items, so the name must match
		// exactly.
		shadowOf(menu).clickOnItem(Arrays.asList(shadowOf(menu).getItems()).indexOf(item));
	}

	static ForumContent open(ForumList list, int position) {
		ListView lv = list.getListView();
		// Selecting the position lays its row out so it can be read and clicked.
		lv.setSelection(position);
		Screens.waitUntil(() -> row(lv, position).contains("瀏覽"));
		lv.performItemClick(lv.getChildAt(position - lv.getFirstVisiblePosition()), position, position);
		ForumContent content = Screens.follow(list, ForumContent.class);
		// The screen has loaded once its WebView's URL names the content page.
		Screens.waitUntil(() -> loaded(content.webview).contains("forumpage_content.php?"));
		return content;
	}

	static int position(String pid) throws Exception {
		List<Map<String, String>> topics = topics();
		for (int i = 0; i < topics.size(); i++) if (topics.get(i).get("pid").equals(pid)) return i;
		// -1 when the pid is not in the data.
		return -1;
	}

	@Test
	public void listPagesAndOpensATopic() throws Exception {
		List<Map<String, String>> topics = topics();
		MainActivity main = Screens.start(MainActivity.class, new Intent());
		ListView menu = (ListView) main.findViewById(R.id.lv_left_menu);
		View blog = menu.getAdapter().getView(4, null, menu);
		menu.performItemClick(blog, 4, 4);
		ListView sub = (ListView) blog.findViewById(R.id.lvSubMenu);
		sub.performItemClick(sub.getAdapter().getView(2, null, sub), 2, 2);
		ForumList list = Screens.follow(main, ForumList.class);
		ListView lv = list.getListView();
		// Pages of 20 topics, rounded up: 25 topics give (25 + 19) / 20 = 2.
		String pages = " / " + (topics.size() + 19) / 20;
		// Each step is a button and the page it should show; an empty button checks the first
		// load, and the steps assume exactly two pages.
		for (String[] c : new String[][] {{"", "1"}, {"下頁", "2"}, {"首頁", "1"}, {"尾頁", "2"}, {"上頁", "1"}}) {
			if (!c[0].isEmpty()) click(list, c[0]);
			// Earlier pages stay in the list, so page p starts at position (p - 1) * 20, its first
			// row led by the "第 p 頁" header.
			int first = (Integer.parseInt(c[1]) - 1) * 20;
			Screens.waitUntil(() -> row(lv, first).contains("瀏覽"));
			assertEquals("第 " + c[1] + " 頁\n" + topics.get(first).get("row"), row(lv, first));
			assertEquals(c[1] + pages, text(list, R.id.buttonPageNo));
		}
		// Tapping the page-number button shows the page picker; tapping the picker's layout closes
		// it again.
		click(list, "1" + pages);
		assertEquals(View.VISIBLE, list.findViewById(R.id.layoutPageNo).getVisibility());
		list.findViewById(R.id.layoutPageNo).performClick();
		assertEquals(View.GONE, list.findViewById(R.id.layoutPageNo).getVisibility());
		ListAdapter before = list.getListAdapter();
		// A refresh reloads the list into a new adapter starting at its first row.
		list.onRefresh();
		Screens.waitUntil(() -> list.getListAdapter() != before && row(lv, 0).contains("瀏覽"));
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		ForumContent content = Screens.follow(list, ForumContent.class);
		assertEquals(topics.get(0).get("title"), text(content, R.id.textTopBarTitle));
		Screens.waitUntil(() -> loaded(content.webview).contains("forumpage_content.php?"));
		// The topic opens at content page 1.
		assertTrue(loaded(content.webview).contains("&id=" + topics.get(0).get("pid") + "&p=1&"));
	}

	@Test
	public void registerStoresANewMember() throws Exception {
		ForumList list = openList();
		// nanoTime makes the login name new on each run.
		String name = "reg" + System.nanoTime();
		// Each case is a name, a repeated password and the expected start of the dialog: a new
		// member, the same name again, and a repeat password that differs.
		String[][] cases = {{name, "secret123", "歡迎加入地產論壇|"}, {name, "secret123", "註冊失敗|登入名稱已被使用"},
				{"x" + name, "secret124", "|確認密碼不正確, 請重新輸入"}};
		for (String[] c : cases) {
			click(list, "登記會員");
			ForumReg reg = Screens.follow(list, ForumReg.class);
			type(reg, R.id.editTextUsrid, c[0]);
			type(reg, R.id.editTextNickname, "新朋友");
			type(reg, R.id.editTextEmail, c[0] + "@mail.example");
			type(reg, R.id.editTextPassword, "secret123");
			type(reg, R.id.editTextRepeatPassword, c[1]);
			click(reg, "送出");
			Screens.waitUntil(() -> !said().isEmpty());
			assertTrue(said().startsWith(c[2]));
			dismiss();
			// Only the first case closes the form with RESULT_OK; the others keep it open.
			assertEquals(c == cases[0], reg.isFinishing());
			assertEquals(c == cases[0] ? Activity.RESULT_OK : Activity.RESULT_CANCELED, shadowOf(reg).getResultCode());
		}
	}

	@Test
	public void resetPasswordNeedsTheMembersEmail() throws Exception {
		ForumList list = openList();
		for (String email : new String[] {"maylee@mail.example", "kenho@mail.example"}) {
			click(list, "登入");
			ForumLogin login = Screens.follow(list, ForumLogin.class);
			click(login, "忘記密碼");
			ForumResetPassword reset = Screens.follow(login, ForumResetPassword.class);
			type(reset, R.id.editTextUsrid, "kenho");
			type(reset, R.id.editTextEmail, email);
			click(reset, "送出");
			Screens.waitUntil(() -> !said().isEmpty());
			boolean known = email.startsWith("kenho");
			// Only an email that matches the member's record resets the password and closes the
			// screen.
			assertEquals(known ? "密碼已重新設定, 並傳送到賬戶內的電郵。|" : "登入名稱及電郵不正確|", said());
			dismiss();
			assertEquals(known, reset.isFinishing());
		}
	}

	@Test
	public void loginShowsTheMemberAndLogoutTheGuest() throws Exception {
		ForumList list = openList();
		login(list, "peterwong", "wrong123");
		// A wrong password gives a dialog and keeps the guest header.
		Screens.waitUntil(() -> !said().isEmpty());
		assertEquals("賬號及密碼不正確|", said());
		dismiss();
		assertFalse(member(list));
		login(list, "peterwong", "peter123");
		assertTrue(member(list));
		assertEquals("網名 : " + nickname("peterwong"), text(list, R.id.textNickname));
		// opened again, the list checks the stored login and keeps it
		ForumList again = openList();
		assertTrue(member(again));
		assertEquals("網名 : " + nickname("peterwong"), text(again, R.id.textNickname));
		click(again, "更多");
		assertEquals("[賬戶設定, 登出]", Arrays.toString(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
		more(again, "登出");
		Screens.waitUntil(() -> !member(again));
		// Logging out empties the stored forum_authcode.
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(again).getString("forum_authcode", ""));
	}

	@Test
	public void contentPagesOfATopic() throws Exception {
		// Content pages hold 10 replies; with r replies the count is (r - 1) / 10 + 1, so 25
		// replies give 3 pages.
		int pages = (Integer.parseInt(topics().get(position("724")).get("replies")) - 1) / 10 + 1;
		ForumContent content = open(openList(), position("724"));
		assertTrue(loaded(content.webview).contains("&id=724&p=1&"));
		assertEquals("1 / " + pages, text(content, R.id.buttonPageNo));
		// Each step is a button and the page it should load; 上頁 from the last page goes to pages -
		// 1.
		for (String[] c : new String[][] {{"下頁", "2"}, {"尾頁", "" + pages}, {"上頁", "" + (pages - 1)}, {"首頁", "1"}}) {
			click(content, c[0]);
			assertTrue(loaded(content.webview).contains("&id=724&p=" + c[1] + "&"));
			assertEquals(c[1] + " / " + pages, text(content, R.id.buttonPageNo));
		}
		click(content, "1 / " + pages);
		GridView grid = (GridView) content.findViewById(R.id.gridPageNo);
		// The picker shows one cell per page.
		Screens.waitUntil(() -> grid.getChildCount() == pages);
		grid.performItemClick(grid.getChildAt(pages - 1), pages - 1, 0);
		assertTrue(loaded(content.webview).contains("&id=724&p=" + pages + "&"));
		assertEquals(View.GONE, content.findViewById(R.id.layoutPageNo).getVisibility());
		// done hides the loading panel so reload can see it reappear.
		done(content);
		content.onRefresh();
		// A refresh reloads the page being shown, here the last.
		assertTrue(reload(content).contains("&id=724&p=" + pages + "&"));
	}

	/** Reply, edit and delete on kenho's topic 724; then, the login ended on the server, deletes are refused. */
	@Test
	public void replyEditDeleteAndRefusedDeletes() throws Exception {
		// After the reply the topic has r + 1 replies, so its last page is (r + 1 - 1) / 10 + 1 =
		// r / 10 + 1; with 20 replies the new one lands on page 3.
		int pages = Integer.parseInt(topics().get(position("724")).get("replies")) / 10 + 1;
		ForumList list = openList();
		login(list, "kenho", "ken12345");
		ForumContent content = open(list, position("724"));
		done(content);
		// The first page is kept so its delete links can be tried after the logout; the reply text
		// carries nanoTime so it is unique.
		String first = page(content), text = "回應" + System.nanoTime();
		tap(content, link(first, "op=msgadd"));
		submit(content, "replyForm", text);
		String url = reload(content);
		assertTrue(url.contains("&id=724&p=" + pages + "&"));
		// Finds the anchor number the page gives the new reply: the name attribute just before the
		// member's bold nickname and the reply's text.
		Matcher sno = Pattern.compile("name=\"(\\d+)\"></a><b>" + nickname("kenho") + "</b>[^<]*<p>" + text + "<").matcher(fetch(url));
		assertTrue(sno.find());
		// After a reply the screen scrolls to it by loading a javascript: URL.
		assertEquals("javascript:scrollAnchor('" + sno.group(1) + "');", loaded(content.webview));

		tap(content, link(fetch(url), "op=msgedit&sno=" + sno.group(1) + "&"));
		ForumEditMessage edit = Screens.follow(content, ForumEditMessage.class);
		tap(edit, link(page(edit), "nickname="));
		submit(edit, "replyForm", text + "改");
		back(content, edit);
		// The edit screen's result makes the topic reload at the same URL.
		assertEquals(url, reload(content));
		assertTrue(fetch(url).contains("<p>" + text + "改</p>"));

		tap(content, link(fetch(url), "op=msgdelete&sno=" + sno.group(1) + "&"));
		confirm("確定要刪除?");
		assertEquals(url, reload(content));
		assertFalse(fetch(url).contains(text));

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(content);
		// Logs the member out on the server with the stored password and authcode, so the app's
		// stored login stays in place but is no longer accepted.
		post("forumlogout.php", "usrid", "kenho", "password", prefs.getString("forum_password", ""), "authcode", prefs.getString("forum_authcode", ""));
		// Each delete link of the saved first page, for a reply and for the topic, is refused with
		// its own dialog.
		for (String[] c : new String[][] {{"op=msgdelete", "回應無法刪除|"}, {"op=articledelete", "無法刪除|"}}) {
			tap(content, link(first, c[0]));
			confirm("確定要刪除?");
			Screens.waitUntil(() -> !said().isEmpty());
			assertEquals(c[1], said());
			dismiss();
			assertFalse(content.isFinishing());
			// A refused delete leaves the topic open with its loading panel hidden.
			assertEquals(View.GONE, content.findViewById(R.id.layoutLoading).getVisibility());
		}
	}

	/** kenho adds a topic from the 更多 menu; the list shows it first. */
	static void newTopic(ForumList list, String title) throws Exception {
		more(list, "建立新題目");
		ForumNewArticle add = Screens.follow(list, ForumNewArticle.class);
		// The new-topic page carries a sid that the app-link tap must send back.
		Matcher sid = Pattern.compile("&sid=(\\w+)").matcher(page(add));
		assertTrue(sid.find());
		// The app link sends the title and sid; submit then sends the body through articleForm.
		tap(add, "sendtoapp://forum?title=" + URLEncoder.encode(title, "UTF-8") + "&sid=" + sid.group(1));
		submit(add, "articleForm", "大家點睇？");
		back(list, add);
		// A new topic is the most recently active, so it heads page 1 with its title and the
		// author's nickname.
		String row = "第 1 頁\n" + title + "\n" + nickname("kenho") + "\n";
		Screens.waitUntil(() -> row(list.getListView(), 0).startsWith(row));
	}

	/** A topic gets a guest's reply; a new topic in the same minute comes first, and is edited and deleted; then the first. */
	@Test
	public void newTopicEditAndDelete() throws Exception {
		List<Map<String, String>> topics = topics();
		ForumList list = openList();
		login(list, "kenho", "ken12345");
		// The remainder keeps the title short while still varying between runs.
		String title = "新題目" + System.nanoTime() % 100000;
		newTopic(list, title + "前");
		ListAdapter before = list.getListAdapter();
		more(list, "登出");
		// Logging out shows the guest header and reloads the list.
		Screens.waitUntil(() -> !member(list) && list.getListAdapter() != before);
		ForumContent guest = open(list, 0);
		done(guest);
		String add = link(page(guest), "op=msgadd");
		tap(guest, add);
		submit(guest, "replyForm", "訪客回應");
		String reply = fetch(reload(guest));
		// A guest's reply shows under the nickname that the add link carries.
		assertTrue(reply.contains("<b>" + Uri.parse(add).getQueryParameter("nickname") + "</b>"));
		// The guest's page offers no edit or delete links.
		assertFalse(reply.contains("編輯") || reply.contains("刪除"));
		login(list, "kenho", "ken12345");
		newTopic(list, title);
		// This list is loaded while both new topics exist, so it is longer than the list after the
		// deletes.
		ForumList stale = openList();

		ForumContent content = open(list, 0);
		done(content);
		assertTrue(page(content).contains("<p>大家點睇？</p>"));
		tap(content, link(page(content), "op=articleedit"));
		ForumEditArticle edit = Screens.follow(content, ForumEditArticle.class);
		assertTrue(page(edit).contains("value=\"" + title + "\""));
		tap(edit, "sendtoapp://forum?title=" + URLEncoder.encode(title + "改", "UTF-8"));
		// An empty body is refused with a dialog, and the edit screen stays open for a second try.
		submit(edit, "articleForm", "");
		Screens.waitUntil(() -> said().equals("|請輸入內容"));
		dismiss();
		submit(edit, "articleForm", "改過的內容");
		back(content, edit);
		String html = fetch(reload(content));
		assertTrue(html.contains("<h3>" + title + "改</h3>") && html.contains("<p>改過的內容</p>"));

		tap(content, link(html, "op=articledelete"));
		confirm("確定要刪除?");
		// Deleting the topic closes its screen and the list reloads, so the earlier new topic
		// heads it again.
		back(list, content);
		Screens.waitUntil(() -> row(list.getListView(), 0).startsWith("第 1 頁\n" + title + "前\n"));
		ForumContent first = open(list, 0);
		done(first);
		tap(first, link(page(first), "op=articledelete"));
		confirm("確定要刪除?");
		back(list, first);
		// With both new topics deleted, the list's first row is the data's first topic again.
		Screens.waitUntil(() -> row(list.getListView(), 0).equals("第 1 頁\n" + topics.get(0).get("row")));
		// tapped in a list loaded before the delete, the topic shows 沒有記錄 alone
		ForumContent gone = Screens.start(ForumContent.class, content.getIntent());
		Screens.waitUntil(() -> gone.findViewById(R.id.layoutNoRecord).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, gone.findViewById(R.id.layoutLoading).getVisibility());
		// a list loaded before the deletes gets its last page short, and asks for it once
		int asked = network(new CountDownLatch(0), () -> {
			stale.getListView().setSelection(stale.getListView().getCount() - 1);
			long end = System.currentTimeMillis() + 2000;
			// Two seconds gives any repeated request time to be counted.
			Screens.waitUntil(() -> System.currentTimeMillis() > end);
		});
		assertEquals(1, asked);
	}

	static String settings(Activity a) {
		// The spinner part is the selected item's toString.
		return text(a, R.id.editTextUsrid) + "|" + text(a, R.id.editTextNickname) + "|" + text(a, R.id.editTextEmail) + "|"
				+ ((Spinner) a.findViewById(R.id.spinnerSex)).getSelectedItem() + "|" + text(a, R.id.editTextNature);
	}

	@Test
	public void memberSettingsSaveAndTheNewPasswordLogsIn() throws Exception {
		String name = "set" + System.nanoTime();
		// The member is registered straight through the server, not through the form.
		post("forumregmember.php", "usrid", name, "nickname", "設定者", "email", name + "@mail.example", "nature", "上車客", "sex", "男",
				"password", "first123", "password2", "first123");
		ForumList list = openList();
		login(list, name, "first123");
		more(list, "賬戶設定");
		ForumMemberSetting settings = Screens.follow(list, ForumMemberSetting.class);
		// The form has loaded once the login-name field is filled.
		Screens.waitUntil(() -> !text(settings, R.id.editTextUsrid).isEmpty());
		assertEquals(name + "|設定者|" + name + "@mail.example|男|上車客", settings(settings));
		((Spinner) settings.findViewById(R.id.spinnerSex)).setSelection(1);
		type(settings, R.id.editTextNature, "投資者");
		type(settings, R.id.editTextPassword, "second123");
		type(settings, R.id.editTextRepeatPassword, "second123");
		click(settings, "儲存");
		Screens.waitUntil(() -> said().equals("完成!|"));
		dismiss();
		back(list, settings);
		more(list, "登出");
		Screens.waitUntil(() -> !member(list));
		login(list, name, "first123");
		Screens.waitUntil(() -> !said().isEmpty());
		// After the password change the old password is refused.
		assertEquals("賬號及密碼不正確|", said());
		dismiss();
		login(list, name, "second123");
		assertEquals("網名 : 設定者", text(list, R.id.textNickname));
		more(list, "賬戶設定");
		ForumMemberSetting again = Screens.follow(list, ForumMemberSetting.class);
		Screens.waitUntil(() -> !text(again, R.id.editTextUsrid).isEmpty());
		// The saved sex and nature come back when the settings load again.
		assertEquals(name + "|設定者|" + name + "@mail.example|女|投資者", settings(again));
	}

	/** Offline, a stored login stays and the list asks for a page once, not again and again. */
	@Test
	public void offlineKeepsTheLoginAndAsksForAPageOnce() throws Exception {
		ForumList list = openList();
		login(list, "peterwong", "peter123");
		// Refused connections while the list reopens raise a dialog, yet the stored login keeps
		// the member header.
		network(null, () -> {
			ForumList again = Screens.start(ForumList.class, new Intent(RuntimeEnvironment.getApplication(), ForumList.class));
			Screens.waitUntil(() -> !said().isEmpty());
			assertTrue(member(again));
			dismiss();
		});
		int tries = network(null, () -> {
			click(list, "下頁");
			long end = System.currentTimeMillis() + 2000;
			// Two seconds gives any repeated request time to be counted.
			Screens.waitUntil(() -> System.currentTimeMillis() > end);
		});
		assertEquals(1, tries);
		// The stored nickname survives the failed requests.
		assertEquals(nickname("peterwong"), PreferenceManager.getDefaultSharedPreferences(list).getString("forum_nickname", ""));
	}

	/** Turned while the settings load, or while they are saved, the screen closes the old dialog and loads again. */
	@Test
	public void memberSettingsTurnedWhileLoadingOrSaving() throws Exception {
		ForumList list = openList();
		login(list, "peterwong", "peter123");
		more(list, "賬戶設定");
		// buildActivity takes the intent the 更多 item started, so the test drives create and
		// recreate itself.
		ActivityController<ForumMemberSetting> settings = Robolectric.buildActivity(ForumMemberSetting.class, shadowOf(list).getNextStartedActivity());
		for (boolean save : new boolean[] {false, true}) {
			CountDownLatch slow = new CountDownLatch(1);
			network(slow, () -> {
				// With the latch closed every connection waits, so the load (first pass) or the
				// save (second pass) stays in progress with its dialog showing.
				if (save) click(settings.get(), "儲存");
				else settings.setup();
				Dialog waiting = ShadowDialog.getLatestDialog();
				// recreate destroys the screen and builds a new one while the request still waits.
				settings.recreate();
				assertFalse(waiting.isShowing());
				// Opening the latch lets the new screen's load finish, after which its dialog must
				// close.
				slow.countDown();
				Dialog loading = ShadowDialog.getLatestDialog();
				Screens.waitUntil(() -> !loading.isShowing());
			});
			// After either pass, the new screen shows the member's login name.
			assertEquals("peterwong", text(settings.get(), R.id.editTextUsrid));
		}
	}
}
