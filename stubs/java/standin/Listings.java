/*
 * Part of the stand-in web server (see StandInServer): the property listings (stubs/data/listings.tsv),
 * their search, detail, estates and building suggestions, and the app store's version page.
 */
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class Listings {

	static final String[][] USAGES = { { "R", "住宅" }, { "H", "居屋" }, { "C", "商舖" }, { "OI", "寫字樓/工廈" },
			{ "P", "車位" }, { "V", "村屋" }, { "M", "倉地/農地/雜項" }, { "S", "服務式住宅" } };

	static void register(Map<String, StandInServer.Script> scripts) {
		scripts.put("property_search.php", Listings::search);
		scripts.put("property_detail.php", Listings::detail);
		scripts.put("property_estate.php", Listings::estates);
		scripts.put("building.php", Listings::buildings);
		scripts.put("details", Listings::store);
	}

	static String usageName(String code) {
		for (String[] usage : USAGES) if (usage[0].equals(code)) return usage[1];
		return code;
	}

	static Map<String, String> district(String code) throws Exception {
		for (Map<String, String> d : Data.load("districts.tsv")) if (d.get("code").equals(code)) return d;
		return null;
	}

	/**
	 * A district code of the request matches a record's own district, or its whole region
	 * (H, K, NE, NW, or N for both parts of the New Territories).
	 */
	static boolean inDistricts(String dcode, String codes) throws Exception {
		String region = district(dcode).get("region");
		for (String code : codes.split(",")) {
			if (code.equals(dcode) || code.equals(region) || code.equals("N") && region.startsWith("N")) return true;
		}
		return false;
	}

	static boolean inDistricts(Map<String, String> listing, String codes) throws Exception {
		return inDistricts(listing.get("dcode"), codes);
	}

	static double num(String value) {
		return value == null || value.isEmpty() ? Double.NaN : Double.parseDouble(value);
	}

	static boolean within(double value, String low, String high) {
		if (Double.isNaN(value)) return false;
		if (low != null && !low.isEmpty() && value < Double.parseDouble(low)) return false;
		if (high != null && !high.isEmpty() && value > Double.parseDouble(high)) return false;
		return true;
	}

	static boolean matches(Map<String, String> l, StandInServer.Request r) throws Exception {
		String p;
		if ((p = r.param("district")) != null && !p.isEmpty() && !inDistricts(l, p)) return false;
		if ("1".equals(r.param("greenform")) && !"Y".equals(l.get("greenform"))) return false;
		if ((p = r.param("usage")) != null && !p.equals(l.get("usage"))) return false;
		if ("1".equals(r.param("fh")) && !"Y".equals(l.get("firsthand"))) return false;
		if ("1".equals(r.param("parking")) && "0".equals(l.get("carpark"))) return false;
		if (r.param("price1") != null || r.param("price2") != null) {
			if (!within(num(l.get("price")) / 100, r.param("price1"), r.param("price2"))) return false;
		}
		if (r.param("rent1") != null || r.param("rent2") != null) {
			if (!within(num(l.get("rent")), r.param("rent1"), r.param("rent2"))) return false;
		}
		if ((p = r.param("owner")) != null) {
			if (!p.equals(l.get("owner"))) return false;
			String odt = r.param("odt");
			if ("1".equals(p) && odt != null && !odt.isEmpty() && !inDistricts(l, odt)) return false;
		}
		if ((p = r.param("vr")) != null) {
			boolean vr = "1".equals(l.get("vr")), video = "1".equals(l.get("hasvideo"));
			if (p.equals("1") && !vr || p.equals("2") && !video || p.equals("3") && !(vr || video)) return false;
		}
		if ("O".equals(r.param("room1"))) {
			if (!"0".equals(l.get("bedroom"))) return false;
		} else if (r.param("room1") != null || r.param("room2") != null) {
			if (!within(num(l.get("bedroom")), r.param("room1"), r.param("room2"))) return false;
		}
		if (r.param("saleable1") != null || r.param("saleable2") != null) {
			if (!within(num(l.get("saleable")), r.param("saleable1"), r.param("saleable2"))) return false;
		}
		if (r.param("area1") != null || r.param("area2") != null) {
			if (!within(num(l.get("gross")), r.param("area1"), r.param("area2"))) return false;
		}
		if (r.param("year1") != null || r.param("year2") != null) {
			if (!within(num(l.get("age")), r.param("year1"), r.param("year2"))) return false;
		}
		if ((p = r.param("bldg")) != null && !p.isEmpty()) {
			boolean found = false;
			for (String name : p.split(",")) {
				if (!name.trim().isEmpty() && (l.get("cestate").contains(name.trim()) || l.get("addr").contains(name.trim()))) found = true;
			}
			if (!found) return false;
		}
		return true;
	}

	/** Sort codes, in the order of the app's sort_list_name: 1 newest, 2/3 price (the rent for rent) up/down, 4/5 area up/down. */
	static Comparator<Map<String, String>> order(String sort, boolean rent) {
		Comparator<Map<String, String>> price = Comparator.comparingDouble(
				l -> rent ? num(l.get("rent")) : l.get("price").isEmpty() ? num(l.get("rent")) / 10000 : num(l.get("price")));
		Comparator<Map<String, String>> area = Comparator.comparingDouble(l -> num(l.get("saleable")));
		switch (sort == null ? "" : sort) {
		case "1": return Comparator.comparing((Map<String, String> l) -> l.get("update")).reversed();
		case "2": return price;
		case "3": return price.reversed();
		case "4": return area;
		case "5": return area.reversed();
		default: return null;
		}
	}

	static StandInServer.Response search(StandInServer.Request r) throws Exception {
		if (!Data.signed(r, "KEY_PROPERTY")) return StandInServer.Response.refused("bad cid");
		List<Map<String, String>> found = new ArrayList<Map<String, String>>();
		String myfav = r.param("myfav");
		if (myfav != null) {
			for (String ref : myfav.split(",")) {
				Map<String, String> l = find(ref);
				if (l != null && matches(l, r)) found.add(l);
			}
		} else {
			for (Map<String, String> l : Data.load("listings.tsv")) if (matches(l, r)) found.add(l);
			Comparator<Map<String, String>> order = order(r.param("sort"), r.param("rent1") != null || r.param("rent2") != null);
			if (order != null) found.sort(order);
		}
		int photos = 0;
		for (Map<String, String> l : found) if (!"0".equals(l.get("photos"))) photos++;
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		xml.append("<resultset total=\"" + found.size() + "\" photototal=\"" + photos + "\">");
		for (Map<String, String> l : Data.page(found, r, 20)) {
			xml.append("<result>");
			fields(xml, l);
			xml.append("</result>");
		}
		return StandInServer.Response.xml(xml.append("</resultset>").toString());
	}

	static Map<String, String> find(String ref) throws Exception {
		for (Map<String, String> l : Data.load("listings.tsv")) if (l.get("ref").equals(ref)) return l;
		return null;
	}

	static String photo(Map<String, String> l, int i) {
		return "https://app.homelisting.example/images/" + l.get("ref") + "_" + i + ".jpg";
	}

	/** The fields that the list rows and the detail share. */
	static void fields(StringBuilder xml, Map<String, String> l) throws Exception {
		Data.element(xml, "ref", l.get("ref"));
		if (!"0".equals(l.get("photos"))) Data.element(xml, "thumbnail", photo(l, 1));
		Data.element(xml, "addr", l.get("addr"));
		Data.element(xml, "district", district(l.get("dcode")).get("name"));
		Data.element(xml, "gross", l.get("gross"));
		Data.element(xml, "saleable", l.get("saleable"));
		if (!l.get("price").isEmpty()) {
			Data.element(xml, "unitpriceg", String.valueOf(Math.round(num(l.get("price")) * 10000 / num(l.get("gross")))));
			Data.element(xml, "unitprices", String.valueOf(Math.round(num(l.get("price")) * 10000 / num(l.get("saleable")))));
		}
		Data.element(xml, "price", l.get("price"));
		Data.element(xml, "rent", l.get("rent"));
		Data.element(xml, "floor", l.get("floor"));
		Data.element(xml, "usage", usageName(l.get("usage")));
		Data.element(xml, "update", l.get("update"));
		Data.element(xml, "cestate", l.get("cestate"));
		Data.element(xml, "greenform", l.get("greenform"));
		Data.element(xml, "firsthand", l.get("firsthand"));
		if (!"0".equals(l.get("gold"))) Data.element(xml, "gold", l.get("gold"));
		Data.element(xml, "showfp", l.get("showfp"));
		Data.element(xml, "showval", l.get("showval"));
		Data.element(xml, "bedroom", l.get("bedroom"));
		Data.element(xml, "livingroom", l.get("livingroom"));
		Data.element(xml, "bathroom", l.get("bathroom"));
		if (!"0".equals(l.get("carpark"))) Data.element(xml, "carpark", l.get("carpark"));
		Data.element(xml, "hasvideo", l.get("hasvideo"));
	}

	static StandInServer.Response detail(StandInServer.Request r) throws Exception {
		if (!Data.signed(r, "KEY_PROPERTY")) return StandInServer.Response.refused("bad cid");
		Map<String, String> l = find(r.param("ref"));
		if (l == null) return new StandInServer.Response(404, "text/plain", new byte[0]);
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<results><result>");
		fields(xml, l);
		Data.element(xml, "webser", l.get("webser"));
		for (Map<String, String> b : Data.load("branches.tsv")) {
			if (b.get("branch").equals(l.get("branch"))) {
				Data.element(xml, "cbranch", b.get("branch"));
				Data.element(xml, "branchtel", b.get("tel"));
				Data.element(xml, "branchpwd", Data.md5(b.get("password")));
			}
		}
		int photos = Integer.parseInt(l.get("photos"));
		for (int i = 1; i <= photos; i++) {
			xml.append("<photo>");
			Data.element(xml, "large", photo(l, i));
			Data.element(xml, "caption", l.get("cestate") + " " + i);
			xml.append("</photo>");
		}
		return StandInServer.Response.xml(xml.append("</result></results>").toString());
	}

	/** Estates of the given districts that have listings of the sale type (1 sale, 2 rent). */
	static StandInServer.Response estates(StandInServer.Request r) throws Exception {
		String dt = r.param("dt") == null ? "" : r.param("dt");
		boolean sale = "1".equals(r.param("saleType"));
		List<String> seen = new ArrayList<String>();
		StringBuilder json = new StringBuilder("[");
		for (Map<String, String> l : Data.load("listings.tsv")) {
			if (!dt.isEmpty() && !inDistricts(l, dt)) continue;
			if (l.get(sale ? "price" : "rent").isEmpty() || seen.contains(l.get("cestate"))) continue;
			seen.add(l.get("cestate"));
			if (json.length() > 1) json.append(',');
			json.append("{\"estate\":" + Data.jsonString(l.get("cestate")) + ",\"district_name\":"
					+ Data.jsonString(district(l.get("dcode")).get("name")) + "}");
		}
		return StandInServer.Response.json(json.append("]").toString());
	}

	/** Building suggestions: the buildings whose name holds the text q, of the listings (s=P) or the transactions (s=T). */
	static StandInServer.Response buildings(StandInServer.Request r) throws Exception {
		String q = r.param("q") == null ? "" : r.param("q").trim();
		boolean tran = "T".equals(r.param("s"));
		List<String> names = new ArrayList<String>();
		for (Map<String, String> l : Data.load(tran ? "transactions.tsv" : "listings.tsv")) {
			String name = l.get(tran ? "cbuilding" : "cestate");
			if (!q.isEmpty() && name.contains(q) && !names.contains(name)) names.add(name);
		}
		StringBuilder json = new StringBuilder("[");
		for (String name : names) {
			if (json.length() > 1) json.append(',');
			json.append("{\"bldg\":" + Data.jsonString(name) + "}");
		}
		return StandInServer.Response.json(json.append("]").toString());
	}

	/** The app store's page for an app: its current version there. */
	static StandInServer.Response store(StandInServer.Request r) throws Exception {
		for (Map<String, String> app : Data.load("store.tsv")) {
			if (app.get("id").equals(r.param("id"))) {
				return StandInServer.Response.text("text/html", "<html><body><div itemprop=\"softwareVersion\"> "
						+ Data.esc(app.get("version")) + " </div></body></html>");
			}
		}
		return new StandInServer.Response(404, "text/plain", new byte[0]);
	}
}
