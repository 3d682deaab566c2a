// Stand-in for the battery statistics library (not served here): one app's reading now.
package com.battery.model;

public class AppPowerEntry {
    public String packageName;
    /** Estimated power in mW over the last sample. */
    public double power;
    /** Share of a full battery this power uses per hour (0..1). */
    public double drain;
}
