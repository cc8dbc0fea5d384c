/*
 * Part of the stand-in web server (see StandInServer): the first-hand estates and their buildings
 * (stubs/data/estates.tsv, estatebuildings.tsv): the estate list, the buildings list, a building's
 * information, its floor plans and its detail page (linking the estate's other buildings).
 */
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FirstHand {

	static void register(Map<String, StandInServer.Script> scripts) {
		scripts.put("firsttran_list.php", FirstHand::estates);
		scripts.put("firsttran_bldglist.php", FirstHand::buildings);
		scripts.put("firsttran_info.php", FirstHand::info);
		scripts.put("firsttran_floorplan.php", FirstHand::floorplans);
		scripts.put("firsttran_detail.php", FirstHand::detail);
	}

	static String image(String name) {
		return "https://feeds.estates.example/images/" + name + ".jpg";
	}

	static StandInServer.Response estates(StandInServer.Request r) throws Exception {
		List<Map<String, String>> found = new ArrayList<Map<String, String>>();
		for (Map<String, String> e : Data.load("estates.tsv")) {
			String region = r.param("region");
			if (region == null || region.isEmpty() || region.equals(e.get("region"))) found.add(e);
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<results>");
		for (Map<String, String> e : Data.page(found, r, 20)) {
			xml.append("<result>");
			Data.element(xml, "estid", e.get("estid"));
			Data.element(xml, "thumbnail", image(e.get("estid")));
			Data.element(xml, "name", e.get("name"));
			Data.element(xml, "address", e.get("address"));
			xml.append("</result>");
		}
		return StandInServer.Response.xml(xml.append("</results>").toString());
	}

	static List<Map<String, String>> buildingsOf(String estid) throws Exception {
		List<Map<String, String>> found = new ArrayList<Map<String, String>>();
		for (Map<String, String> b : Data.load("estatebuildings.tsv")) if (b.get("estid").equals(estid)) found.add(b);
		return found;
	}

	static StandInServer.Response buildings(StandInServer.Request r) throws Exception {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<results>");
		for (Map<String, String> b : buildingsOf(r.param("estid"))) {
			xml.append("<result>");
			Data.element(xml, "bid", b.get("bid"));
			Data.element(xml, "name", b.get("bldgname"));
			xml.append("</result>");
		}
		return StandInServer.Response.xml(xml.append("</results>").toString());
	}

	static Map<String, String> building(StandInServer.Request r) throws Exception {
		for (Map<String, String> b : buildingsOf(r.param("estid"))) if (b.get("bid").equals(r.param("bid"))) return b;
		return null;
	}

	static Map<String, String> estate(String estid) throws Exception {
		for (Map<String, String> e : Data.load("estates.tsv")) if (e.get("estid").equals(estid)) return e;
		return null;
	}

	/** The building's information: labelled rows, each value a list; a row without values has no list (the app hides it). */
	static StandInServer.Response info(StandInServer.Request r) throws Exception {
		Map<String, String> b = building(r);
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss>");
		if (b != null) {
			Map<String, String> e = estate(b.get("estid"));
			xml.append("<item>");
			Data.element(xml, "estid", e.get("estid"));
			Data.element(xml, "name", e.get("name"));
			Data.element(xml, "thumbnail", image(b.get("bid")));
			Data.element(xml, "bldgname", e.get("name") + " " + b.get("bldgname"));
			String[][] rows = { { "地址", e.get("address") }, { "發展商", b.get("developer") }, { "層數", b.get("floors") },
					{ "單位數目", b.get("units") }, { "預計落成", b.get("completion") }, { "備註", "" } };
			for (int i = 0; i < rows.length; i++) {
				int n = i + 1;
				Data.element(xml, "itemlbl" + n, rows[i][0]);
				if (rows[i][1] == null || rows[i][1].isEmpty()) continue;
				xml.append("<itemval" + n + "list>");
				Data.element(xml, "itemval" + n, rows[i][1]);
				xml.append("</itemval" + n + "list>");
			}
			xml.append("</item>");
		}
		return StandInServer.Response.xml(xml.append("</rss>").toString());
	}

	static StandInServer.Response floorplans(StandInServer.Request r) throws Exception {
		Map<String, String> b = building(r);
		List<Integer> plans = new ArrayList<Integer>();
		for (int i = 1; b != null && i <= Integer.parseInt(b.get("floorplans")); i++) plans.add(i);
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<results>");
		for (int i : Data.page(plans, r, 20)) {
			xml.append("<result>");
			Data.element(xml, "tnimage", image(b.get("bid") + "_fp" + i + "_s"));
			Data.element(xml, "largeimage", image(b.get("bid") + "_fp" + i));
			Data.element(xml, "imgdesc", b.get("bldgname") + " " + (char) ('A' + i - 1) + "室平面圖");
			xml.append("</result>");
		}
		return StandInServer.Response.xml(xml.append("</results>").toString());
	}

	static StandInServer.Response detail(StandInServer.Request r) throws Exception {
		Map<String, String> b = building(r);
		if (b == null) return new StandInServer.Response(404, "text/plain", new byte[0]);
		Map<String, String> e = estate(b.get("estid"));
		StringBuilder others = new StringBuilder();
		for (Map<String, String> o : buildingsOf(b.get("estid"))) {
			if (!o.get("bid").equals(b.get("bid"))) others.append("<p><a href=\"firsttran_detail.php?estid=" + o.get("estid") + "&amp;bid=" + o.get("bid")
					+ "\">" + Data.esc(o.get("bldgname")) + "</a></p>");
		}
		return StandInServer.Response.text("text/html", "<html><body><h3>" + Data.esc(e.get("name") + " " + b.get("bldgname"))
				+ "</h3><p>" + Data.esc(e.get("address")) + "</p><p>" + b.get("floors") + "層, " + b.get("units") + "伙</p>" + others + "</body></html>");
	}
}
