/*
 * Reports device memory figures and makes two system moves: closing system dialogs with a
 * broadcast and bringing up the home screen. total() reads /proc/meminfo below API 16 and
 * ActivityManager.MemoryInfo from API 16 on, while available() reads only ActivityManager. All
 * methods except getMemorySizebyPid reach the system through the ApplicationEx singleton, so that
 * instance must exist before they are called.
 */
package com.obvivik.cleaner.security.applock.util;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Debug;
import android.test.suitebuilder.annotation.Suppress;

import com.obvivik.cleaner.security.applock.app.ApplicationEx;
import com.obvivik.cleaner.security.applock.log.Logger;

import java.io.RandomAccessFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Device memory totals, per-process memory and the two system moves the app makes around it
 * (closing the status bar, going to the home screen).
 */
@Suppress
public class MemoryUtils {
    /**
     * Reads only the first line of /proc/meminfo, which parseTotalMemory takes as the total. Any
     * failure is swallowed and gives null.
     */
    private static String readMemInfoLine() {

        String line = null;
        RandomAccessFile reader = null;
        try {
            reader = new RandomAccessFile("/proc/meminfo", "r");
            line = reader.readLine();
        } catch (Exception e) {
        } catch (Throwable e) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                }
            }
        }
        return line;
    }


    private static long parseTotalMemory() {
        long memoryTotal;
        String line = readMemInfoLine();
        // match "123456 kB" or "1234 mB" ...
        String regex = "(\\d+).*(.B$)";

        Pattern pattern = Pattern
                .compile(regex);
        // The number is the first run of digits, and the unit is the last two characters ending in
        // "B". For example, "MemTotal: 2048000 kB" gives 2048000 and "kB", which becomes
        // 2097152000 bytes.
        Matcher matcher = pattern.matcher(line);
        // just match once
        matcher.find();

        String number = matcher.group(1);
        String unit = matcher.group(2);
        Logger.d("memory", number + ", " + unit);
        memoryTotal = Long.parseLong(number);

        // Units are compared ignoring case. Any other unit leaves the number as it was read.
        if (unit.equalsIgnoreCase("gb")) {
            memoryTotal = memoryTotal * 1024L * 1024L * 1024L;
        } else if (unit.equalsIgnoreCase("mb")) {
            memoryTotal = memoryTotal * 1024L * 1024L;
        } else if (unit.equalsIgnoreCase("kb")) {
            memoryTotal *= 1024L;
        }

        return memoryTotal;
    }


    @TargetApi(16)
    private static long totalMemoryFromActivityManager() {
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        ActivityManager am = (ActivityManager) ApplicationEx.getInstance().getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        am.getMemoryInfo(memInfo);
        return memInfo.totalMem;
    }

    public static long available() {
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        ActivityManager am = (ActivityManager) ApplicationEx.getInstance().getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        am.getMemoryInfo(memInfo);
        return memInfo.availMem;
    }

    public static long total() {
        // MemoryInfo.totalMem exists only from API 16, so older systems fall back to parsing the
        // file.
        return Build.VERSION.SDK_INT < 16 ? parseTotalMemory() : totalMemoryFromActivityManager();
    }

    /**
     * Memory (PSS) the process uses, in bytes; 0 when the process is unknown.
     */
    public static long getMemorySizebyPid(Context context, int pid) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        Debug.MemoryInfo[] infos = activityManager.getProcessMemoryInfo(new int[]{pid});
        if (infos == null || infos.length == 0 || infos[0] == null) {
            return 0;
        }
        // getTotalPss is in kB, so 51200 becomes 52428800 bytes. The long literal keeps the
        // product from overflowing int.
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
        // Required because the activity is started from the application context, not from an
        // Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ApplicationEx.getInstance().startActivity(intent);
    }
}
