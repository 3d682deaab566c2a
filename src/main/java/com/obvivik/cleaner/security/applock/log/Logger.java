/*
 * Wraps android.util.Log behind one static enabled switch, so debug, error and info output can all
 * be silenced at once, and adds a helper that logs an exception's message with a caller location.
 */
package com.obvivik.cleaner.security.applock.log;

import android.util.Log;

/**
 * 日志写入工具
 */
public class Logger {
    private static boolean enabled = true;

    public static void d(String tag, String message) {
        if (enabled) {
            Log.d(tag, message);
        }
    }

    public static void e(String tag, String message) {
        if (enabled) {
            Log.e(tag, message);
        }
    }

    public static void error(Exception e) {
        if (enabled) {
            // Goes through d() at debug level under the tag "error", not through e(); a null
            // message is appended as the text "null".
            d("error", DebugUtils.getFileLineMethod(2) + e.getMessage());
        }
    }

    public static void i(String tag, String message) {
        if (enabled) {
            Log.i(tag, message);
        }
    }
}
