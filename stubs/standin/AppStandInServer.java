// Stand-in for the app's own server (config, retention and activity reports, scan-result upload,
// update check; not reachable here): a small HTTP server on 127.0.0.1 (port chosen at start) that
// the app's "server_base_url" setting points at. It records every request and answers:
//   POST /config/update     {"data":{...}} with the config it holds (standin/app_config.json)
//   POST /report/retention  0
//   POST /report/activity   0
//   POST /scan/upload       {"code":0,"received":<apps>} (the body must carry an "apps" array)
//   GET  /update/check?package=..&versionCode=..  the newest version held for the package
//        (standin/app_update.json) when it is above versionCode, else 204
// A POST body that is not a JSON object gets 400; other paths 404.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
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
import java.util.concurrent.Executors;

public class AppStandInServer {
    public static final String CONFIG_PATH = "/config/update";
    public static final String RETENTION_PATH = "/report/retention";
    public static final String ACTIVITY_PATH = "/report/activity";
    public static final String UPLOAD_PATH = "/scan/upload";
    public static final String UPDATE_PATH = "/update/check";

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
            return method + " " + path + (query == null ? "" : "?" + query) + (body.isEmpty() ? "" : " " + body);
        }
    }

    private final List<Request> requests = new ArrayList<>();
    private volatile JSONObject config;
    private volatile JSONObject updates;
    private HttpServer server;

    public AppStandInServer() {
        try {
            config = new JSONObject(readResource("app_config.json"));
            updates = new JSONObject(readResource("app_update.json"));
        } catch (JSONException | IOException e) {
            throw new IllegalStateException("stand-in data files unreadable", e);
        }
    }

    /** Replaces the config served (the object inside "data"). */
    public void setConfig(JSONObject data) {
        config = data;
    }

    public JSONObject getConfig() {
        return config;
    }

    public synchronized AppStandInServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "AppStandInServer");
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

    /** e.g. "http://127.0.0.1:43117/": the value for the app's "server_base_url". */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Every request so far, in arrival order. */
    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** The requests so far to one path. */
    public List<Request> requests(String path) {
        List<Request> found = new ArrayList<>();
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
                    exchange.getRequestURI().getRawQuery(), new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            synchronized (requests) {
                requests.add(request);
            }
            answer(exchange, request);
        } catch (RuntimeException | JSONException e) {
            send(exchange, 500, "");
        } finally {
            exchange.close();
        }
    }

    private void answer(HttpExchange exchange, Request request) throws IOException, JSONException {
        if ("GET".equals(request.method) && UPDATE_PATH.equals(request.path)) {
            JSONObject newest = newestUpdate(decode(request.query));
            if (newest == null) {
                send(exchange, 204, "");
            } else {
                send(exchange, 200, newest.toString());
            }
            return;
        }
        if (!"POST".equals(request.method)) {
            send(exchange, 404, "");
            return;
        }
        JSONObject body = request.json();
        boolean known = CONFIG_PATH.equals(request.path) || RETENTION_PATH.equals(request.path)
                || ACTIVITY_PATH.equals(request.path) || UPLOAD_PATH.equals(request.path);
        if (!known) {
            send(exchange, 404, "");
        } else if (body == null) {
            send(exchange, 400, "");
        } else if (CONFIG_PATH.equals(request.path)) {
            send(exchange, 200, new JSONObject().put("data", config).toString());
        } else if (UPLOAD_PATH.equals(request.path)) {
            JSONArray apps = body.optJSONArray("apps");
            if (apps == null) {
                send(exchange, 400, "");
            } else {
                send(exchange, 200, new JSONObject().put("code", 0).put("received", apps.length()).toString());
            }
        } else {
            send(exchange, 200, "0");
        }
    }

    /**
     * app_update.json maps a package name to the versions held for it; the one with the highest
     * versionCode is offered when it is above the installed one. A "url" starting with "/" is
     * taken relative to this server.
     */
    private JSONObject newestUpdate(Map<String, String> params) throws JSONException {
        JSONArray versions = updates.optJSONArray(String.valueOf(params.get("package")));
        int installed;
        try {
            installed = Integer.parseInt(String.valueOf(params.get("versionCode")));
        } catch (NumberFormatException e) {
            return null;
        }
        JSONObject newest = null;
        for (int i = 0; versions != null && i < versions.length(); i++) {
            JSONObject version = versions.getJSONObject(i);
            if (newest == null || version.getInt("versionCode") > newest.getInt("versionCode")) {
                newest = version;
            }
        }
        if (newest == null || newest.getInt("versionCode") <= installed) {
            return null;
        }
        JSONObject offered = new JSONObject(newest.toString());
        String url = offered.optString("url", "");
        if (url.startsWith("/")) {
            offered.put("url", baseUrl() + url.substring(1));
        }
        return offered;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > 0) {
            exchange.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
        }
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        }
    }

    private static Map<String, String> decode(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        if (query == null) {
            return params;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            try {
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                params.put(name, value);
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return params;
    }

    private static String readResource(String name) throws IOException {
        InputStream in = AppStandInServer.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("missing resource standin/" + name);
        }
        try {
            return new String(readAll(in), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Starts the server and prints its base URL; it runs until the process is stopped. */
    public static void main(String[] args) throws Exception {
        AppStandInServer server = new AppStandInServer().start();
        System.out.println(server.baseUrl());
        System.out.flush();
        Thread.currentThread().join();
    }
}
