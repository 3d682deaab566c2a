/*
 * Static wrapper around one private SharedPreferences file, plus two kept values, a cooler
 * temperature and a boost figure, each held in memory and in preferences for 30 minutes after its
 * latest set. Every setter commits synchronously. The keep-setters bump a generation counter and
 * schedule a delayed reset through TaskScheduler that acts only if no newer set followed. The
 * getters treat 0 as empty and reload from preferences in that case.
 */
package com.obvivik.cleaner.security.applock.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.obvivik.cleaner.security.applock.app.ApplicationEx;
import com.obvivik.cleaner.security.applock.model.pojo.AppLockItem;
import com.obvivik.cleaner.security.applock.task.TaskScheduler;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class PreferenceStore {

    /**
     * Process-wide static maps keyed by string; ConcurrentHashMap lets threads read and write them
     * without outside locking.
     */
    public static ConcurrentHashMap<String, AppLockItem> cachedItems = new ConcurrentHashMap<>();
    public static ConcurrentHashMap<String, AppLockItem> pendingItems = new ConcurrentHashMap<>();
    public static ConcurrentHashMap<String, AppLockItem> finishedItems = new ConcurrentHashMap<>();

    public static boolean preloadDone = false;

    private static AtomicInteger keepTemperatureValue = new AtomicInteger(0);

    private static AtomicInteger keepBoostValue = new AtomicInteger(0);

    private static final AtomicInteger keepTemperatureGeneration = new AtomicInteger(0);

    private static final AtomicInteger keepBoostGeneration = new AtomicInteger(0);

    private static SharedPreferences preferences = ApplicationEx.getInstance().
            getSharedPreferences("com.mobilesecurity.antivirus_preferences", Context.MODE_PRIVATE);

    public static void setBoolean(String key, boolean value) {
        // commit() blocks until the value is written, so callers on the main thread wait for the
        // disk write.
        preferences.edit().putBoolean(key, value).commit();
    }

    public static void setInt(String key, int value) {
        preferences.edit().putInt(key, value).commit();
    }

    public static void setLong(String key, Long value) {
        preferences.edit().putLong(key, value).commit();
    }

    public static void setString(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public static int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public static long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public static String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public static void setKeepTemperature(final int currentTemp) {
        setInt("last_cooler_temp", currentTemp);
        keepTemperatureValue.set(currentTemp);
        // Each set takes a new generation; e.g. sets at minute 0 (generation 1) and minute 10
        // (generation 2) schedule resets at 30 and 40, and only the one at 40 clears, because the
        // one at 30 sees generation 2.
        final int generation = keepTemperatureGeneration.incrementAndGet();
        // the kept value is reset 30 minutes after the latest set
        TaskScheduler.schedule(30 * 60 * 1000L, new Runnable() {
            @Override
            public void run() {
                if (generation != keepTemperatureGeneration.get()) {
                    return;
                }
                keepTemperatureValue.set(0);
                setInt("last_cooler_temp", 0);
            }
        });
    }

    public static int getKeepTemperature() {
        if (keepTemperatureValue.get() == 0) {
            // 0 counts as nothing kept; if the stored cooler time is over 30 minutes (1,800,000
            // ms) old, the stored temperature is cleared before reloading, so a stale value is not
            // brought back.
            if (System.currentTimeMillis() - getLong("last_cooler_time", 0) > 30 * 60 * 1000L) {
                setInt("last_cooler_temp", 0);
            }

            keepTemperatureValue.set(getInt("last_cooler_temp", 0));
        }

        return keepTemperatureValue.get();
    }

    public static void setKeepBoostPromotion(final int promotion) {
        setInt("last_boost_memory", promotion);
        keepBoostValue.set(promotion);
        final int generation = keepBoostGeneration.incrementAndGet();
        // the kept value is reset 30 minutes after the latest set
        TaskScheduler.schedule(30 * 60 * 1000L, new Runnable() {
            @Override
            public void run() {
                if (generation != keepBoostGeneration.get()) {
                    return;
                }
                keepBoostValue.set(0);
                setInt("last_boost_memory", 0);
            }
        });
    }

    public static int getKeepBoostPromotion() {
        // Unlike the temperature, no age check is made here, so a stored boost value whose
        // scheduled reset never ran is reloaded as is.
        if (keepBoostValue.get() == 0) {
            keepBoostValue.set(getInt("last_boost_memory", 0));
        }

        return keepBoostValue.get();
    }
}
