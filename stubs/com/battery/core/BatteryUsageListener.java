// Stand-in for the battery statistics library (not served here): told when an app drains the
// battery fast.
package com.battery.core;

import com.battery.model.DrainFastInfo;

public interface BatteryUsageListener {
    void onBatteryDrainFast(DrainFastInfo info);
}
