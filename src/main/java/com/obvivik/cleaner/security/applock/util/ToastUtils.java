/*
 * Shows toasts with the application context from any thread. On the main thread the toast is shown
 * directly; otherwise the work is posted to the UI thread.
 */
package com.obvivik.cleaner.security.applock.util;

import android.widget.Toast;

import com.obvivik.cleaner.security.applock.app.ApplicationEx;
import com.obvivik.cleaner.security.applock.task.TaskScheduler;

public class ToastUtils {

    /**
     * Off the main thread, the string resource is resolved inside the posted task.
     */
    public static void showToast(final int resId, final int duration) {
        if (TaskScheduler.isMainThread()) {
            Toast.makeText(ApplicationEx.getInstance(), ResourceUtils.getString(resId), duration).show();
        } else {
            TaskScheduler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ApplicationEx.getInstance(), ResourceUtils.getString(resId), duration).show();
                }
            });
        }
    }

    public static void showToast(final String s, final int duration) {
        if (TaskScheduler.isMainThread()) {
            Toast.makeText(ApplicationEx.getInstance(), s, duration).show();
        } else {
            TaskScheduler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ApplicationEx.getInstance(), s, duration).show();
                }
            });
        }

    }
}
