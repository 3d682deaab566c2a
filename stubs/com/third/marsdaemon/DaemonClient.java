// Stand-in for the keep-alive daemon library (not served here). It watched the app's processes from native
// code and restarted killed ones; this runtime has one process, so there is nothing to watch.
package com.third.marsdaemon;

import android.content.Context;

public class DaemonClient {
    private final DaemonConfigurations configurations;

    public DaemonClient(DaemonConfigurations configurations) {
        this.configurations = configurations;
    }

    public void onAttachBaseContext(Context base) {
    }
}
