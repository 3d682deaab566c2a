/*
 * Reads typed values from an org.json object without throwing: each getter returns the stored
 * value, or the caller's default when the key is missing, the value has the wrong type, or base is
 * null.
 */
package com.obvivik.cleaner.security.applock.util;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonUtils {
    public static int getInt(JSONObject base, String name, int defaultValue) {
        try {
            return base.getInt(name);
        } catch (Exception e) {

        } catch (Throwable e) {
        }
        // Reached after any exception or error from the lookup.
        return defaultValue;
    }

    public static JSONObject getJSONObject(JSONObject base, String name, JSONObject defaultValue) {
        try {
            return base.getJSONObject(name);
        } catch (Exception e) {

        } catch (Throwable e) {
        }
        return defaultValue;
    }

    public static JSONArray getJSONArray(JSONObject base, String name, JSONArray defaultValue) {
        try {
            return base.getJSONArray(name);
        } catch (Exception e) {

        } catch (Throwable e) {
        }
        return defaultValue;
    }

}
