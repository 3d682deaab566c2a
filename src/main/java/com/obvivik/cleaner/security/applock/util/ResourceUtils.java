package com.obvivik.cleaner.security.applock.util;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.obvivik.cleaner.security.applock.app.ApplicationEx;

/**
 * Resources of the application, for code that has no Context at hand.
 */
public class ResourceUtils {
    /**
     * Bundled font under src/main/assets.
     */
    private static final String FONT_PRODUCT_SANS_REGULAR = "fonts/ProductSans-Regular.ttf";

    public static String getString(int resId) {
        return ApplicationEx.getInstance().getResources().getString(resId);
    }

    public static int getColor(int resId) {
        return ApplicationEx.getInstance().getResources().getColor(resId);
    }

    public static Drawable getDrawable(int resId) {
        return ApplicationEx.getInstance().getResources().getDrawable(resId);
    }

    /**
     * The system's default app icon, for apps whose own icon is unknown.
     */
    public static Drawable getDefaultIcon() {
        return ApplicationEx.getInstance().getPackageManager().getDefaultActivityIcon();
    }

    public static Typeface getFontProductScansRegular() {
        return Typeface.createFromAsset(ApplicationEx.getInstance().getAssets(), FONT_PRODUCT_SANS_REGULAR);
    }
}
