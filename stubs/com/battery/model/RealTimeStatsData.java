// Stand-in for the battery statistics library (not served here): one real-time sample.
package com.battery.model;

import java.util.ArrayList;

public class RealTimeStatsData {
    /** Apps using power now, highest power first; never null. */
    public ArrayList<AppPowerEntry> appEntries = new ArrayList<>();
    /** CPU time per app over the sample; never null. */
    public ArrayList<AppStatsEntry> entries = new ArrayList<>();
    /** Sum of the apps' power, mW. */
    public double totalPower;
    /** Share of a full battery the total power uses per hour. */
    public double totalDrain;
}
