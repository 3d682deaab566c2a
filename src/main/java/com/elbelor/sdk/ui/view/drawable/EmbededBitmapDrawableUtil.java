/*
 * Loads the SDK's images as Drawables. A name is first resolved as a drawable resource of the host
 * app's package, and only if none exists is it decoded from the embedded image stream, with names
 * ending in ".9" built as nine-patch drawables. Decoding goes through getBitmapFromStream, which
 * scales images as if they were drawn for xhdpi screens.
 */
package com.elbelor.sdk.ui.view.drawable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;

import com.elbelor.sdk.VPExceptionHandler;
import com.elbelor.sdk.util.ImageUtils;

import java.io.IOException;
import java.io.InputStream;

public final class EmbededBitmapDrawableUtil {
	private final static String TAG = EmbededBitmapDrawableUtil.class.getSimpleName();

	public static Drawable getEmbededDrawable(Context context, String assetFileName) {
		// getIdentifier returns 0 when the package has no drawable with this name, which selects
		// the embedded fallback.
		int id = context.getResources().getIdentifier(assetFileName, "drawable", context.getPackageName());
		if (id != 0) {
			// The two-argument getDrawable exists from Lollipop on; older releases need the
			// one-argument form.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				return context.getResources().getDrawable(id, null);
			} else {
				return context.getResources().getDrawable(id);
			}
		} else {
			return getDrawableFromEmbeded(context, assetFileName);
		}
	}

	private static Drawable getDrawableFromResource(Context context, String assetFileName) {
		// Looks the image up on the classpath as "res/<name>.png" instead of in the embedded
		// resources.
		final String s = "res/" + assetFileName + ".png";
		final InputStream is = EmbededBitmapDrawableUtil.class.getResourceAsStream(s);
		final Bitmap bmp = getBitmapFromStream(context, is);
		return bmp != null ? ImageUtils.getDrawableFromBitmap(context, bmp) : null;
	}

	private static Drawable getDrawableFromEmbeded(Context context, @NonNull String assetFileName) {
		Drawable drawable = null;
		final InputStream is = EmbededBitmapDrawableResources.getImageStream(assetFileName);
		final Bitmap bmp = getBitmapFromStream(context, is);
		// The ".9" suffix marks nine-patch images, which need their stretch regions built rather
		// than a plain bitmap drawable; a null bitmap gives null either way.
		if (assetFileName.endsWith(".9")) {
			if (bmp != null) {
				drawable = NinePatchBitmapFactory.createNinePatchDrawable(context.getResources(), bmp);
			}
		} else {
			if (bmp != null) {
				drawable = ImageUtils.getDrawableFromBitmap(context, bmp);
			}
		}
		return drawable;
	}

	public static Bitmap getBitmapFromStream(Context context, InputStream is) {
		Bitmap bitmap = null;
		if (is == null) {
			bitmap = null;
		} else {
			try {
				BitmapFactory.Options opt = new BitmapFactory.Options();
				// Declaring the source as xhdpi and targeting the device dpi makes the decoder
				// scale pixels by target/320, e.g. 1.5× on a 480 dpi screen.
				opt.inDensity = DisplayMetrics.DENSITY_XHIGH;
				opt.inTargetDensity = context.getResources().getDisplayMetrics().densityDpi;
				opt.inDither = true;
				bitmap = BitmapFactory.decodeStream(is, null, opt);
				is.close();
			} catch (IOException e) {
				VPExceptionHandler.report(e);
				bitmap = null;
			}
		}
		return bitmap;
	}

}
