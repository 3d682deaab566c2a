/*
 * Builds the common JSON fields for reported events and resolves the distribution channel those
 * events carry, preferring a stored preference, then the manifest meta-data, then a default.
 */
package com.obvivik.cleaner.security.applock.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.obvivik.cleaner.security.applock.app.ApplicationEx;
import com.obvivik.cleaner.security.applock.manager.PreferenceStore;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportParams {
    public static JSONObject getBasicParam(String eventName) {
        JSONObject json = new JSONObject();
        // A JSONException stops filling at the failing key; the object built so far is still
        // returned.
        try {
            json.put("type", eventName);
            json.put("pkg_name", ApplicationEx.getInstance().getPackageName());
            String androidId = Settings.Secure.getString(ApplicationEx.getInstance().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            json.put("android_id", androidId);
            json.put("ver", 1);
            json.put("os_ver", DeviceUtils.getOSVersion());
            json.put("ch", getChannel(ApplicationEx.getInstance()));
            json.put("api_level", Build.VERSION.SDK_INT);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public static String getChannel(Context context) {
        String channel = PreferenceStore.getString("channel","");
        String defaultChannel = "googleplay";
        //to judge if AndroidManifest file has user channel defined
        if ("".equals(channel)) {
            ApplicationInfo appInfo = null;
            try {
                appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                channel = appInfo.metaData != null ? appInfo.metaData.getString("channel", "") : "";
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Both an empty result and the literal string "null" become "googleplay"; e.g. no
        // preference and no meta-data gives "googleplay", while meta-data "beta" passes through
        // unchanged.
        if(!channel.equals("")){
            if("null".equals(channel)){
                channel = defaultChannel;
            }
        }else{
            channel = defaultChannel;
        }
        return channel;
    }
}
