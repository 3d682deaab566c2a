// Stand-in for the app-update client library (not served here). It asks the app's update endpoint for a
// version newer than the installed one and opens the offered URL.
//   GET <base>/update/check?package=<packageName>&versionCode=<installed versionCode>
//   200 {"versionCode":int, "title":str, "description":str, "url":str, "googlePlay":bool (optional)}
// Any other status, a bad body or a versionCode not above the installed one means "no update".
// <base> comes from setBaseUrl(), else the system property "app.server.url", else the app's string resource
// "server_base_url"; without one there is nothing to ask.
package com.updater.sdk.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.update.client.model.UpdateInfo;

import org.json.JSONObject;

import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AdBanner {
    private static final String TAG = "AdBanner";
    public static final String UPDATE_PATH = "update/check";

    private static String baseUrl;

    private final Context context;
    private UpdateInfo updateInfo;

    public AdBanner(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static void setBaseUrl(String url) {
        baseUrl = url;
    }

    private String resolveBaseUrl() {
        if (baseUrl != null && !baseUrl.isEmpty()) {
            return baseUrl;
        }
        String property = System.getProperty("app.server.url");
        if (property != null && !property.isEmpty()) {
            return property;
        }
        int id = context.getResources().getIdentifier("server_base_url", "string", context.getPackageName());
        return id != 0 ? context.getString(id) : null;
    }

    /**
     * Blocking: asks the update endpoint (call it off the main thread). Returns true when a newer
     * version is offered; getUpdateInfo() then describes it.
     */
    public boolean checkUpdate() {
        updateInfo = null;
        String base = resolveBaseUrl();
        HttpUrl root = base == null ? null : HttpUrl.parse(base);
        if (root == null) {
            Log.d(TAG, "no update server set");
            return false;
        }
        try {
            int installed = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionCode;
            HttpUrl url = root.newBuilder()
                    .addPathSegments(UPDATE_PATH)
                    .addQueryParameter("package", context.getPackageName())
                    .addQueryParameter("versionCode", String.valueOf(installed))
                    .build();
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .build();
            Response response = client.newCall(new Request.Builder().url(url).get().build()).execute();
            try {
                if (response.code() != 200 || response.body() == null) {
                    return false;
                }
                JSONObject json = new JSONObject(response.body().string());
                int offered = json.getInt("versionCode");
                if (offered <= installed) {
                    return false;
                }
                updateInfo = new UpdateInfo(offered, json.optString("title", null),
                        json.optString("description", null), json.optString("url", null),
                        json.optBoolean("googlePlay", false));
                return true;
            } finally {
                response.close();
            }
        } catch (Exception e) {
            Log.d(TAG, "update check failed: " + e);
            return false;
        }
    }

    public UpdateInfo getUpdateInfo() {
        return updateInfo;
    }

    /** Opens the offered URL (a store page or a download link) in whatever app views it. */
    public void update() {
        if (updateInfo == null || updateInfo.getUrl() == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(updateInfo.getUrl()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
