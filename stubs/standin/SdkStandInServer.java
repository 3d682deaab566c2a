// Stand-in for the ad SDK's servers (ad host, event host, error host; not reachable here): a small
// HTTP server on 127.0.0.1 (port chosen at start) that records every request and answers each
// path from a registered handler. Error reports (/v2/error), push tokens (/regpush) and event
// batches (/v2/event) are answered 200 "OK" unless a test registers something else; ad paths
// (/mimp, /mview, /aim-api/liveAdList/validate/{seq}) answer what is registered for them.
// The same server, without the SDK's paths, carries AppStandInServer (the app's own server).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class SdkStandInServer {

	/** One request as it came. */
	public static class Request {
		public final String method;
		public final String path;
		/** The raw query string, or null. */
		public final String query;
		public final String body;

		Request(String method, String path, String query, String body) {
			this.method = method;
			this.path = path;
			this.query = query;
			this.body = body;
		}

		/** The query parameters, URL-decoded. */
		public Map<String, String> queryParams() {
			return decode(query);
		}

		/** The form body's fields, URL-decoded. */
		public Map<String, String> form() {
			return decode(body);
		}

		/** The body as a JSON object, or null when it is none. */
		public JSONObject json() {
			try {
				return new JSONObject(body);
			} catch (JSONException e) {
				return null;
			}
		}

		@Override
		public String toString() {
			return method + " " + path + (query == null ? "" : "?" + query) + (body == null || body.isEmpty() ? "" : " [" + body.length() + " bytes]");
		}
	}

	/** What a path answers. */
	public static class Reply {
		public final int status;
		public final String contentType;
		public final byte[] body;

		public Reply(int status, String contentType, byte[] body) {
			this.status = status;
			this.contentType = contentType;
			this.body = body;
		}

		public Reply(int status, String contentType, String body) {
			this(status, contentType, body.getBytes(StandardCharsets.UTF_8));
		}
	}

	public interface Handler {
		Reply handle(Request request) throws Exception;
	}

	public static final String ERROR_PATH = "/v2/error";
	public static final String REGPUSH_PATH = "/regpush";
	public static final String EVENT_PATH = "/v2/event";

	private final List<Request> requests = new ArrayList<Request>();
	private final Map<String, Handler> handlers = new ConcurrentHashMap<String, Handler>();
	private HttpServer server;

	public SdkStandInServer() {
		this(true);
	}

	/** sdkPaths false: a server that answers no path until some are registered (for another stand-in). */
	protected SdkStandInServer(boolean sdkPaths) {
		if (sdkPaths) {
			Handler ok = request -> new Reply(200, "text/plain; charset=utf-8", "OK");
			handle(ERROR_PATH, ok);
			handle(REGPUSH_PATH, ok);
			handle(EVENT_PATH, ok);
		}
	}

	/**
	 * Registers what a path answers. A path ending in "/" also answers every path below it (e.g.
	 * "/aim-api/liveAdList/validate/"); the longest registered match wins. Unknown paths get 404.
	 */
	public SdkStandInServer handle(String path, Handler handler) {
		handlers.put(path, handler);
		return this;
	}

	/** Registers a fixed answer for a path. */
	public SdkStandInServer respond(String path, int status, String contentType, String body) {
		final Reply reply = new Reply(status, contentType, body);
		return handle(path, request -> reply);
	}

	public synchronized SdkStandInServer start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread thread = new Thread(r, getClass().getSimpleName());
			thread.setDaemon(true);
			return thread;
		}));
		server.createContext("/", this::serve);
		server.start();
		return this;
	}

	public synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/** e.g. "http://127.0.0.1:43117" (no trailing slash, as the SDK appends its paths). */
	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Every request so far, in arrival order. */
	public List<Request> requests() {
		synchronized (requests) {
			return new ArrayList<Request>(requests);
		}
	}

	/** The requests so far to one path. */
	public List<Request> requests(String path) {
		List<Request> found = new ArrayList<Request>();
		for (Request request : requests()) {
			if (request.path.equals(path)) {
				found.add(request);
			}
		}
		return found;
	}

	private void serve(HttpExchange exchange) throws IOException {
		try {
			Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
					exchange.getRequestURI().getRawQuery(), new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			synchronized (requests) {
				requests.add(request);
			}
			Handler handler = findHandler(request.path);
			Reply reply = handler == null ? new Reply(404, "text/plain", "Not Found") : handler.handle(request);
			if (reply.contentType != null) {
				exchange.getResponseHeaders().set("Content-Type", reply.contentType);
			}
			exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
			if (reply.body.length > 0) {
				OutputStream out = exchange.getResponseBody();
				out.write(reply.body);
				out.close();
			}
		} catch (Exception e) {
			exchange.sendResponseHeaders(500, -1);
		} finally {
			exchange.close();
		}
	}

	private Handler findHandler(String path) {
		Handler exact = handlers.get(path);
		if (exact != null) {
			return exact;
		}
		String best = null;
		for (String key : handlers.keySet()) {
			if (key.endsWith("/") && path.startsWith(key) && (best == null || key.length() > best.length())) {
				best = key;
			}
		}
		return best == null ? null : handlers.get(best);
	}

	private static Map<String, String> decode(String encoded) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (encoded == null || encoded.isEmpty()) {
			return map;
		}
		for (String pair : encoded.split("&")) {
			int eq = pair.indexOf('=');
			try {
				map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
						URLDecoder.decode(eq < 0 ? "" : pair.substring(eq + 1), "UTF-8"));
			} catch (UnsupportedEncodingException | IllegalArgumentException e) {
				map.put(pair, "");
			}
		}
		return map;
	}
}
