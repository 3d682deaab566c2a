/*
 * Reads screen facts from the resources and the default display. isScreenLandscape gives the
 * coarse orientation, and getScreenOrientation combines it with the display rotation to get an
 * exact value that can be locked. The size helpers return pixels, and toJsonObjectDipWithSize
 * converts such a Point to dip for JSON.
 */
package com.elbelor.sdk.system;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen size and orientation.
 */
public final class ScreenInfo {

	public static boolean isScreenLandscape(Context context) {
		// Only the configuration's orientation is checked, so a square or undefined configuration
		// counts as portrait.
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/** The activity's current orientation as an ActivityInfo.SCREEN_ORIENTATION_* value to request again. */
	public static int getScreenOrientation(Activity activity) {
		int rotation = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
		if (isScreenLandscape(activity)) {
			// In landscape, rotation 180 or 270 gives reverse landscape and 0 or 90 gives normal
			// landscape.
			return rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270 ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		}
		// In portrait, rotation 90 or 180 gives reverse portrait and 0 or 270 gives normal
		// portrait.
		return rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_180 ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	}

	/** The area apps can use, in pixels. */
	public static Point getScreenSize(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return new Point(metrics.widthPixels, metrics.heightPixels);
	}

	/** The whole display, in pixels. */
	public static Point getDisplaySize(Context context) {
		Point size = new Point();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(size);
		return size;
	}

	/** {width, height} converted from pixels to dip. */
	public static JSONObject toJsonObjectDipWithSize(Point size) throws JSONException {
		// Uses the system density rather than the context's own resources.
		float density = android.content.res.Resources.getSystem().getDisplayMetrics().density;
		// Each side is divided by density and rounded; for example 1080 by 1920 px at density 3.0
		// gives 360 by 640.
		return new JSONObject()
				.put("width", Math.round(size.x / density))
				.put("height", Math.round(size.y / density));
	}
}
