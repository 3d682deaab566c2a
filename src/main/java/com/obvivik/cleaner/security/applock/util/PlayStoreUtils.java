/*
 * Builds the Play Store details page URI for a package name, returning null for a null name.
 */
package com.obvivik.cleaner.security.applock.util;

import android.net.Uri;

public class PlayStoreUtils {
    public static Uri getGooglePlay(String packageName) {
        return packageName == null ? null : Uri.parse("https://play.google.com/store/apps/details?id=" + packageName);
    }
}
