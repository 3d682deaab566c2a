/*
 * Converts density-independent sizes to pixels using the screen density captured once by init.
 * convertDipToPixel keeps working before init by assuming a factor of 2, while the
 * from…DensityPixel methods throw a RuntimeException until init has run.
 */
package com.elbelor.sdk.util;

import android.content.Context;
import android.util.DisplayMetrics;

public final class DipUtils {

    public static final float LOW_DENSITY = 0.75f;
    public static final float MEDIUM_DENSITY = 1.0f;
    public static final float HIGH_DENSITY = 1.5f;
    public static final float XHIGH_DENSITY = 2.0f;
    public static final float XXHIGH_DENSITY = 3.0f;
    public static final float XXXHIGH_DENSITY = 4.0f;

    public static final int DENSITY_LOW = DisplayMetrics.DENSITY_LOW;
    public static final int DENSITY_MEDIUM = DisplayMetrics.DENSITY_MEDIUM;
    public static final int DENSITY_TV = DisplayMetrics.DENSITY_TV;
    public static final int DENSITY_HIGH = DisplayMetrics.DENSITY_HIGH;
    public static final int DENSITY_XHIGH = DisplayMetrics.DENSITY_XHIGH;
    public static final int DENSITY_XXHIGH = DisplayMetrics.DENSITY_XXHIGH;
    public static final int DENSITY_XXXHIGH = DisplayMetrics.DENSITY_XXXHIGH;
    public static final int DENSITY_DEFAULT = DENSITY_MEDIUM;

    /**
     * Display density factor, e.g. 2.0 on an xhdpi screen; 0 means init has not run.
     */
    public static float scale = 0.0f;
    public static int density;

    private static boolean initialized = false;

    public static void init(Context context) {
        // Only the first call reads the display metrics; later calls, even with another Context,
        // change nothing.
        if (!initialized) {
            scale = context.getResources().getDisplayMetrics().density;
            density = context.getResources().getDisplayMetrics().densityDpi;
            initialized = true;
        }
    }
    
    // 320 에 기준이라서 고해상도 단말에서는 딱맞지는 않을 수 있음.
    public static int convertDipToPixel(double dip) {
        try {
            // The cast truncates: 1.5 dp at scale 1.5 is 2.25, giving 2 px.
            return (int) _convertDipToPixel(dip);
        } catch (RuntimeException e) {
            // Without init, 320/160 gives a factor of 2, so 36 dp becomes 72 px.
            return (int) ((320.0 / DENSITY_DEFAULT) * dip);
        }
    }

    private static double _convertDipToPixel(double dip) throws RuntimeException {
        if (scale == 0.0f) {
            throw new RuntimeException("DipUtils.init(Context) must be called at least 1");
        }

        return scale * dip;
    }
    
    public static int convertPixelToCurrentDip(double pixel) {
    	// Adding 0.5 before the cast rounds to the nearest dp: 45 px at scale 2 is 22.5, giving
    	// 23.
    	return (int) (( pixel / scale ) + 0.5);
    }

    /**
     * Each from…DensityPixel method treats px as measured on a screen of that density, converts it
     * to dp, rescales to the current density and rounds; fromHighDensityPixel(30) at scale 2 is
     * 30/1.5 = 20 dp, then 40 px.
     */
    public static int fromMediumDensityPixel(int px) throws RuntimeException {
        return (int) (_convertDipToPixel(px / MEDIUM_DENSITY) + 0.5f);
    }

    public static int fromHighDensityPixel(int px) throws RuntimeException {
        return (int) (_convertDipToPixel(px / HIGH_DENSITY) + 0.5f);
    }

    public static int fromLowDensityPixel(int px) throws RuntimeException {
        return (int) (_convertDipToPixel(px / LOW_DENSITY) + 0.5f);
    }

    public static int fromXHighDensityPixel(int px) throws RuntimeException {
        return (int) (_convertDipToPixel(px / XHIGH_DENSITY) + 0.5f);
    }

    public static int fromXXHighDensityPixel(int px) throws RuntimeException {
        return (int) (_convertDipToPixel(px / XXHIGH_DENSITY) + 0.5f);
    }

    public static int fromXXXHighDensityPixel(int px) throws RuntimeException {
        return (int) (_convertDipToPixel(px / XXXHIGH_DENSITY) + 0.5f);
    }
}
