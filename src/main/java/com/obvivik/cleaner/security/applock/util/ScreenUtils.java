/*
 * Reads display metrics, power state, orientation and data-partition usage through the
 * ApplicationEx singleton, so callers need no Context. The one exception is dpToPx, which takes
 * its Resources from the caller.
 */
package com.obvivik.cleaner.security.applock.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.util.DisplayMetrics;

import com.obvivik.cleaner.security.applock.app.ApplicationEx;

/**
 * Display metrics and screen state of the device.
 */
public class ScreenUtils {

    /**
     * Fetched on every call rather than cached, so each result reflects the current Resources.
     */
    private static DisplayMetrics metrics() {
        return ApplicationEx.getInstance().getResources().getDisplayMetrics();
    }

    /**
     * Rounds to the nearest pixel. For example, at density 2.75, 48 dp gives 132 px and 1 dp gives
     * 2.75, which rounds to 3.
     */
    public static int dp2Px(int dp) {
        return Math.round(dp * metrics().density);
    }

    /**
     * Not rounded, so the result can be fractional: 45 px at density 2 gives 22.5.
     */
    public static float px2Dp(int px) {
        return px / metrics().density;
    }

    public static int dpToPx(int dp, Resources resources) {
        return Math.round(dp * resources.getDisplayMetrics().density);
    }

    public static int getScreenWidth() {
        return metrics().widthPixels;
    }

    public static int getScreenHeight() {
        return metrics().heightPixels;
    }

    public static boolean isScreenOn() {
        PowerManager powerManager = (PowerManager) ApplicationEx.getInstance().getSystemService(Context.POWER_SERVICE);
        return powerManager.isInteractive();
    }

    public static boolean isScreenLandscap() {
        return ApplicationEx.getInstance().getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Used share of the internal storage (the data partition), 0 to 100.
     */
    public static float storagePercent() {
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        long total = statFs.getTotalBytes();
        // Guards the division below against a zero total.
        if (total <= 0) {
            return 0;
        }
        // Multiplying by 100f makes the arithmetic float. For example, with 64 GB total and 16 GB
        // available, the result is 48 * 100 / 64 = 75.
        return (total - statFs.getAvailableBytes()) * 100f / total;
    }
}
