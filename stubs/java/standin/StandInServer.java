/*
 * Stand-in for the app's web servers (every host in stubs/hosts). It is not the real service:
 * a plain-JDK HTTPS server on 127.0.0.1:443 (or another loopback address) that answers each script by its name, whatever the host,
 * computing each answer from the request and the records in stubs/data/.
 * Run: java -cp target/classes standin.StandInServer <stubs dir> [address, 127.0.0.1 by default]
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class StandInServer {

	/** One script of the service: computes the answer to a request. */
	public interface Script {
		Response handle(Request request) throws Exception;
	}

	public static class Request {
		public final String method;
		public final String path;
		public final String rawQuery;
		public final Map<String, String> query = new LinkedHashMap<String, String>();
		public final Map<String, String> headers = new LinkedHashMap<String, String>();
		public final byte[] body;

		Request(HttpExchange exchange, byte[] body) {
			this.method = exchange.getRequestMethod();
			this.path = exchange.getRequestURI().getRawPath();
			this.rawQuery = exchange.getRequestURI().getRawQuery();
			this.body = body;
			for (String key : exchange.getRequestHeaders().keySet()) {
				headers.put(key.toLowerCase(), exchange.getRequestHeaders().getFirst(key));
			}
			parseForm(rawQuery, query);
		}

		public String param(String name) {
			return query.get(name);
		}

		public String bodyText() {
			return new String(body, StandardCharsets.UTF_8);
		}

		public static void parseForm(String text, Map<String, String> into) {
			if (text == null || text.isEmpty()) return;
			for (String pair : text.split("&")) {
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				into.put(decode(key), decode(value));
			}
		}

		static String decode(String s) {
			try {
				return URLDecoder.decode(s, "UTF-8");
			} catch (Exception e) {
				return s;
			}
		}
	}

	public static class Response {
		public final int status;
		public final String contentType;
		public final byte[] body;

		public Response(int status, String contentType, byte[] body) {
			this.status = status;
			this.contentType = contentType;
			this.body = body;
		}

		public static Response text(String contentType, String text) {
			return new Response(200, contentType + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
		}

		public static Response xml(String text) {
			return text("text/xml", text);
		}

		public static Response json(String text) {
			return text("application/json", text);
		}

		public static Response refused(String why) {
			return new Response(403, "text/plain; charset=utf-8", why.getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Scripts by name (the last path segment, e.g. property_search.php), or the site's pages by their whole path (see Pages). */
	static final Map<String, Script> SCRIPTS = new ConcurrentHashMap<String, Script>();

	public static String dataDir;

	public static void main(String[] args) throws Exception {
		String stubs = args.length > 0 ? args[0] : "stubs";
		String ip = args.length > 1 ? args[1] : "127.0.0.1";
		dataDir = stubs + "/data";
		HttpsServer server;
		try {
			server = HttpsServer.create(new InetSocketAddress(ip, 443), 50);
		} catch (BindException e) {
			System.out.println("standin: " + ip + ":443 is taken, the stand-in already runs");
			return;
		}
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(stubs + "/standin.p12")) {
			keyStore.load(in, "standin".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, "standin".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		register();
		server.createContext("/", StandInServer::serve);
		server.setExecutor(Executors.newFixedThreadPool(8));
		server.start();
		System.out.println("standin: serving on https://" + ip + ":443");
	}

	/** Each area's scripts register here. */
	static void register() throws Exception {
		Listings.register(SCRIPTS);
		Transactions.register(SCRIPTS);
		Haunted.register(SCRIPTS);
		FirstHand.register(SCRIPTS);
		Articles.register(SCRIPTS);
		Forum.register(SCRIPTS);
		Agent.register(SCRIPTS);
		Pages.register(SCRIPTS);
	}

	static void serve(HttpExchange exchange) throws IOException {
		Response response;
		try {
			byte[] body = readAll(exchange.getRequestBody());
			Request request = new Request(exchange, body);
			String path = request.path;
			String name = path.substring(path.lastIndexOf('/') + 1);
			Script script = SCRIPTS.getOrDefault(name, SCRIPTS.get(Request.decode(path)));
			if (name.matches("(?i).*\\.(jpg|jpeg|png|gif)")) {
				response = Data.image();
			} else if (script == null) {
				response = new Response(404, "text/plain", ("no script " + name).getBytes(StandardCharsets.UTF_8));
			} else {
				response = script.handle(request);
			}
		} catch (Exception e) {
			e.printStackTrace();
			response = new Response(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
		exchange.getResponseHeaders().set("Content-Type", response.contentType);
		exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(response.body);
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
