/*
 * Part of the stand-in web server (see StandInServer): the site's own pages that the app opens in its web views
 * (about us, the buyer's handbook, the agents, the owners' listing page: stubs/data/pages.tsv, each found by its
 * whole path) and the loan-to-value table (stubs/data/ltvr.tsv).
 */
package standin;

import java.util.Map;

public class Pages {

	static final Map<String, String> LTVR_TITLES = Map.of("tc", "按揭成數", "sc", "按揭成数", "en", "Loan-to-Value Ratio");

	static void register(Map<String, StandInServer.Script> scripts) throws Exception {
		for (Map<String, String> page : Data.load("pages.tsv")) scripts.put(page.get("path"), Pages::site);
		scripts.put("ltvr.php", Pages::ltvr);
	}

	static StandInServer.Response site(StandInServer.Request r) throws Exception {
		String path = StandInServer.Request.decode(r.path);
		for (Map<String, String> page : Data.load("pages.tsv")) {
			if (page.get("path").equals(path)) return Data.html(page.get("title"), Data.p(page.get("text")));
		}
		return Data.notFound(path);
	}

	/** The loan-to-value ratios in the language asked for. */
	static StandInServer.Response ltvr(StandInServer.Request r) throws Exception {
		StringBuilder rows = new StringBuilder();
		for (Map<String, String> ratio : Data.load("ltvr.tsv")) {
			if (ratio.get("lang").equals(r.param("lang"))) rows.append(Data.row(ratio.get("property"), ratio.get("ratio")));
		}
		if (rows.length() == 0) return Data.notFound("language " + r.param("lang"));
		return Data.html(LTVR_TITLES.get(r.param("lang")), "<table>\n" + rows + "</table>\n");
	}
}
