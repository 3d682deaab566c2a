/*
 * Fetches remote config by POSTing a JSON description of the device and app to a configurable
 * server, with results delivered through a ConfigCallback. sendUpdateRequestPost guards with the
 * shared loading flag, builds the body in buildRequestParams and hands it to postJson with a
 * ConfigResponseHandler; postJson resolves the base URL from preferences or resources, runs the
 * request synchronously on one lazily created OkHttpClient, and forwards the response or failure
 * to the handler, which clears the flag.
 */
package com.obvivik.cleaner.security.applock.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.obvivik.cleaner.security.applock.R;
import com.obvivik.cleaner.security.applock.app.ApplicationEx;
import com.obvivik.cleaner.security.applock.log.Logger;
import com.obvivik.cleaner.security.applock.manager.PreferenceStore;

import java.io.IOException;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerConfig {
    /**
     * Package-private so ConfigResponseHandler can reset it; true while a config request is in
     * flight.
     */
    static AtomicBoolean loading = new AtomicBoolean(false);

    /**
     * Paths below the server base URL.
     */
    public static final String CONFIG_PATH = "config/update";

    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");
    private static OkHttpClient httpClient;

    /**
     * A null callback is ignored here and in notifyFailure, so callers may pass null to
     * sendUpdateRequestPost.
     */
    static void notifySuccess(ConfigCallback callback) {
        if (callback != null) {
            callback.onDataUpdated(true, null);
        }
    }

    static void notifyFailure(ConfigCallback callback, String msg) {
        if (callback != null) {
            callback.onDataUpdated(false, msg);
        }
    }



    /**
     * One request at a time: while one is in flight, further calls return without a request.
     * ConfigResponseHandler clears the flag on both of its paths.
     */
    public static void sendUpdateRequestPost(ConfigCallback cb) {
        // compareAndSet makes the check and the claim one atomic step, so of two simultaneous
        // callers exactly one proceeds.
        if (!loading.compareAndSet(false, true)) {
            return;
        }
        postJson(CONFIG_PATH, buildRequestParams(), new ConfigResponseHandler(cb));
    }

    /**
     * The app server's base URL: the "server_base_url" preference, else the string resource of
     * that name (empty by default, so no server is asked).
     */
    public static String getServerBaseUrl() {
        return PreferenceStore.getString("server_base_url", ResourceUtils.getString(R.string.server_base_url));
    }

    /**
     * Posts body as JSON to path below the server base URL on the calling thread, then hands the
     * response (or the failure) to callback. Without a usable base URL no request is made and
     * callback takes its failure path.
     */
    public static void postJson(String path, JSONObject body, Callback callback) {
        String baseUrl = getServerBaseUrl();
        // HttpUrl.parse returns null for text it cannot read as an http or https URL, which sends
        // a malformed setting down the same early-failure path as a missing one.
        HttpUrl base = baseUrl == null ? null : HttpUrl.parse(baseUrl);
        if (base == null) {
            // No Call exists yet, so the handler receives null for it.
            callback.onFailure(null, new IOException("no server base url"));
            return;
        }
        // addPathSegments splits on "/", so "config/update" appends two segments after the base
        // path.
        HttpUrl url = base.newBuilder().addPathSegments(path).build();
        Request request = new Request.Builder().url(url).post(RequestBody.create(JSON_TYPE, body.toString())).build();
        Call call = getHttpClient().newCall(request);
        Response response;
        try {
            // execute() blocks the calling thread until the response headers arrive or an I/O
            // error occurs.
            response = call.execute();
        } catch (IOException e) {
            callback.onFailure(call, e);
            return;
        }
        try {
            // The response is closed in finally after the handler returns or throws, releasing its
            // connection; the handler must read the body before returning.
            callback.onResponse(call, response);
        } catch (IOException e) {
            Logger.error(e);
        } finally {
            response.close();
        }
    }

    /**
     * Synchronized so concurrent first callers share one client rather than each creating their
     * own.
     */
    private static synchronized OkHttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = new OkHttpClient();
        }
        return httpClient;
    }

    private static JSONObject buildRequestParams() {
        JSONObject requestJson = new JSONObject();
        try {
            String androidId = Settings.Secure.getString(ApplicationEx.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
            String timezone = getTimeZoneId();
            String versionCode = getVersionCode(ApplicationEx.getInstance());
            requestJson.put("android_id", androidId);
            requestJson.put("userId","1");
            requestJson.put("ch", "test_ch");
            requestJson.put("sub_ch", "test_sub_ch");
            requestJson.put("client_version",versionCode);
            requestJson.put("os_version","1.1.1");
            requestJson.put("api_level", Build.VERSION.SDK_INT);
            requestJson.put("timezone",timezone);
            requestJson.put("type", "update_controller");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return requestJson;
    }

    private static String getTimeZoneId() {
        TimeZone tz = TimeZone.getDefault();
        return tz.getID();
    }

    /**
     * Returns null when the package lookup fails; otherwise the integer versionCode as text, e.g.
     * 42 becomes "42".
     */
    private static String getVersionCode(Context context) {
        PackageManager manager = context.getPackageManager();
        String version = null;
        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            version = info.versionCode + "";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    public interface ConfigCallback {
        void onDataUpdated(boolean success, String msg);
    }

}
