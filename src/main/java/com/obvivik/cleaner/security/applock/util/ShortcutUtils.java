/*
 * Asks the launcher, through the INSTALL_SHORTCUT broadcast, to add a home-screen shortcut that
 * starts an activity of this app, after recording in PreferenceStore that a shortcut was created.
 */
package com.obvivik.cleaner.security.applock.util;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;

import com.obvivik.cleaner.security.applock.app.ApplicationEx;
import com.obvivik.cleaner.security.applock.manager.PreferenceStore;

public class ShortcutUtils {

    public static void createShortcut(String name, String activityClass, int icon, String parentType) {
        // The flag is written first, so it stays set even if building the intent below throws.
        PreferenceStore.setBoolean("shortcut_create", true);
        Intent shortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
        shortcutIntent.putExtra("duplicate", false);
        ComponentName comp = new ComponentName(ApplicationEx.getInstance().getPackageName(), activityClass);
        Intent intent = new Intent(Intent.ACTION_MAIN).setComponent(comp);
        if (!StringUtils.isEmpty(parentType)) {
            intent.putExtra("parent_type", parentType);
        }
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
        // The icon resource must resolve to a BitmapDrawable; any other drawable type makes this
        // cast throw.
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, ((BitmapDrawable) ResourceUtils.getDrawable(icon)).getBitmap());
        ApplicationEx.getInstance().sendBroadcast(shortcutIntent);
    }

}
