/*
 * Part of the stand-in web server (see StandInServer): the agent's admin scripts that the listing detail
 * posts to (buyer enquiries and photo uploads, kept in memory), and the ad page of the banner.
 */
package standin;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Agent {

	static final List<Map<String, String>> enquiries = new ArrayList<Map<String, String>>();
	static final List<Map<String, String>> photos = new ArrayList<Map<String, String>>();

	static void register(Map<String, StandInServer.Script> scripts) {
		scripts.put("app_property_enquiry.php", Agent::enquiry);
		scripts.put("app_property_uploadphoto.php", Agent::upload);
		scripts.put("ad.php", Agent::ad);
	}

	/** The parts of a multipart/form-data body: name → bytes. */
	static Map<String, byte[]> parts(StandInServer.Request r) {
		Map<String, byte[]> parts = new LinkedHashMap<String, byte[]>();
		String type = r.headers.getOrDefault("content-type", "");
		String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
		String body = new String(r.body, StandardCharsets.ISO_8859_1);
		for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
			int end = part.indexOf("\r\n\r\n");
			if (end < 0) continue;
			String head = part.substring(0, end);
			String name = head.replaceAll("(?s).*?\\bname=\"([^\"]*)\".*", "$1");
			String content = part.substring(end + 4, part.length() - (part.endsWith("\r\n") ? 2 : 0));
			parts.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
		}
		return parts;
	}

	static String text(Map<String, byte[]> parts, String name) throws Exception {
		byte[] value = parts.get(name);
		return value == null ? "" : URLDecoder.decode(new String(value, StandardCharsets.UTF_8), "UTF-8");
	}

	static Map<String, String> listing(String ref, String webser) throws Exception {
		Map<String, String> l = Listings.find(ref);
		return l != null && l.get("webser").equals(webser) ? l : null;
	}

	static synchronized StandInServer.Response enquiry(StandInServer.Request r) throws Exception {
		Map<String, byte[]> parts = parts(r);
		String ref = text(parts, "ref"), webser = text(parts, "webser");
		String cid = Data.md5(ref + webser + text(parts, "sourceid") + text(parts, "sourcetype") + "YOUR_ENQUIRY_SALT");
		if (!cid.equals(text(parts, "cid")) || listing(ref, webser) == null) return StandInServer.Response.text("text/plain", "ERROR_403");
		Map<String, String> enquiry = new LinkedHashMap<String, String>();
		for (String name : new String[] { "ref", "contactname", "contacttel", "contactemail", "contactview", "contactmsg" }) {
			enquiry.put(name, text(parts, name));
		}
		enquiries.add(enquiry);
		return StandInServer.Response.text("text/plain", "UPLOADCOMPLETE_200");
	}

	static synchronized StandInServer.Response upload(StandInServer.Request r) throws Exception {
		String ref = r.param("ref"), webser = r.param("webser"), op = r.param("op");
		byte[] image = parts(r).get("imgfile[]");
		if (!Data.md5(ref + webser + op + "YOUR_UPLOAD_SALT").equals(r.param("cid")) || listing(ref, webser) == null
				|| image == null || image.length < 4 || (image[0] & 0xff) != 0xFF || (image[1] & 0xff) != 0xD8) {
			return StandInServer.Response.text("text/plain", "ERROR_403");
		}
		Map<String, String> photo = new LinkedHashMap<String, String>();
		photo.put("ref", ref);
		photo.put("op", op);
		photo.put("bytes", String.valueOf(image.length));
		photos.add(photo);
		return StandInServer.Response.text("text/plain", "UPLOADCOMPLETE_200");
	}

	/** The banner's ad page: the three hidden fields that the app asks for, and a link to the advertiser. */
	static StandInServer.Response ad(StandInServer.Request r) throws Exception {
		String adid = r.param("adid") == null ? "" : r.param("adid");
		return StandInServer.Response.text("text/html", "<html><body style=\"margin:0\">"
				+ "<input type=\"hidden\" id=\"loadTimes\" value=\"1\"><input type=\"hidden\" id=\"clickRef\" value=\"adclick\">"
				+ "<input type=\"hidden\" id=\"displayInterval\" value=\"0\">"
				+ "<a href=\"https://www.homelisting.example/adclick.php?adid=" + Data.esc(adid) + "\">香港地產 " + Data.esc(adid) + "</a></body></html>");
	}
}
