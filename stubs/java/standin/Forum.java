/*
 * Part of the stand-in web server (see StandInServer): one forum behind all the forum scripts, whatever host
 * the app names. Members, logins, topics and replies live in memory, seeded from stubs/data/forum_*.tsv.
 * The pages that the app's WebViews load carry the sendtoapp:// links and the hdnmessage field.
 */
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Forum {

	static final List<Map<String, String>> members = new ArrayList<Map<String, String>>();
	static final List<Map<String, String>> topics = new ArrayList<Map<String, String>>();
	static final List<Map<String, String>> replies = new ArrayList<Map<String, String>>();
	/** authcode → usrid of each login. */
	static final Map<String, String> logins = new LinkedHashMap<String, String>();
	/** sid → the topic pid of the page that handed it out. */
	static final Map<String, String> sids = new LinkedHashMap<String, String>();
	static int lastPid, lastSno;

	static void register(Map<String, StandInServer.Script> scripts) throws Exception {
		members.addAll(Data.load("forum_members.tsv"));
		topics.addAll(Data.load("forum_topics.tsv"));
		replies.addAll(Data.load("forum_replies.tsv"));
		for (Map<String, String> t : topics) lastPid = Math.max(lastPid, Integer.parseInt(t.get("pid")));
		for (Map<String, String> m : replies) lastSno = Math.max(lastSno, Integer.parseInt(m.get("sno")));
		scripts.put("forumlistcount.php", r -> sync(() -> json("{\"count\":" + topics.size() + "}")));
		scripts.put("forumlist.php", r -> sync(() -> list(r)));
		scripts.put("forumcontentcount.php", r -> sync(() -> json("{\"count\":" + (topic(r.param("id")) == null ? 0 : 1 + repliesOf(r.param("id")).size()) + "}")));
		scripts.put("forumpage_content.php", r -> sync(() -> page(r)));
		scripts.put("forumarticle.php", r -> sync(() -> articleForm(r)));
		scripts.put("forummessage.php", r -> sync(() -> messageForm(r)));
		scripts.put("forumlogin.php", r -> sync(() -> login(fields(r))));
		scripts.put("forumupdatelogin.php", r -> sync(() -> updateLogin(fields(r))));
		scripts.put("forumlogout.php", r -> sync(() -> logout(fields(r))));
		scripts.put("forumregmember.php", r -> sync(() -> registerMember(fields(r))));
		scripts.put("forumresetpassword.php", r -> sync(() -> resetPassword(fields(r))));
		scripts.put("forummessageupdate.php", r -> sync(() -> messageUpdate(fields(r))));
		scripts.put("forumarticleupdate.php", r -> sync(() -> articleUpdate(fields(r))));
		scripts.put("forummember.php", r -> sync(() -> member(fields(r))));
	}

	interface Work {
		StandInServer.Response run() throws Exception;
	}

	static synchronized StandInServer.Response sync(Work work) throws Exception {
		return work.run();
	}

	/** The request's fields: the query, and the body as a form or as a flat JSON object. */
	static Map<String, String> fields(StandInServer.Request r) {
		Map<String, String> fields = new LinkedHashMap<String, String>(r.query);
		String body = r.bodyText().trim();
		if (body.startsWith("{")) {
			readJson(body, fields);
		} else {
			StandInServer.Request.parseForm(body, fields);
		}
		return fields;
	}

	/** Reads a flat JSON object of strings and numbers. */
	static void readJson(String text, Map<String, String> into) {
		int i = 1;
		while (i < text.length()) {
			char c = text.charAt(i);
			if (c != '"') {
				i++;
				continue;
			}
			StringBuilder key = new StringBuilder();
			i = readString(text, i, key);
			i = text.indexOf(':', i) + 1;
			while (Character.isWhitespace(text.charAt(i))) i++;
			StringBuilder value = new StringBuilder();
			if (text.charAt(i) == '"') {
				i = readString(text, i, value);
			} else {
				while (i < text.length() && ",}".indexOf(text.charAt(i)) < 0) value.append(text.charAt(i++));
			}
			into.put(key.toString(), value.toString().trim());
		}
	}

	static int readString(String text, int at, StringBuilder into) {
		int i = at + 1;
		while (text.charAt(i) != '"') {
			char c = text.charAt(i++);
			if (c == '\\') {
				char e = text.charAt(i++);
				if (e == 'u') {
					into.append((char) Integer.parseInt(text.substring(i, i + 4), 16));
					i += 4;
				} else {
					into.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e);
				}
			} else {
				into.append(c);
			}
		}
		return i + 1;
	}

	static StandInServer.Response json(String results) {
		return StandInServer.Response.json("{\"results\":" + results + "}");
	}

	static String object(String... pairs) {
		StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i < pairs.length; i += 2) {
			if (i > 0) sb.append(',');
			sb.append(Data.jsonString(pairs[i])).append(':').append(pairs[i + 1].matches("-?\\d+") && pairs[i].matches("pageno|count") ? pairs[i + 1] : Data.jsonString(pairs[i + 1]));
		}
		return sb.append('}').toString();
	}

	static Map<String, String> member(String usrid) {
		for (Map<String, String> m : members) if (m.get("usrid").equals(usrid)) return m;
		return null;
	}

	static String nickname(String usrid) {
		Map<String, String> m = member(usrid);
		return m == null ? usrid : m.get("nickname");
	}

	/** Who wrote a post: the member, or the nickname that a guest sent. */
	static String poster(Map<String, String> post) {
		return post.get("usrid").isEmpty() ? post.get("nickname") : nickname(post.get("usrid"));
	}

	/** The password the app keeps: a token of the member's password, never the password itself. */
	static String token(Map<String, String> m) throws Exception {
		return Data.md5("forum:" + m.get("usrid") + ":" + m.get("password"));
	}

	/** The member whose credentials (usrid, password token, authcode of a live login) the fields carry, or null. */
	static Map<String, String> authorised(Map<String, String> f) throws Exception {
		Map<String, String> m = member(f.get("usrid"));
		if (m == null || !token(m).equals(f.get("password")) || !m.get("usrid").equals(logins.get(f.get("authcode")))) return null;
		return m;
	}

	static String credentials(Map<String, String> m, String authcode) throws Exception {
		return "\"usrid\":" + Data.jsonString(m.get("usrid")) + ",\"password\":" + Data.jsonString(token(m)) + ",\"nickname\":"
				+ Data.jsonString(m.get("nickname")) + ",\"level\":" + Data.jsonString(m.get("level")) + ",\"membertitle\":"
				+ Data.jsonString(m.get("membertitle")) + ",\"authcode\":" + Data.jsonString(authcode)
				+ ",\"iscreatemember\":\"0\",\"allownewtopic\":" + Data.jsonString(m.get("allownewtopic"));
	}

	static StandInServer.Response login(Map<String, String> f) throws Exception {
		Map<String, String> m = member(f.get("usrid"));
		if (m == null || !m.get("password").equals(f.get("password"))) return json("{\"success\":\"0\"}");
		String authcode = UUID.randomUUID().toString().replace("-", "");
		logins.put(authcode, m.get("usrid"));
		return json("{\"success\":\"1\"," + credentials(m, authcode) + "}");
	}

	static StandInServer.Response updateLogin(Map<String, String> f) throws Exception {
		Map<String, String> m = authorised(f);
		if (m == null) return json("{\"success\":\"0\"}");
		return json("{\"success\":\"1\"," + credentials(m, f.get("authcode")) + "}");
	}

	static StandInServer.Response logout(Map<String, String> f) throws Exception {
		if (authorised(f) != null) logins.remove(f.get("authcode"));
		return json(object("usrid", "", "password", "", "nickname", "", "level", "", "membertitle", "", "authcode", "",
				"iscreatemember", "", "allownewtopic", "0"));
	}

	static StandInServer.Response registerMember(Map<String, String> f) throws Exception {
		String usrid = f.getOrDefault("usrid", "").trim();
		if (usrid.isEmpty() || f.getOrDefault("password", "").isEmpty()) return json(object("success", "0", "message", "請輸入登入名稱及密碼"));
		if (member(usrid) != null) return json(object("success", "0", "message", "登入名稱已被使用"));
		if (!f.get("password").equals(f.get("password2"))) return json(object("success", "0", "message", "兩次輸入的密碼不相同"));
		Map<String, String> m = new LinkedHashMap<String, String>();
		m.put("usrid", usrid);
		m.put("password", f.get("password"));
		m.put("nickname", f.getOrDefault("nickname", usrid));
		m.put("email", f.getOrDefault("email", ""));
		m.put("sex", f.getOrDefault("sex", ""));
		m.put("nature", f.getOrDefault("nature", ""));
		m.put("level", "1");
		m.put("membertitle", "新會員");
		m.put("allownewtopic", "0");
		members.add(m);
		return json(object("success", "1", "message", "註冊成功"));
	}

	static StandInServer.Response resetPassword(Map<String, String> f) throws Exception {
		Map<String, String> m = member(f.get("usrid"));
		boolean known = m != null && m.get("email").equalsIgnoreCase(f.getOrDefault("email", "").trim());
		return json(object("success", known ? "1" : "0"));
	}

	static Map<String, String> topic(String pid) {
		for (Map<String, String> t : topics) if (t.get("pid").equals(pid)) return t;
		return null;
	}

	static List<Map<String, String>> repliesOf(String pid) {
		List<Map<String, String>> found = new ArrayList<Map<String, String>>();
		for (Map<String, String> m : replies) if (m.get("pid").equals(pid)) found.add(m);
		return found;
	}

	static Map<String, String> reply(String sno) {
		for (Map<String, String> m : replies) if (m.get("sno").equals(sno)) return m;
		return null;
	}

	/** When a topic was last active: its newest reply, or its own date. */
	static String active(Map<String, String> t) {
		List<Map<String, String>> found = repliesOf(t.get("pid"));
		return found.isEmpty() ? t.get("writedate") : found.get(found.size() - 1).get("writedate");
	}

	/** Topics, the most recently active first; of those active in the same minute, the newer topic first. */
	static StandInServer.Response list(StandInServer.Request r) throws Exception {
		List<Map<String, String>> sorted = new ArrayList<Map<String, String>>(topics);
		sorted.sort((a, b) -> active(b).compareTo(active(a)) != 0 ? active(b).compareTo(active(a))
				: Integer.compare(Integer.parseInt(b.get("pid")), Integer.parseInt(a.get("pid"))));
		StringBuilder json = new StringBuilder("[");
		for (Map<String, String> t : Data.page(sorted, r, 20)) {
			List<Map<String, String>> found = repliesOf(t.get("pid"));
			Map<String, String> last = found.isEmpty() ? null : found.get(found.size() - 1);
			if (json.length() > 1) json.append(',');
			json.append("{\"pid\":" + Data.jsonString(t.get("pid")) + ",\"title\":" + Data.jsonString(t.get("title")) + ",\"name\":"
					+ Data.jsonString(nickname(t.get("usrid"))) + ",\"view\":" + t.get("view") + ",\"writedate\":"
					+ Data.jsonString(t.get("writedate")) + ",\"msgcount\":" + found.size() + ",\"msgdate\":"
					+ Data.jsonString(last == null ? "" : last.get("writedate")) + ",\"msgnickname\":"
					+ Data.jsonString(last == null ? "" : poster(last)) + "}");
		}
		return json(json.append("]").toString());
	}

	static String sid(String pid) {
		String sid = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
		sids.put(sid, pid);
		return sid;
	}

	static StandInServer.Response html(String body) {
		return StandInServer.Response.text("text/html", "<html><head><meta name=\"viewport\" content=\"width=device-width\">"
				+ "<script>function scrollAnchor(name){var e=document.getElementsByName(name)[0];if(e)e.scrollIntoView();}</script>"
				+ "</head><body>" + body + "</body></html>");
	}

	/**
	 * Page p of a topic: the topic and its first 10 replies on page 1, 10 replies a page after that. The viewer's own
	 * posts carry edit and delete links; the reply form hands its text over through #hdnmessage.
	 */
	static StandInServer.Response page(StandInServer.Request r) throws Exception {
		Map<String, String> t = topic(r.param("id"));
		if (t == null) return html("<p>沒有此題目</p>");
		Map<String, String> viewer = authorised(fields(r));
		String me = viewer == null ? "" : viewer.get("usrid");
		String sid = sid(t.get("pid"));
		int p = Math.max(1, Data.intParam(r, "p", 1));
		StringBuilder html = new StringBuilder("<h3>" + Data.esc(t.get("title")) + "</h3>");
		if (p == 1) {
			t.put("view", String.valueOf(Integer.parseInt(t.get("view")) + 1));
			html.append("<div><b>" + Data.esc(nickname(t.get("usrid"))) + "</b> " + t.get("writedate") + "<p>" + Data.esc(t.get("message")) + "</p>");
			if (t.get("usrid").equals(me)) {
				html.append("<a href=\"sendtoapp://forum?op=articleedit&id=" + t.get("pid") + "&sid=" + sid + "\">編輯</a> "
						+ "<a href=\"sendtoapp://forum?op=articledelete&id=" + t.get("pid") + "&sid=" + sid + "\">刪除</a>");
			}
			html.append("</div>");
		}
		List<Map<String, String>> found = repliesOf(t.get("pid"));
		int from = p == 1 ? 0 : 10 + (p - 2) * 10;
		for (Map<String, String> m : found.subList(Math.min(from, found.size()), Math.min(found.size(), from + 10))) {
			html.append("<div><a name=\"" + m.get("sno") + "\"></a><b>" + Data.esc(poster(m)) + "</b> " + m.get("writedate")
					+ "<p>" + Data.esc(m.get("message")) + "</p>");
			if (viewer != null && m.get("usrid").equals(me)) {
				html.append("<a href=\"sendtoapp://forum?op=msgedit&sno=" + m.get("sno") + "&sid=" + sid + "\">編輯</a> "
						+ "<a href=\"sendtoapp://forum?op=msgdelete&sno=" + m.get("sno") + "&sid=" + sid + "\">刪除</a>");
			}
			html.append("</div>");
		}
		String nickname = viewer == null ? "訪客" : viewer.get("nickname");
		html.append("<a name=\"reply\"></a><textarea id=\"hdnmessage\"></textarea>"
				+ "<a href=\"sendtoapp://forum?op=msgadd&nickname=" + java.net.URLEncoder.encode(nickname, "UTF-8") + "&sid=" + sid + "\">回應</a>");
		return html(html.toString());
	}

	/** The new-topic and edit-topic form: the title goes in the sendtoapp link, the text in #hdnmessage. */
	static StandInServer.Response articleForm(StandInServer.Request r) throws Exception {
		Map<String, String> t = "articleedit".equals(r.param("op")) ? topic(r.param("id")) : null;
		String sid = sid(t == null ? "" : t.get("pid"));
		return html("<input id=\"title\" value=\"" + Data.esc(t == null ? "" : t.get("title")) + "\"><textarea id=\"hdnmessage\">"
				+ Data.esc(t == null ? "" : t.get("message")) + "</textarea><a href=\"#\" onclick=\"location.href='sendtoapp://forum?title='"
				+ "+encodeURIComponent(document.getElementById('title').value)+'&sid=" + sid + "';return false;\">送出</a>");
	}

	/** The edit-reply form. */
	static StandInServer.Response messageForm(StandInServer.Request r) throws Exception {
		Map<String, String> m = reply(r.param("sno"));
		Map<String, String> viewer = authorised(fields(r));
		String nickname = viewer == null ? "訪客" : viewer.get("nickname");
		return html("<textarea id=\"hdnmessage\">" + Data.esc(m == null ? "" : m.get("message")) + "</textarea>"
				+ "<a href=\"sendtoapp://forum?nickname=" + java.net.URLEncoder.encode(nickname, "UTF-8") + "\">送出</a>");
	}

	static String now() {
		return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date());
	}

	static StandInServer.Response messageUpdate(Map<String, String> f) throws Exception {
		String op = f.getOrDefault("op", "");
		if (op.equals("msgadd")) {
			Map<String, String> t = topic(f.get("id"));
			String message = f.getOrDefault("message", "").trim();
			if (t == null || !t.get("pid").equals(sids.get(f.get("sid")))) return json(object("success", "0", "message", "無法送出回應"));
			if (message.isEmpty()) return json(object("success", "0", "message", "請輸入回應內容"));
			Map<String, String> m = authorised(f);
			Map<String, String> reply = new LinkedHashMap<String, String>();
			reply.put("sno", String.valueOf(++lastSno));
			reply.put("pid", t.get("pid"));
			reply.put("usrid", m == null ? "" : m.get("usrid"));
			reply.put("nickname", f.getOrDefault("nickname", ""));
			reply.put("writedate", now());
			reply.put("message", message);
			replies.add(reply);
			int count = 1 + repliesOf(t.get("pid")).size();
			int pageno = count <= 11 ? 1 : (count - 11 + 9) / 10 + 1;
			return json(object("success", "1", "pageno", String.valueOf(pageno), "sno", reply.get("sno")));
		}
		Map<String, String> m = authorised(f);
		if (m == null) return StandInServer.Response.refused("not logged in");
		Map<String, String> reply = reply(f.get("sno"));
		if (reply == null || !reply.get("usrid").equals(m.get("usrid")) || !sids.containsKey(f.get("sid"))) {
			return json(object("success", "0", "message", op.equals("delete") ? "回應無法刪除" : "無法送出回應"));
		}
		if (op.equals("msgedit")) {
			reply.put("message", f.getOrDefault("message", "").trim());
		} else if (op.equals("delete")) {
			replies.remove(reply);
		} else {
			return json(object("success", "0", "message", "無法送出回應"));
		}
		return json(object("success", "1", "message", ""));
	}

	static StandInServer.Response articleUpdate(Map<String, String> f) throws Exception {
		String op = f.getOrDefault("op", "");
		Map<String, String> m = authorised(f);
		if (m == null) return StandInServer.Response.refused("not logged in");
		if (!sids.containsKey(f.get("sid"))) return json(object("success", "0", "message", "請重新載入"));
		if (op.equals("articleadd")) {
			if (!"1".equals(m.get("allownewtopic"))) return json(object("success", "0", "message", "你不能建立新題目"));
			if (f.getOrDefault("title", "").trim().isEmpty()) return json(object("success", "0", "message", "請輸入標題"));
			Map<String, String> t = new LinkedHashMap<String, String>();
			t.put("pid", String.valueOf(++lastPid));
			t.put("title", f.get("title").trim());
			t.put("usrid", m.get("usrid"));
			t.put("writedate", now());
			t.put("view", "0");
			t.put("message", f.getOrDefault("message", "").trim());
			topics.add(t);
			return json(object("success", "1", "message", ""));
		}
		Map<String, String> t = topic(f.get("id"));
		if (t == null || !t.get("usrid").equals(m.get("usrid"))) return json(object("success", "0", "message", "無法修改此題目"));
		if (op.equals("articleedit")) {
			t.put("title", f.getOrDefault("title", t.get("title")).trim());
			t.put("message", f.getOrDefault("message", "").trim());
		} else if (op.equals("articledelete")) {
			topics.remove(t);
			replies.removeAll(repliesOf(t.get("pid")));
		} else {
			return json(object("success", "0", "message", "無法送出"));
		}
		return json(object("success", "1", "message", ""));
	}

	static StandInServer.Response member(Map<String, String> f) throws Exception {
		Map<String, String> m = authorised(f);
		if (m == null) return json(object("success", "0"));
		if ("read".equals(f.get("op"))) {
			return json(object("success", "1", "usrid", m.get("usrid"), "nickname", m.get("nickname"), "membertitle", m.get("membertitle"),
					"email", m.get("email"), "sex", m.get("sex"), "nature", m.get("nature")));
		}
		String newpwd = f.getOrDefault("newpwd", "");
		if (!newpwd.equals(f.getOrDefault("newpwdconfirm", ""))) return json(object("success", "0"));
		m.put("sex", f.getOrDefault("sex", m.get("sex")));
		m.put("nature", f.getOrDefault("nature", m.get("nature")));
		if (!newpwd.isEmpty()) m.put("password", newpwd);
		return json("{\"success\":\"1\"," + credentials(m, f.get("authcode")) + "}");
	}
}
