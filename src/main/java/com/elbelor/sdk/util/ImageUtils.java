/*
 * Downloads an image on its own thread and hands the decoded Bitmap to a listener on the main
 * thread, or wraps an existing Bitmap in a BitmapDrawable for a given context.
 */
package com.elbelor.sdk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Bitmap loading for the SDK's views.
 */
public final class ImageUtils {

	public interface ImageLoadedListener {
		void loaded(Bitmap image);
	}

	/** Downloads and decodes the image on a worker thread; the listener gets it (or null) on the main thread. */
	public static void loadBitmapAsync(final String url, final ImageLoadedListener listener) {
		// Each call starts a new thread; nothing limits how many downloads run at once.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				HttpURLConnection connection = null;
				try {
					connection = (HttpURLConnection) new URL(url).openConnection();
					InputStream in = connection.getInputStream();
					// decodeStream returns null for data it cannot decode, and the listener then
					// gets null.
					bitmap = BitmapFactory.decodeStream(in);
					in.close();
				} catch (Exception e) {
					// Any failure is only logged, and bitmap stays null.
					VPLog.v("ImageUtils", "loadBitmapAsync failed : " + e);
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
				}
				// Copied to a final local so the main-thread Runnable can capture it.
				final Bitmap result = bitmap;
				SdkUtils.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						// Called on every path, success or failure, so a listener must handle
						// null.
						listener.loaded(result);
					}
				});
			}
		}).start();
	}

	public static Drawable getDrawableFromBitmap(Context context, Bitmap bitmap) {
		return new BitmapDrawable(context.getResources(), bitmap);
	}
}
