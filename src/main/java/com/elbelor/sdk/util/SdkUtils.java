package com.elbelor.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Method;

/**
 * Small helpers for threads, activities, permissions, files and reflection.
 */
public final class SdkUtils {
	private static final String TAG = "SdkUtils";

	private static Handler mainHandler() {
		return new Handler(Looper.getMainLooper());
	}

	/** Posts the runnable to the main thread's queue. */
	public static void runOnMainThread(Runnable runnable) {
		mainHandler().post(runnable);
	}

	public static void runDelayedOnMainThread(Runnable runnable, long delayMillis) {
		mainHandler().postDelayed(runnable, delayMillis);
	}

	public static boolean isMainThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	/** A missing activity counts as finishing. */
	public static boolean isActivityFinishing(Activity activity) {
		return activity == null || activity.isFinishing();
	}

	/** True when the activity's manifest entry handles orientation changes itself (configChanges). */
	public static boolean isActivityOrientationChangable(Activity activity) {
		try {
			ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
			return (info.configChanges & ActivityInfo.CONFIG_ORIENTATION) != 0;
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean CheckPermissionGranted(Context context, String permission) {
		return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	public static void deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory()) {
			File[] children = fileOrDirectory.listFiles();
			if (children != null) {
				for (File child : children) {
					deleteRecursive(child);
				}
			}
		}
		fileOrDirectory.delete();
	}

	/** Opens the query's url, or altUrl when url cannot be opened; returns the URL opened or null. */
	public static String executeOpen(Context context, QueryParamMap query) {
		return UrlUtils.openUrls(context, query.get("url"), query.get("altUrl"));
	}

	/** The host app's ApplicationInfo; its icon field is the app icon. */
	public static ApplicationInfo getApplicationIcon(Context context) {
		return context.getApplicationInfo();
	}

	/** Calls a public no-argument method by name; failures are logged. */
	public static Object invokeMethod(Class<?> clazz, Object target, String methodName) {
		try {
			Method method = clazz.getMethod(methodName);
			return method.invoke(target);
		} catch (Exception e) {
			VPLog.v(TAG, "invokeMethod(" + methodName + ") failed : " + e);
			return null;
		}
	}
}
