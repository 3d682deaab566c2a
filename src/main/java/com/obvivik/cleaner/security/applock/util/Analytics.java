package com.obvivik.cleaner.security.applock.util;

import android.content.Context;
import android.os.SystemClock;

import com.obvivik.cleaner.security.applock.log.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Usage statistics. No analytics service is reachable, so sessions and events go to the log
 * (tag "analytics"); a timed event logs its duration when it ends.
 */
public class Analytics {
    private static final String TAG = "analytics";

    /**
     * Start time (elapsed realtime, ms) of each open timed event, by name.
     */
    private static final Map<String, Long> timedEvents = new ConcurrentHashMap<>();

    public static void initStatisticSys() {
        Logger.d(TAG, "statistics ready");
    }

    public static void onStartSession(Context context) {
        Logger.d(TAG, "session start: " + context.getClass().getSimpleName());
    }

    public static void onEndSession(Context context) {
        Logger.d(TAG, "session end: " + context.getClass().getSimpleName());
    }

    public static void logEvent(String event) {
        Logger.d(TAG, "event: " + event);
    }

    /**
     * With timed true the event stays open until endTimedEvent with the same name.
     */
    public static void logEvent(String event, boolean timed) {
        if (timed) {
            timedEvents.put(event, SystemClock.elapsedRealtime());
            Logger.d(TAG, "timed event start: " + event);
        } else {
            logEvent(event);
        }
    }

    public static void logEvent(String event, Map<String, String> params) {
        Logger.d(TAG, "event: " + event + " " + params);
    }

    public static void endTimedEvent(String event) {
        Long start = timedEvents.remove(event);
        if (start == null) {
            Logger.d(TAG, "timed event end without start: " + event);
        } else {
            Logger.d(TAG, "timed event end: " + event + " " + (SystemClock.elapsedRealtime() - start) + " ms");
        }
    }
}
