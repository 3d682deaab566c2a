/*
 * Reads the host application's package name, label and version name from the PackageManager, using
 * a context kept in a static weak reference. setApplicationContext must be called first. Every
 * getter throws a RuntimeException when no context was set or the context has been collected.
 */
package com.elbelor.sdk.system;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.lang.ref.WeakReference;

public class AppInfo {

    /**
     * A weak reference, so this static field does not by itself keep the context alive.
     */
    private static WeakReference<Context> applicationContextRef;

    public static void setApplicationContext(Context applicationContext) {
        applicationContextRef = new WeakReference<>(applicationContext);
    }

    public static String getApplicationPackageName() {
        return getApplicationContext().getPackageName();
    }

    public static String getApplicationName() {
        PackageManager packageManager = getApplicationContext().getPackageManager();
        String appName;
        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(
                    getApplicationContext().getPackageName(),
                    PackageManager.GET_META_DATA);
            appName = packageManager.getApplicationLabel(applicationInfo).toString();
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package is rethrown unchecked, so callers need no try block.
            throw new RuntimeException(e);
        }
        return appName;
    }

    public static String getApplicationVersion() {
        PackageManager packageManager = getApplicationContext().getPackageManager();
        String appVersion;
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(getApplicationContext().getPackageName(), 0);
            // versionName can be null when the package declares no version name.
            appVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
        return appVersion;
    }

    private static Context getApplicationContext() {
        Context context = applicationContextRef == null ? null : applicationContextRef.get();
        if(context == null) { throw new RuntimeException("applicationContext is null"); }
        return context;
    }
}
