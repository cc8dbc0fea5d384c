/*
 * Part of the stand-in web server (see StandInServer): the haunted-house records (stubs/data/haunted.tsv),
 * their search and detail.
 */
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Haunted {

	static void register(Map<String, StandInServer.Script> scripts) {
		scripts.put("haunted_search.php", Haunted::search);
		scripts.put("haunted_detail.php", Haunted::detail);
	}

	static StandInServer.Response search(StandInServer.Request r) throws Exception {
		if (!Data.signed(r, "KEY_HAUNTED")) return StandInServer.Response.refused("bad cid");
		List<Map<String, String>> found = new ArrayList<Map<String, String>>();
		for (Map<String, String> h : Data.load("haunted.tsv")) {
			String p;
			if ((p = r.param("district")) != null && !p.isEmpty() && !Listings.inDistricts(h.get("dcode"), p)) continue;
			if ((p = r.param("bldg")) != null && !p.isEmpty() && !h.get("cbuilding").contains(p) && !h.get("caddress").contains(p)) continue;
			found.add(h);
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<results>");
		for (Map<String, String> h : Data.page(found, r, 20)) {
			xml.append("<result>");
			Data.element(xml, "ref", h.get("ref"));
			Data.element(xml, "casedate", h.get("casedate"));
			Data.element(xml, "district", Listings.district(h.get("dcode")).get("name"));
			Data.element(xml, "address", h.get("caddress"));
			Data.element(xml, "floor", h.get("floor"));
			Data.element(xml, "remark", h.get("remark"));
			xml.append("</result>");
		}
		return StandInServer.Response.xml(xml.append("</results>").toString());
	}

	static StandInServer.Response detail(StandInServer.Request r) throws Exception {
		if (!Data.signed(r, "KEY_HAUNTED")) return StandInServer.Response.refused("bad cid");
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss>");
		for (Map<String, String> h : Data.load("haunted.tsv")) {
			if (!h.get("ref").equals(r.param("ref"))) continue;
			xml.append("<item>");
			for (String field : new String[] { "ref", "casedate", "street", "cstreet", "building", "cbuilding", "caddress", "eaddress", "remark" }) {
				Data.element(xml, field, h.get(field));
			}
			Data.element(xml, "district", Listings.district(h.get("dcode")).get("name"));
			xml.append("</item>");
		}
		return StandInServer.Response.xml(xml.append("</rss>").toString());
	}
}
