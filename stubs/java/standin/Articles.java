/*
 * Part of the stand-in web server (see StandInServer): the articles, their readers' messages, the news
 * headlines and the statistics list (stubs/data/articles.tsv, messages.tsv, news.tsv, statistics.tsv), and the
 * pages the app shows each of them in.
 */
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Articles {

	static void register(Map<String, StandInServer.Script> scripts) {
		scripts.put("article_intro_v2.php", Articles::intro);
		scripts.put("article_search_phk.php", Articles::byAuthor);
		scripts.put("article_msg.php", Articles::messages);
		scripts.put("hotlistnews1_1.php", Articles::news);
		scripts.put("statistic_intro_v1.php", Articles::statistics);
		scripts.put("article_content.php", Articles::articlePage);
		scripts.put("article_content_phk.php", Articles::authorPage);
		scripts.put("news_content.php", Articles::newsPage);
		scripts.put("statistic_page.php", Articles::statisticPage);
	}

	static String link(String pid) {
		return "https://app.listings.example/app/article_content.php?pid=" + pid;
	}

	static String photo(String pid) {
		return "https://app.listings.example/app/images/article" + pid + ".jpg";
	}

	/** The messages, newest first. */
	static List<Map<String, String>> latestMessages() throws Exception {
		List<Map<String, String>> all = Data.load("messages.tsv");
		all.sort((a, b) -> b.get("msgdate").compareTo(a.get("msgdate")) != 0 ? b.get("msgdate").compareTo(a.get("msgdate"))
				: b.get("msgno").compareTo(a.get("msgno")));
		return all;
	}

	static Map<String, String> article(String pid) throws Exception {
		for (Map<String, String> a : Data.load("articles.tsv")) if (a.get("pid").equals(pid)) return a;
		return null;
	}

	/** Articles of a type (A blog, N news), newest first, each with its count of messages and up to three latest. */
	static StandInServer.Response intro(StandInServer.Request r) throws Exception {
		List<Map<String, String>> found = new ArrayList<Map<String, String>>();
		for (Map<String, String> a : Data.load("articles.tsv")) if (a.get("type").equals(r.param("type"))) found.add(a);
		found.sort((a, b) -> b.get("writedate").compareTo(a.get("writedate")));
		List<Map<String, String>> messages = latestMessages();
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<results>");
		for (Map<String, String> a : Data.page(found, r, 10)) {
			xml.append("<result>");
			Data.element(xml, "pid", a.get("pid"));
			Data.element(xml, "thumbnail", photo(a.get("pid")));
			Data.element(xml, "header", a.get("header"));
			Data.element(xml, "title", a.get("title"));
			Data.element(xml, "content", a.get("content"));
			Data.element(xml, "link", link(a.get("pid")));
			Data.element(xml, "author_code", a.get("author_code"));
			int count = 0;
			for (Map<String, String> m : messages) {
				if (!m.get("pid").equals(a.get("pid"))) continue;
				count++;
				if (count > 3) continue;
				Data.element(xml, "msgno" + count, m.get("msgno"));
				Data.element(xml, "msgdate" + count, m.get("msgdate"));
				Data.element(xml, "msgname" + count, m.get("msgname"));
				Data.element(xml, "msgcontent" + count, m.get("msgcontent"));
				Data.element(xml, "msglink" + count, link(a.get("pid")));
			}
			Data.element(xml, "msgcount", String.valueOf(count));
			xml.append("</result>");
		}
		return StandInServer.Response.xml(xml.append("</results>").toString());
	}

	/** One author's articles, newest first. */
	static StandInServer.Response byAuthor(StandInServer.Request r) throws Exception {
		List<Map<String, String>> found = new ArrayList<Map<String, String>>();
		for (Map<String, String> a : Data.load("articles.tsv")) if (a.get("author_code").equals(r.param("author_code"))) found.add(a);
		found.sort((a, b) -> b.get("writedate").compareTo(a.get("writedate")));
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<results>");
		for (Map<String, String> a : Data.page(found, r, 20)) {
			xml.append("<result>");
			Data.element(xml, "pid", a.get("pid"));
			Data.element(xml, "author_code", a.get("author_code"));
			Data.element(xml, "writedate", a.get("writedate"));
			Data.element(xml, "title", a.get("title"));
			Data.element(xml, "link", link(a.get("pid")));
			Data.element(xml, "photo", photo(a.get("pid")));
			Data.element(xml, "intro", a.get("content"));
			xml.append("</result>");
		}
		return StandInServer.Response.xml(xml.append("</results>").toString());
	}

	/** The latest messages on all articles. */
	static StandInServer.Response messages(StandInServer.Request r) throws Exception {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<results>");
		for (Map<String, String> m : Data.page(latestMessages(), r, 20)) {
			Map<String, String> a = article(m.get("pid"));
			xml.append("<result>");
			Data.element(xml, "msgno", m.get("msgno"));
			Data.element(xml, "author_code", a.get("author_code"));
			Data.element(xml, "msgdate", m.get("msgdate"));
			Data.element(xml, "msgname", m.get("msgname"));
			Data.element(xml, "msgcontent", m.get("msgcontent"));
			Data.element(xml, "header", a.get("header"));
			Data.element(xml, "title", a.get("title"));
			Data.element(xml, "link", link(a.get("pid")));
			xml.append("</result>");
		}
		return StandInServer.Response.xml(xml.append("</results>").toString());
	}

	/** The news headlines (at most 23), then the entry for all news. */
	static StandInServer.Response news(StandInServer.Request r) throws Exception {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss>");
		List<Map<String, String>> news = Data.load("news.tsv");
		for (Map<String, String> n : news.subList(0, Math.min(23, news.size()))) {
			xml.append("<item>");
			Data.element(xml, "header", n.get("header"));
			Data.element(xml, "caption", n.get("caption"));
			Data.element(xml, "link", "https://app.listings.example/app/news_content.php?nid=" + n.get("nid"));
			Data.element(xml, "author_code", n.get("author_code"));
			xml.append("</item>");
		}
		xml.append("<item><header>地產新聞</header><caption>更多新聞</caption><author_code>NEWSHOME</author_code></item>");
		return StandInServer.Response.xml(xml.append("</rss>").toString());
	}

	static StandInServer.Response statistics(StandInServer.Request r) throws Exception {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<results>");
		for (Map<String, String> s : Data.page(Data.load("statistics.tsv"), r, 10)) {
			xml.append("<result>");
			Data.element(xml, "pid", s.get("pid"));
			Data.element(xml, "thumbnail", "https://app.listings.example/main/images/statistic" + s.get("pid") + ".jpg");
			Data.element(xml, "header", s.get("header"));
			Data.element(xml, "title", s.get("title"));
			Data.element(xml, "content", s.get("content"));
			Data.element(xml, "link", "https://app.listings.example/main/statistic_page.php?pid=" + s.get("pid"));
			Data.element(xml, "morecaption", "詳細");
			xml.append("</result>");
		}
		return StandInServer.Response.xml(xml.append("</results>").toString());
	}

	/** An article's page: its title, author, date and text, then its messages, each at its anchor (the app opens ...#msgno). */
	static StandInServer.Response articlePage(StandInServer.Request r) throws Exception {
		Map<String, String> a = article(r.param("pid"));
		if (a == null) return Data.notFound("article " + r.param("pid"));
		StringBuilder body = new StringBuilder(Data.p(a.get("header") + " " + a.get("writedate")) + Data.p(a.get("content")));
		for (Map<String, String> m : Data.load("messages.tsv")) {
			if (!m.get("pid").equals(a.get("pid"))) continue;
			body.append("<a name=\"").append(Data.esc(m.get("msgno"))).append("\"></a>");
			body.append(Data.p(m.get("msgdate") + " " + m.get("msgname") + "：" + m.get("msgcontent")));
		}
		return Data.html(a.get("title"), body.toString());
	}

	/** An author's page (the app's 買樓避雷針 and 租屋指南針): the author's articles, each linking to its page. */
	static StandInServer.Response authorPage(StandInServer.Request r) throws Exception {
		String header = null;
		StringBuilder body = new StringBuilder();
		for (Map<String, String> a : Data.load("articles.tsv")) {
			if (!a.get("author_code").equals(r.param("author"))) continue;
			header = a.get("header");
			body.append("<h2><a href=\"").append(link(a.get("pid"))).append("\">").append(Data.esc(a.get("title"))).append("</a></h2>\n");
			body.append(Data.p(a.get("writedate"))).append(Data.p(a.get("content")));
		}
		return header == null ? Data.notFound("author " + r.param("author")) : Data.html(header, body.toString());
	}

	static StandInServer.Response newsPage(StandInServer.Request r) throws Exception {
		for (Map<String, String> n : Data.load("news.tsv")) if (n.get("nid").equals(r.param("nid"))) return Data.html(n.get("header"), Data.p(n.get("caption")));
		return Data.notFound("news " + r.param("nid"));
	}

	static StandInServer.Response statisticPage(StandInServer.Request r) throws Exception {
		for (Map<String, String> s : Data.load("statistics.tsv")) {
			if (s.get("pid").equals(r.param("pid"))) return Data.html(s.get("header"), Data.p(s.get("title")) + Data.p(s.get("content")));
		}
		return Data.notFound("statistic " + r.param("pid"));
	}
}
