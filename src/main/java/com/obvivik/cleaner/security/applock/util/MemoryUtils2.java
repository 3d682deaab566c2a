package com.obvivik.cleaner.security.applock.util;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.test.suitebuilder.annotation.Suppress;

import com.obvivik.cleaner.security.applock.app.ApplicationEx;
import com.obvivik.cleaner.security.applock.log.Logger;

import java.io.RandomAccessFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Suppress
public class MemoryUtils2 {
    /**
     * Returns only the first line of /proc/meminfo, or null if reading fails.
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


    /**
     * Total memory in bytes, taken from the first meminfo line. Group 1 is the first run of digits
     * and group 2 the last two characters, ending in "B". For example, "MemTotal: 2048 kB" gives
     * 2048 * 1024 = 2,097,152. An unrecognised unit leaves the number unscaled.
     */
    private static long parseTotalMemory() {
        long memoryTotal;
        String line = readMemInfoLine();
        // match "123456 kB" or "1234 mB" ...
        String regex = "(\\d+).*(.B$)";

        Pattern pattern = Pattern
                .compile(regex);
        Matcher matcher = pattern.matcher(line);
        // just match once
        matcher.find();

        String number = matcher.group(1);
        String unit = matcher.group(2);
        Logger.d("memory", number + ", " + unit);
        memoryTotal = Long.parseLong(number);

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

    /**
     * Bytes currently available to the system, as reported by ActivityManager.
     */
    public static long available() {
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        ActivityManager am = (ActivityManager) ApplicationEx.getInstance().getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        am.getMemoryInfo(memInfo);
        return memInfo.availMem;
    }

    public static long total() {
        // MemoryInfo.totalMem only exists from API 16, so older releases parse /proc/meminfo
        // instead.
        return Build.VERSION.SDK_INT < 16 ? parseTotalMemory() : totalMemoryFromActivityManager();
    }
}
