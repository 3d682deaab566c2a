/*
 * Stores the SDK's settings in one private SharedPreferences file and offers typed read, write and
 * remove helpers over it, in two forms: one takes an explicit Context, the other uses the
 * application context held weakly by setApplicationContext. The feature methods below (push flags,
 * client id and secret key, time-limited blocks, notification lights and vibration, install and
 * referrer state) are thin wrappers that pick a key and a default and call those helpers. Writes
 * use commit, so they finish before returning. The context-free helpers work only after
 * setApplicationContext; until then writes are dropped and reads return their defaults.
 */
package com.elbelor.sdk.system;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.elbelor.sdk.ui.view.MraidView;
import com.elbelor.sdk.util.DateTimeUtils;
import com.elbelor.sdk.util.VPLog;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class PreferenceHelper {

    private static final String TAG = PreferenceHelper.class.getSimpleName();

    /**
     * Name of the preferences file; every key below and every BLOCK_ key built at runtime lives in
     * it.
     */
    public static final String PREF_SPACE_NAME = "com.elbelor.sdk";
    public static final String PREF_KEY_CLIENT_ID = "CLIENT_ID";
    public static final String PREF_KEY_INSTALLED = "PREF_KEY_INSTALLED";
    public static final String PREF_KEY_VERSION = "PREF_KEY_VERSION_";
    public static final String PREF_KEY_SENT_REFERRER = "PREF_KEY_SENT_REFERRER";
    public static final String PREF_KEY_REFERRER = "PREF_KEY_REFERRER";
    public static final String PREF_KEY_LAST_DEVICEID = "PREF_KEY_LAST_DEVICEID";
    public static final String PREF_KEY_SECRET_KEY = "SECRET_KEY";
    public static final String PREF_KEY_PUSHENABLED = "PREF_KEY_PUSHENABLED";
    public static final String PREF_KEY_PUSHDATA = "PREF_KEY_PUSHDATA";
    public static final String PREF_KEY_PUSH_OPEN_REQUESTED = "PREF_KEY_PUSH_OPEN_REQUESTED";
    public static final String PREF_KEY_VIBRATE_SEQ = "PREF_KEY_VIBRATE_SEQ";
    public static final String PREF_KEY_LED_COLOR = "PREF_KEY_LED_COLOR";
    public static final String PREF_KEY_LED_ON_MS = "PREF_KEY_LED_ON_MS";
    public static final String PREF_KEY_LED_OFF_MS = "PREF_KEY_LED_OFF_MS";
    public static final String PREF_KEY_EVENT_CACHE = "PREF_KEY_EVENT_CACHE";


    /**
     * Held weakly so this static field does not keep the context alive; once the context is
     * collected, get returns null and the context-free helpers behave as if no context had been
     * set.
     */
    private static WeakReference<Context> applicationContextRef;

    public static void setApplicationContext(Context appContext) {
        applicationContextRef = new WeakReference<Context>(appContext);
    }

    /**
     * Returns null both when setApplicationContext was never called and when the referenced
     * context has been collected.
     */
    public static Context getApplicationContext() {
        return (applicationContextRef == null) ? null : applicationContextRef.get();
    }

    /**
     * Function to access shared preferences
     */
    public static SharedPreferences getSharedPreferences() {
        Context appContext = getApplicationContext();
        return getSharedPreferences(appContext);
    }

    // can be accessed before instantiating PreferenceHelper
    public static SharedPreferences getSharedPreferences(Context context) {
        // A null context yields null rather than an exception, and every put, get and remove
        // helper checks for that null before touching the file.
        return (null == context) ? null : context.getSharedPreferences(PREF_SPACE_NAME, Context.MODE_PRIVATE);
    }

    // place string pref
    static void putStringPref(String key, String value) {
        SharedPreferences prefs = getSharedPreferences();
        if (prefs != null) {
            prefs.edit().putString(key, value).commit();
        }
    }

    // can be accessed before instantiating PreferenceHelper
    static void putStringPref(Context context, String key, String value) {
        SharedPreferences prefs = getSharedPreferences(context);
        if (prefs != null) {
            prefs.edit().putString(key, value).commit();
        }
    }

    // load preferences as string
    static String getStringPref(String key, String defaultValue) {
        SharedPreferences prefs = getSharedPreferences();
        String value = defaultValue;
        if (prefs != null) {
            value = prefs.getString(key, defaultValue);
        }
        return value;
    }

    // can be accessed before instantiating PreferenceHelper
    static String getStringPref(Context context, String key, String defaultValue) {
        SharedPreferences prefs = getSharedPreferences(context);
        String value = defaultValue;
        if (prefs != null) {
            value = prefs.getString(key, defaultValue);
        }
        return value;
    }

    // place int pref
    static void putIntPref(String key, int value) {
        SharedPreferences prefs = getSharedPreferences();
        if (prefs != null) {
            prefs.edit().putInt(key, value).commit();
        }
    }

    // can be accessed before instantiating PreferenceHelper
    static void putIntPref(Context context, String key, int value) {
        SharedPreferences prefs = getSharedPreferences(context);
        if (prefs != null) {
            prefs.edit().putInt(key, value).commit();
        }
    }

    // load preferences as int
    static int getIntPref(String key, int defaultValue) {
        SharedPreferences prefs = getSharedPreferences();
        int value = defaultValue;
        if (prefs != null) {
            value = prefs.getInt(key, defaultValue);
        }
        return value;
    }

    // can be accessed before instantiating PreferenceHelper
    static int getIntPref(Context context, String key, int defaultValue) {
        SharedPreferences prefs = getSharedPreferences(context);
        int value = defaultValue;
        if (prefs != null) {
            value = prefs.getInt(key, defaultValue);
        }
        return value;
    }

    // place boolean pref
    static void putBooleanPref(String key, boolean value) {
        SharedPreferences prefs = getSharedPreferences();
        if (prefs != null) {
            prefs.edit().putBoolean(key, value).commit();
        }
    }

    // can be accessed before instantiating PreferenceHelper
    static void putBooleanPref(Context context, String key, boolean value) {
        SharedPreferences prefs = getSharedPreferences(context);
        if (prefs != null) {
            prefs.edit().putBoolean(key, value).commit();
        }
    }

    // load preferences as boolean
    static boolean getBooleanPref(String key, boolean defaultValue) {
        SharedPreferences prefs = getSharedPreferences();
        boolean value = defaultValue;
        if (prefs != null) {
            value = prefs.getBoolean(key, defaultValue);
        }
        return value;
    }

    // can be accessed before instantiating PreferenceHelper
    static boolean getBooleanPref(Context context, String key, boolean defaultValue) {
        SharedPreferences prefs = getSharedPreferences(context);
        boolean value = defaultValue;
        if (prefs != null) {
            value = prefs.getBoolean(key, defaultValue);
        }
        return value;
    }

    // remove preferences
    static void removePref(String key) {
        SharedPreferences prefs = getSharedPreferences();
        if (prefs != null) {
            prefs.edit().remove(key).commit();
        }
    }

    // --------------------------------------------------------------------------------------
    // push open request
    public static boolean isPushOpenRequested(Context context) {
        return getBooleanPref(context, PREF_KEY_PUSH_OPEN_REQUESTED, false);
    }

    public static void setPushOpenRequested(Context context) {
        putBooleanPref(context, PREF_KEY_PUSH_OPEN_REQUESTED, true);
    }

    public static void setPushOpenRequestHandled(Context context) {
        putBooleanPref(context, PREF_KEY_PUSH_OPEN_REQUESTED, false);
    }

    // --------------------------------------------------------------------------------------
    // last installed device id
    public static void setLastDeviceId(String deviceId) {
        // Read back by getLastDeviceId, which returns null until a device id has been stored.
        putStringPref(PREF_KEY_LAST_DEVICEID, deviceId);
    }

    public static String getLastDeviceId() {
        return getStringPref(PREF_KEY_LAST_DEVICEID, null);
    }

    // --------------------------------------------------------------------------------------
    // client id & secret key
    public static String getAndUpdateClientId(String clientId) {
        if (null != clientId && 0 < clientId.length()) {
            PreferenceHelper.putStringPref(PREF_KEY_CLIENT_ID, clientId);
        }
        return PreferenceHelper.getStringPref(PREF_KEY_CLIENT_ID, null);
    }

    /**
     * Same update-then-read rule as getAndUpdateClientId, applied to the secret key.
     */
    public static String getAndUpdateSecretKey(String secretKey) {
        if (null != secretKey && 0 < secretKey.length()) {
            PreferenceHelper.putStringPref(PREF_KEY_SECRET_KEY, secretKey);
        }
        return PreferenceHelper.getStringPref(PREF_KEY_SECRET_KEY, null);
    }

    // --------------------------------------------------------------------------------------
    // blocks
    public static void clearExpiredBlock(Context context) {
        SharedPreferences pref = PreferenceHelper.getSharedPreferences(context);
        Map<String, ?> prefMasp = pref.getAll();
        MraidView.MraidViewListener.Target[] targetValues = new MraidView.MraidViewListener.Target[]{MraidView.MraidViewListener.Target.CAMPAIGN, MraidView.MraidViewListener.Target.CONTENT};

        for (MraidView.MraidViewListener.Target target : targetValues) {
            Set<String> prefKeySet = prefMasp.keySet();
            Iterator<String> itr = prefKeySet.iterator();
            while (itr.hasNext()) {
                String prefKey = itr.next();
                // Matches the BLOCK_%s_%s keys built by saveBlockSetting whenever the target
                // string used there equals target.toString().
                boolean found = prefKey.startsWith("BLOCK_" + target.toString() + "_");
                if (found) {
                    isBlockedUntilUTC(prefKey);
                }
            }
        }
    }

    /**
     * A missing target or id counts as blocked. Otherwise the pair becomes a key, so ("CAMPAIGN",
     * "42") turns into BLOCK_CAMPAIGN_42, and the key overload decides.
     */
    public static boolean isBlockedUntilUTC(String target, String targetId) {
        if (null == target || null == targetId) {
            return true;
        } else {
            VPLog.cp(TAG, "isBlockedUntilUTC(" + target + ", " + targetId + ")");
        }

        String key = String.format("BLOCK_%s_%s", target, targetId);

        return isBlockedUntilUTC(key);
    }

    /**
     * Returns true only while a stored until date exists and has not passed. No stored date means
     * not blocked. A date that DateTimeUtils.isPast reports as past relative to the current UTC
     * timestamp is deleted, so each block expires lazily on its next check.
     */
    public static boolean isBlockedUntilUTC(String key) {
        if (null == key) {
            return true;
        }

        String untilUTCDate = PreferenceHelper.getStringPref(key, null);

        if (null == untilUTCDate) {
            VPLog.cp(TAG, "Not Blocked (" + key + ") untilDate is null");
            return false;
        }

        String nowUTCDate = DateTimeUtils.getCurrentUTCTimestamp();

        boolean timePast = DateTimeUtils.isPast(untilUTCDate, nowUTCDate);
        if (timePast) {
            VPLog.cp(TAG, "Not Blocked (" + key + ")");
            PreferenceHelper.removePref(key);
            // Unblocked
            return false;
        }

        // Blocked
        VPLog.cp(TAG, "Blocked (" + key + ")");
        return true;
    }

    /**
     * Writes untilDate under BLOCK_<target>_<targetId> when block is true and deletes that key
     * otherwise. The date must be in a form DateTimeUtils.isPast can compare with
     * getCurrentUTCTimestamp, because isBlockedUntilUTC compares the two.
     */
    public static void saveBlockSetting(String target, String targetId, boolean block, String untilDate) {
        String key = String.format("BLOCK_%s_%s", target, targetId);
        if (block) {
            VPLog.cp(TAG, "saveBlockSetting : " + key + " = " + untilDate);
            PreferenceHelper.putStringPref(key, untilDate);
        } else {
            VPLog.cp(TAG, "remove saveBlockSetting : " + key);
            PreferenceHelper.removePref(key);
        }
    }

    // --------------------------------------------------------------------------------------
    // Push
    public static boolean isPushEnabled(Context context) {
        // Push counts as enabled when nothing has been stored.
        return getBooleanPref(context, PREF_KEY_PUSHENABLED, true);
    }

    public static void setPushEnable(Context context, boolean enabled) {
        putBooleanPref(context, PREF_KEY_PUSHENABLED, enabled);
    }

    /**
     * Stored under the same key that getReferrer reads and resetInstalled clears.
     */
    public static void setReferrer(Context context, String referrer) {
        putStringPref(context, PREF_KEY_REFERRER, referrer);
    }

    /**
     * Push data is kept as one string under PREF_KEY_PUSHDATA and read back with a null default.
     */
    public static String getPushData(Context context) {
        return getStringPref(context, PREF_KEY_PUSHDATA, null);
    }

    public static void setPushData(Context context, String pushData) {
        putStringPref(context, PREF_KEY_PUSHDATA, pushData);
    }

    /**
     * Lights count as configured only when both the on and off durations are stored and non-zero.
     * With nothing stored, the 0 defaults here give false, even though the on and off getters
     * below would then return 1000.
     */
    public static boolean showNotificationLights(Context context) {
        int onMs = PreferenceHelper.getIntPref(context, PreferenceHelper.PREF_KEY_LED_ON_MS, 0);
        int offMs = PreferenceHelper.getIntPref(context, PreferenceHelper.PREF_KEY_LED_OFF_MS, 0);
        return (0 != onMs && 0 != offMs);
    }

    /**
     * Writes colour, on time and off time as three separate commits; passing 0 for either duration
     * makes showNotificationLights return false.
     */
    public static void setNotificationLights(Context context, int represent, int onMs, int offMs) {
        PreferenceHelper.putIntPref(context, PreferenceHelper.PREF_KEY_LED_COLOR, represent);
        PreferenceHelper.putIntPref(context, PreferenceHelper.PREF_KEY_LED_ON_MS, onMs);
        PreferenceHelper.putIntPref(context, PreferenceHelper.PREF_KEY_LED_OFF_MS, offMs);
    }

    public static int getNotificationLightsColor(Context context) {
        return PreferenceHelper.getIntPref(context, PreferenceHelper.PREF_KEY_LED_COLOR, Color.GREEN); // default color
    }

    public static int getNotificationLightsOnMs(Context context) {
        return PreferenceHelper.getIntPref(context, PreferenceHelper.PREF_KEY_LED_ON_MS, 1000); // default on sec
    }

    public static int getNotificationLightsOffMs(Context context) {
        return PreferenceHelper.getIntPref(context, PreferenceHelper.PREF_KEY_LED_OFF_MS, 1000); // default off sec
    }

    /**
     * True when a non-empty pattern string is stored, which follows a setNotificationVibrate call
     * with a non-empty array.
     */
    public static boolean useNotificationVibrate(Context context) {
        String pattern = PreferenceHelper.getStringPref(context, PreferenceHelper.PREF_KEY_VIBRATE_SEQ, null);
        return (null != pattern && !pattern.isEmpty());
    }

    /**
     * Parses the comma-separated string written by setNotificationVibrate back into numbers, so
     * "0,500,200" gives {0, 500, 200}. Returns null when no pattern is stored; any element that is
     * not a plain long makes Long.parseLong throw NumberFormatException.
     */
    public static long[] getNotificationVibratePattern(Context context) {
        long[] patternArr = null;
        String pattern = PreferenceHelper.getStringPref(context, PreferenceHelper.PREF_KEY_VIBRATE_SEQ, null);
        if (null != pattern && !pattern.isEmpty()) {
            String[] elements = pattern.split(",");
            patternArr = new long[elements.length];
            for (int i = 0; i < elements.length; i++) {
                patternArr[i] = Long.parseLong(elements[i]);
            }
        }
        return patternArr;
    }

    /**
     * Joins the array with commas, so {0, 500, 200} is stored as "0,500,200". A null or empty
     * array stores null instead, which useNotificationVibrate reads as off.
     */
    public static void setNotificationVibrate(Context context, long[] pattern) {
        if (null != pattern && 0 != pattern.length) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < pattern.length; i++) {
                if (0 != i) {
                    sb.append(",");
                }
                sb.append(String.valueOf(pattern[i]));
            }

            PreferenceHelper.putStringPref(context, PreferenceHelper.PREF_KEY_VIBRATE_SEQ, sb.toString());
        } else {
            PreferenceHelper.putStringPref(context, PreferenceHelper.PREF_KEY_VIBRATE_SEQ, null);
        }
    }

    // --------------------------------------------------------------------------------------
    // Installed
    public static void resetInstalled() {
        // Clears the installed flag, saved version, sent-referrer flag and referrer in one commit,
        // so hasSavedInstalled, getSavedVersion, hasSentReferrer and getReferrer return their
        // defaults afterwards. It reaches the file through the application context, which must
        // already be set.
        SharedPreferences pref = PreferenceHelper.getSharedPreferences();
        pref.edit()
                .remove(PreferenceHelper.PREF_KEY_INSTALLED)
                .remove(PreferenceHelper.PREF_KEY_VERSION)
                .remove(PreferenceHelper.PREF_KEY_SENT_REFERRER)
                .remove(PreferenceHelper.PREF_KEY_REFERRER)
                .commit();
    }

    public static boolean hasSavedInstalled() {
        return PreferenceHelper.getBooleanPref(PreferenceHelper.PREF_KEY_INSTALLED, false);
    }

    public static String getSavedVersion() {
        return PreferenceHelper.getStringPref(PreferenceHelper.PREF_KEY_VERSION, null);
    }

    /**
     * Marks the referrer as sent; resetInstalled clears the mark.
     */
    public static void saveSentReferrer() {
        PreferenceHelper.putBooleanPref(PreferenceHelper.PREF_KEY_SENT_REFERRER, true);
    }

    public static boolean hasSentReferrer() {
        return PreferenceHelper.getBooleanPref(PreferenceHelper.PREF_KEY_SENT_REFERRER, false);
    }

    public static String getReferrer() {
        return PreferenceHelper.getStringPref(PreferenceHelper.PREF_KEY_REFERRER, null);
    }

    /**
     * Records the installed flag together with the application version from AppInfo in one commit,
     * which getSavedVersion then returns. Like resetInstalled, it needs the application context to
     * be set already.
     */
    public static void saveInstalled() {
        SharedPreferences pref = PreferenceHelper.getSharedPreferences();
        String version = AppInfo.getApplicationVersion();
        pref.edit()
                .putBoolean(PreferenceHelper.PREF_KEY_INSTALLED, true)
                .putString(PreferenceHelper.PREF_KEY_VERSION, version)
                .commit();
    }

}
