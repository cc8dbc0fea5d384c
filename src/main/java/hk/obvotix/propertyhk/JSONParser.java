/*
 * Builds either an HttpPost with a UTF-8 URL-encoded form body or an HttpGet, runs it on a fresh
 * DefaultHttpClient each call, and decodes the body as UTF-8 only on status 200. Any other status,
 * or any exception, gives null.
 */
package hk.obvotix.propertyhk;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Fetches a URL and returns the response body (JSON text), or null on failure.
 * method 1 is a GET; method 2 is a POST whose form fields are the keys of params.
 */
public class JSONParser {
	/**
	 * Any method value other than 2 falls through to a GET.
	 */
	private static final int POST = 2;

	public String getUrl(String url, int method) {
		return getUrl(url, method, null);
	}

	public String getUrl(String url, int method, JSONObject params) {
		try {
			HttpUriRequest request;
			if (method == POST) {
				HttpPost httpPost = new HttpPost(url);
				List<NameValuePair> pairs = new ArrayList<NameValuePair>();
				if (params != null) {
					// Every value is read with getString, so numbers and booleans go as their
					// text; null params send an empty form body.
					Iterator<String> keys = params.keys();
					while (keys.hasNext()) {
						String key = keys.next();
						pairs.add(new BasicNameValuePair(key, params.getString(key)));
					}
				}
				httpPost.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
				request = httpPost;
			} else {
				request = new HttpGet(url);
			}

			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpResponse response = httpClient.execute(request);
			// A 404 or a 500 returns null, exactly like a network error, so callers cannot tell
			// them apart.
			if (response.getStatusLine().getStatusCode() != 200)
				return null;
			return EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
