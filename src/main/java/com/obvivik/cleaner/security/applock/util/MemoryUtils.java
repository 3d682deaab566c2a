package com.obvivik.cleaner.security.applock.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Debug;

import com.obvivik.cleaner.security.applock.app.ApplicationEx;

/**
 * Per-process memory and the two system moves the app makes around it (closing the status bar,
 * going to the home screen). Device totals are in MemoryUtils2.
 */
public class MemoryUtils {

    /**
     * Memory (PSS) the process uses, in bytes; 0 when the process is unknown.
     */
    public static long getMemorySizebyPid(Context context, int pid) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        Debug.MemoryInfo[] infos = activityManager.getProcessMemoryInfo(new int[]{pid});
        if (infos == null || infos.length == 0 || infos[0] == null) {
            return 0;
        }
        return infos[0].getTotalPss() * 1024L;
    }

    /**
     * Collapses the notification shade.
     */
    public static void dismissSystemBar() {
        ApplicationEx.getInstance().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    /**
     * Shows the home screen.
     */
    public static void goHomeLauncher() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ApplicationEx.getInstance().startActivity(intent);
    }
}
