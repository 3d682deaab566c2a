// Stand-in for the battery statistics library (not served here): the class whose monitor guards
// the engine's singleton (the host app locks on it too).
package com.battery.core;

public final class StatsLock {
    private StatsLock() {
    }
}
