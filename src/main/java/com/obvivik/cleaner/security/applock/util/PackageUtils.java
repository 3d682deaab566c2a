package com.obvivik.cleaner.security.applock.util;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;

import com.obvivik.cleaner.security.applock.app.ApplicationEx;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Icons, labels and states of installed packages, read from the PackageManager. Icons are cached
 * until releaseIconCache.
 */
public class PackageUtils {

    private static final ConcurrentHashMap<String, Drawable> iconCache = new ConcurrentHashMap<>();

    private static PackageManager packageManager() {
        return ApplicationEx.getInstance().getPackageManager();
    }

    private static ApplicationInfo applicationInfo(String packageName) {
        if (packageName == null) {
            return null;
        }
        try {
            return packageManager().getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static Drawable getPackageIcon(String packageName) {
        return getPackageIcon(packageName, true);
    }

    /**
     * The app's icon; for a package that is not installed, the default app icon when useDefault
     * is true, otherwise null.
     */
    public static Drawable getPackageIcon(String packageName, boolean useDefault) {
        Drawable icon = packageName == null ? null : iconCache.get(packageName);
        if (icon == null) {
            ApplicationInfo info = applicationInfo(packageName);
            if (info != null) {
                icon = info.loadIcon(packageManager());
                if (icon != null) {
                    iconCache.put(packageName, icon);
                }
            }
        }
        if (icon == null && useDefault) {
            icon = ResourceUtils.getDefaultIcon();
        }
        return icon;
    }

    /**
     * The icon drawn into a bitmap (for RemoteViews); null when there is nothing to draw.
     */
    public static Bitmap getPackageBitmapIcon(String packageName) {
        Drawable icon = getPackageIcon(packageName, true);
        if (icon == null) {
            return null;
        }
        if (icon instanceof BitmapDrawable && ((BitmapDrawable) icon).getBitmap() != null) {
            return ((BitmapDrawable) icon).getBitmap();
        }
        int width = icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : ScreenUtils.dp2Px(48);
        int height = icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : ScreenUtils.dp2Px(48);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        icon.setBounds(0, 0, width, height);
        icon.draw(canvas);
        return bitmap;
    }

    public static String getNameByPackage(String packageName) {
        return getNameByPackage(packageName, true);
    }

    /**
     * The app's label; for a package that is not installed, the package name itself when
     * usePackageName is true, otherwise "".
     */
    public static String getNameByPackage(String packageName, boolean usePackageName) {
        return getNameByPackage(packageName, usePackageName ? packageName : "");
    }

    /**
     * The app's label, or defaultName for a package that is not installed.
     */
    public static String getNameByPackage(String packageName, String defaultName) {
        ApplicationInfo info = applicationInfo(packageName);
        if (info == null) {
            return defaultName;
        }
        CharSequence label = info.loadLabel(packageManager());
        return label == null ? defaultName : label.toString();
    }

    public static boolean isAppInstalled(String packageName) {
        return applicationInfo(packageName) != null;
    }

    /**
     * True when the app is in the stopped state (force-stopped, or never started since install).
     */
    public static boolean isPackageStopped(String packageName) {
        ApplicationInfo info = applicationInfo(packageName);
        return info != null && (info.flags & ApplicationInfo.FLAG_STOPPED) != 0;
    }

    public static boolean isSystemApp(String packageName) {
        ApplicationInfo info = applicationInfo(packageName);
        return info != null && (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    /**
     * Opens the system dialog that asks to uninstall the app.
     */
    public static void showUninstallActivity(String packageName) {
        Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ApplicationEx.getInstance().startActivity(intent);
    }

    /**
     * Opens the system settings page of the app.
     */
    public static void showInstalledAppDetails(String packageName) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ApplicationEx.getInstance().startActivity(intent);
    }

    public static void releaseIconCache() {
        iconCache.clear();
    }
}
