// Stand-in for the battery statistics library (not served here): what the host app tells the
// statistics engine. The engine asks for the foreground package so that the app in use is not
// reported as draining fast.
package com.battery.core;

import android.content.Context;

public interface PowerSaveCallback {
    boolean isBatteryProtectEnable();

    String getTopActivityWithoutCheckPermission(Context context);
}
