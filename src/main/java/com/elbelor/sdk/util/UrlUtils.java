package com.elbelor.sdk.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the first of two URLs that something on the device can handle.
 */
public final class UrlUtils {

	/** Returns the URL opened, or null when neither can be opened. */
	public static String openUrls(Context context, String url, String altUrl) {
		if (context == null) {
			return null;
		}
		for (String candidate : new String[]{url, altUrl}) {
			if (StringUtils.isEmpty(candidate)) {
				continue;
			}
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(candidate));
			if (IntentUtils.isIntentSafe(context, intent)) {
				if (!(context instanceof android.app.Activity)) {
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				context.startActivity(intent);
				return candidate;
			}
		}
		return null;
	}
}
