// Stand-in for the battery statistics library (not served here): battery use since the last charge.
package com.battery.model;

import java.util.ArrayList;
import java.util.List;

public class StatsData {
    /** Apps by share of battery use, largest first. */
    public List<AppStats> appList = new ArrayList<>();
    /** When the statistics were last sampled, epoch ms (0 = never). */
    public long updateTime;
}
