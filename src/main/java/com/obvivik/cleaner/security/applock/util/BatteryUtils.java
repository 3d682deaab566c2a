package com.obvivik.cleaner.security.applock.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;

import com.obvivik.cleaner.security.applock.app.ApplicationEx;
import com.obvivik.cleaner.security.applock.log.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * Battery readings of the device. A value the device does not report comes back as 0.
 */
public class BatteryUtils {

    /**
     * Design capacity in mAh: from the platform power profile, else from the charge counter and
     * the current level.
     */
    public static double getBatteryCapacity(Context context) {
        try {
            Class<?> profileClass = Class.forName("com.android.internal.os.PowerProfile");
            Object profile = profileClass.getConstructor(Context.class).newInstance(context);
            double capacity = (Double) profileClass.getMethod("getAveragePower", String.class)
                    .invoke(profile, "battery.capacity");
            if (capacity > 0) {
                return capacity;
            }
        } catch (Throwable e) {
            Logger.d("battery", "no power profile: " + e);
        }
        BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        if (batteryManager != null) {
            int chargeCounter = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER);
            int level = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            if (chargeCounter > 0 && level > 0 && level <= 100) {
                // µAh now, scaled to a full battery, in mAh
                return chargeCounter / 1000d * 100d / level;
            }
        }
        return 0;
    }

    /**
     * Temperature in °C: the battery's, else the first thermal zone that reports one.
     */
    public static int getDeviceTemperature(Context context) {
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery != null && battery.hasExtra(BatteryManager.EXTRA_TEMPERATURE)) {
            // tenths of a degree
            return battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10;
        }
        File[] zones = new File("/sys/class/thermal").listFiles();
        if (zones != null) {
            for (File zone : zones) {
                long value = readLong(new File(zone, "temp"));
                if (value > 0) {
                    // most kernels report millidegrees
                    return (int) (value >= 1000 ? value / 1000 : value);
                }
            }
        }
        return 0;
    }

    private static long readLong(File file) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            String line = reader.readLine();
            return line == null ? 0 : Long.parseLong(line.trim());
        } catch (Exception e) {
            return 0;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Time in ms for the level to move by one percent at the present battery current (charging or
     * draining); while charging without a current reading, the system's estimate of the time to
     * full is spread over the missing percents.
     */
    public static long getChargingTimeForOnePercent(boolean charging) {
        Context context = ApplicationEx.getInstance();
        BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        if (batteryManager == null) {
            return 0;
        }
        int currentMicroAmps = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
        double capacity = getBatteryCapacity(context);
        if (currentMicroAmps != 0 && currentMicroAmps != Integer.MIN_VALUE && capacity > 0) {
            double milliAmps = Math.abs(currentMicroAmps) / 1000d;
            // 1% of the capacity (mAh) at this current (mA) takes that many hours
            return (long) (capacity / 100d / milliAmps * 3600 * 1000);
        }
        if (charging && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            long toFull = batteryManager.computeChargeTimeRemaining();
            int level = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            if (toFull > 0 && level >= 0 && level < 100) {
                return toFull / (100 - level);
            }
        }
        return 0;
    }
}
