// Stand-in for the battery utility library (not served here): availBatteryTime turns a battery
// percentage into minutes of use at this device's measured discharge rate. The rate comes from the
// sticky ACTION_BATTERY_CHANGED: the level and time when discharging began are kept, and the
// minutes per percent dropped since then are used.
package com.lib.battery;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;

public final class BatteryUtils {
    /** Minutes per percent until a drop has been measured (about 15 hours for a full battery). */
    private static final double DEFAULT_MINUTES_PER_PERCENT = 9.0;
    private static final String PREFS = "lib_battery_discharge";

    private BatteryUtils() {
    }

    /** Minutes of use that percent (0..100) of the battery gives at the measured discharge rate. */
    public static int availBatteryTime(Context context, int percent) {
        return (int) Math.round(percent * minutesPerPercent(context));
    }

    private static double minutesPerPercent(Context context) {
        Intent status = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (status == null) {
            return DEFAULT_MINUTES_PER_PERCENT;
        }
        int scale = status.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        int raw = status.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        if (scale <= 0 || raw < 0) {
            return DEFAULT_MINUTES_PER_PERCENT;
        }
        int level = raw * 100 / scale;
        boolean plugged = status.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        int startLevel = prefs.getInt("start_level", -1);
        long startTime = prefs.getLong("start_time", 0L);
        long now = System.currentTimeMillis();
        if (plugged || startLevel < 0 || level > startLevel) {
            // charging, or first reading: discharge is measured from here
            prefs.edit().putInt("start_level", level).putLong("start_time", now).apply();
            return DEFAULT_MINUTES_PER_PERCENT;
        }
        int dropped = startLevel - level;
        if (dropped <= 0 || now <= startTime) {
            return DEFAULT_MINUTES_PER_PERCENT;
        }
        return (now - startTime) / 60000.0 / dropped;
    }
}
