package com.obvivik.cleaner.security.applock.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.obvivik.cleaner.security.applock.app.ApplicationEx;

import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reset to false by ConfigResponseHandler on both response paths.
 */
public class ServerConfig {
    static AtomicBoolean loading = new AtomicBoolean(false);

    /**
     * The callback is optional; a null callback is ignored here and in notifyFailure.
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



    public static void sendUpdateRequestPost(ConfigCallback cb) {

    }

    /**
     * Builds the update_controller request body. If getVersionCode returns null, org.json's put
     * removes "client_version", so the key is absent.
     */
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

    /**
     * The ID of the device's default zone, such as "UTC".
     */
    private static String getTimeZoneId() {
        TimeZone tz = TimeZone.getDefault();
        return tz.getID();
    }

    /**
     * versionCode as a decimal string, or null if the package lookup fails.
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
