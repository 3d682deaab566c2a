// Stand-in for the app's own server (config, retention and activity reports, scan-result upload,
// update check; not reachable here): a small HTTP server on 127.0.0.1 (port chosen at start) that
// the app's "server_base_url" setting points at; SdkStandInServer's server, without the SDK's paths,
// carrying these. It records every request and answers:
//   POST /config/update     {"data":{...}} with the config it holds (standin/app_config.json)
//   POST /report/retention  0
//   POST /report/activity   0
//   POST /scan/upload       {"code":0,"received":<apps>} (the body must carry an "apps" array)
//   GET  /update/check?package=..&versionCode=..  the newest version held for the package
//        (standin/app_update.json) when it is above versionCode, else 204
// A POST body that is not a JSON object gets 400; other paths 404.
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class AppStandInServer extends SdkStandInServer {
    public static final String CONFIG_PATH = "/config/update";
    public static final String RETENTION_PATH = "/report/retention";
    public static final String ACTIVITY_PATH = "/report/activity";
    public static final String UPLOAD_PATH = "/scan/upload";
    public static final String UPDATE_PATH = "/update/check";

    private volatile JSONObject config;
    private volatile JSONObject updates;

    public AppStandInServer() {
        super(false);
        try {
            config = new JSONObject(readResource("app_config.json"));
            updates = new JSONObject(readResource("app_update.json"));
        } catch (JSONException | IOException e) {
            throw new IllegalStateException("stand-in data files unreadable", e);
        }
        handle("/", request -> reply(404, ""));
        handle(UPDATE_PATH, request -> "GET".equals(request.method) ? newestUpdate(request.queryParams()) : reply(404, ""));
        handle(CONFIG_PATH, post(request -> reply(200, new JSONObject().put("data", config).toString())));
        handle(RETENTION_PATH, post(request -> reply(200, "0")));
        handle(ACTIVITY_PATH, post(request -> reply(200, "0")));
        handle(UPLOAD_PATH, post(request -> {
            JSONArray apps = request.json().optJSONArray("apps");
            return apps == null ? reply(400, "") : reply(200, new JSONObject().put("code", 0).put("received", apps.length()).toString());
        }));
    }

    /** Replaces the config served (the object inside "data"). */
    public void setConfig(JSONObject data) {
        config = data;
    }

    public JSONObject getConfig() {
        return config;
    }

    @Override
    public synchronized AppStandInServer start() throws IOException {
        super.start();
        return this;
    }

    /** e.g. "http://127.0.0.1:43117/": the value for the app's "server_base_url". */
    @Override
    public String baseUrl() {
        return super.baseUrl() + "/";
    }

    /** A POST path: other methods get 404, a body that is not a JSON object 400. */
    private static Handler post(Handler handler) {
        return request -> !"POST".equals(request.method) ? reply(404, "") : request.json() == null ? reply(400, "") : handler.handle(request);
    }

    /**
     * app_update.json maps a package name to the versions held for it; the one with the highest
     * versionCode is offered when it is above the installed one. A "url" starting with "/" is
     * taken relative to this server.
     */
    private Reply newestUpdate(Map<String, String> params) throws JSONException {
        JSONArray versions = updates.optJSONArray(String.valueOf(params.get("package")));
        int installed;
        try {
            installed = Integer.parseInt(String.valueOf(params.get("versionCode")));
        } catch (NumberFormatException e) {
            return reply(204, "");
        }
        JSONObject newest = null;
        for (int i = 0; versions != null && i < versions.length(); i++) {
            JSONObject version = versions.getJSONObject(i);
            if (newest == null || version.getInt("versionCode") > newest.getInt("versionCode")) {
                newest = version;
            }
        }
        if (newest == null || newest.getInt("versionCode") <= installed) {
            return reply(204, "");
        }
        JSONObject offered = new JSONObject(newest.toString());
        String url = offered.optString("url", "");
        if (url.startsWith("/")) {
            offered.put("url", baseUrl() + url.substring(1));
        }
        return reply(200, offered.toString());
    }

    private static Reply reply(int status, String body) {
        return new Reply(status, body.isEmpty() ? null : body.startsWith("{") ? "application/json; charset=utf-8" : "text/plain; charset=utf-8", body);
    }

    private static String readResource(String name) throws IOException {
        InputStream in = AppStandInServer.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("missing resource standin/" + name);
        }
        try {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    /** Starts the server and prints its base URL; it runs until the process is stopped. */
    public static void main(String[] args) throws Exception {
        AppStandInServer server = new AppStandInServer().start();
        System.out.println(server.baseUrl());
        System.out.flush();
        Thread.currentThread().join();
    }
}
