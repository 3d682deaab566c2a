/*
 * Reports whether any installed activity can handle an intent, so a caller can check before
 * starting it.
 */
package com.elbelor.sdk.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

public final class IntentUtils {
    public static boolean isIntentSafe(Context context, String uri) {
        // The string is parsed into a VIEW intent, so any URI is tested the same way.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        return isIntentSafe(context, intent);
    }

    public static boolean isIntentSafe(Context context, Intent intent) {
        boolean safe = false;

        PackageManager packageManager = context.getPackageManager();

        if (packageManager != null) {
            List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
            // True when at least one activity matches; false when none does or no PackageManager
            // is available.
            safe = activities.size() > 0;
        }

        return safe;
    }
}
