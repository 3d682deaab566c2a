// Stand-in for the battery statistics library (not served here): told each real-time sample.
package com.battery.core;

import com.battery.model.RealTimeStatsData;

public interface RealTimeStatsListener {
    void onRealTimeStatsDataUpdated(RealTimeStatsData data);
}
