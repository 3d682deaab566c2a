// Stand-in for the battery statistics library (not served here): one app's share of battery use
// since the last charge.
package com.battery.model;

public class AppStats {
    public String packageName;
    /** Share of the battery used since the last charge, 0..1. */
    public double batteryPercent;

    public AppStats(String packageName, double batteryPercent) {
        this.packageName = packageName;
        this.batteryPercent = batteryPercent;
    }
}
