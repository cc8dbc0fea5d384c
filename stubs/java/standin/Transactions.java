/*
 * Part of the stand-in web server (see StandInServer): the transaction records (stubs/data/transactions.tsv),
 * their search and detail, and the price trends by district and by building computed from them, with each building's page.
 */
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Transactions {

	static final Map<String, String> USAGES = Map.of("R", "住宅", "C", "商業", "O", "寫字樓", "I", "工業", "P", "車位", "V", "村屋");

	static void register(Map<String, StandInServer.Script> scripts) {
		scripts.put("tran_search2v.php", Transactions::search);
		scripts.put("tran_detail2v.php", Transactions::detail);
		scripts.put("trantrends_district.php", Transactions::districts);
		scripts.put("trantrends_building.php", Transactions::buildings);
		scripts.put("trantrends_page.php", Transactions::buildingPage);
	}

	static String districtName(Map<String, String> t) throws Exception {
		return Listings.district(t.get("dcode")).get("name");
	}

	static StandInServer.Response search(StandInServer.Request r) throws Exception {
		if (!Data.signed(r, "KEY_TRAN")) return StandInServer.Response.refused("bad cid");
		List<Map<String, String>> found = new ArrayList<Map<String, String>>();
		for (Map<String, String> t : Data.load("transactions.tsv")) {
			String p;
			if ((p = r.param("district")) != null && !p.isEmpty() && !Listings.inDistricts(t.get("dcode"), p)) continue;
			if ((p = r.param("usage")) != null && !p.equals(t.get("usage"))) continue;
			if ((p = r.param("bldg")) != null && !p.isEmpty() && !t.get("cbuilding").contains(p) && !t.get("caddress").contains(p)) continue;
			found.add(t);
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<results>");
		for (Map<String, String> t : Data.page(found, r, 20)) {
			xml.append("<result>");
			Data.element(xml, "ref", t.get("ref"));
			Data.element(xml, "year", t.get("year"));
			Data.element(xml, "input", t.get("input"));
			Data.element(xml, "district", districtName(t));
			Data.element(xml, "address", t.get("caddress"));
			Data.element(xml, "saleable", t.get("saleable"));
			Data.element(xml, "price", t.get("price"));
			Data.element(xml, "floor", t.get("floor"));
			Data.element(xml, "block_no", t.get("block_no"));
			xml.append("</result>");
		}
		return StandInServer.Response.xml(xml.append("</results>").toString());
	}

	static StandInServer.Response detail(StandInServer.Request r) throws Exception {
		if (!Data.signed(r, "KEY_TRAN")) return StandInServer.Response.refused("bad cid");
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss>");
		for (Map<String, String> t : Data.load("transactions.tsv")) {
			if (!t.get("ref").equals(r.param("ref"))) continue;
			xml.append("<item>");
			for (String field : new String[] { "ref", "mem_no", "input", "nature", "cbuilding", "building", "cstreet", "street",
					"caddress", "eaddress", "saleable", "price", "op", "le", "ler", "facing", "layout", "remark" }) {
				Data.tag(xml, field, t.get(field));
			}
			Data.element(xml, "usage", USAGES.get(t.get("usage")));
			Data.element(xml, "district", districtName(t));
			Data.element(xml, "unitprices", String.valueOf(Math.round(Double.parseDouble(t.get("price")) * 10000 / Double.parseDouble(t.get("saleable")))));
			xml.append("</item>");
		}
		return StandInServer.Response.xml(xml.append("</rss>").toString());
	}

	/** "name (n宗, 平均呎價$x)": the count and the average price per saleable foot of the records given. */
	static String figures(String name, List<Map<String, String>> records) {
		double price = 0, area = 0;
		for (Map<String, String> t : records) {
			price += Double.parseDouble(t.get("price")) * 10000;
			area += Double.parseDouble(t.get("saleable"));
		}
		return name + " (" + records.size() + "宗, 平均呎價$" + String.format("%,d", Math.round(price / area)) + ")";
	}

	/** The districts of a region (the app's HK, KL, NE or NW) that have transactions, with their figures. */
	static StandInServer.Response districts(StandInServer.Request r) throws Exception {
		String region = Map.of("HK", "H", "KL", "K").getOrDefault(r.param("region"), r.param("region"));
		Map<String, List<Map<String, String>>> byDistrict = new LinkedHashMap<String, List<Map<String, String>>>();
		for (Map<String, String> d : Data.load("districts.tsv")) {
			if (d.get("region").equals(region) && !d.get("code").equals(d.get("region"))) byDistrict.put(d.get("code"), new ArrayList<Map<String, String>>());
		}
		for (Map<String, String> t : Data.load("transactions.tsv")) {
			if (byDistrict.containsKey(t.get("dcode"))) byDistrict.get(t.get("dcode")).add(t);
		}
		List<String> codes = new ArrayList<String>();
		for (String code : byDistrict.keySet()) if (!byDistrict.get(code).isEmpty()) codes.add(code);
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<results>");
		for (String code : Data.page(codes, r, 40)) {
			xml.append("<result>");
			Data.element(xml, "code", code);
			Data.element(xml, "name", figures(Listings.district(code).get("name"), byDistrict.get(code)));
			xml.append("</result>");
		}
		return StandInServer.Response.xml(xml.append("</results>").toString());
	}

	/** The buildings of a district that have transactions, with their figures and trend page. */
	static StandInServer.Response buildings(StandInServer.Request r) throws Exception {
		Map<String, List<Map<String, String>>> byBuilding = new LinkedHashMap<String, List<Map<String, String>>>();
		for (Map<String, String> t : Data.load("transactions.tsv")) {
			if (!t.get("dcode").equals(r.param("district"))) continue;
			byBuilding.computeIfAbsent(t.get("cbuilding"), k -> new ArrayList<Map<String, String>>()).add(t);
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<results>");
		for (String name : Data.page(new ArrayList<String>(byBuilding.keySet()), r, 40)) {
			xml.append("<result>");
			Data.element(xml, "name", figures(name, byBuilding.get(name)));
			Data.element(xml, "link", "https://app.listings.example/listings/trantrends_page.php?bldg=" + java.net.URLEncoder.encode(name, "UTF-8"));
			xml.append("</result>");
		}
		return StandInServer.Response.xml(xml.append("</results>").toString());
	}

	/** A building's trend page: its transactions, with date, unit, saleable area, price and price per foot. */
	static StandInServer.Response buildingPage(StandInServer.Request r) throws Exception {
		StringBuilder rows = new StringBuilder();
		for (Map<String, String> t : Data.load("transactions.tsv")) {
			if (!t.get("cbuilding").equals(r.param("bldg"))) continue;
			long perFoot = Math.round(Double.parseDouble(t.get("price")) * 10000 / Double.parseDouble(t.get("saleable")));
			rows.append(Data.row(t.get("input"), t.get("floor") + "樓" + t.get("block_no") + "室", t.get("saleable") + "呎", t.get("price") + "萬",
					String.format("$%,d", perFoot)));
		}
		if (rows.length() == 0) return Data.notFound("building " + r.param("bldg"));
		return Data.html(r.param("bldg"), "<table>\n<tr><th>日期</th><th>單位</th><th>實用面積</th><th>成交價</th><th>呎價</th></tr>\n" + rows + "</table>\n");
	}
}
