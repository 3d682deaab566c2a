// Stand-in for the battery statistics library (not served here): an app found draining fast.
package com.battery.model;

public class DrainFastInfo {
    /** The package name of the app. */
    public String detail;

    public DrainFastInfo(String detail) {
        this.detail = detail;
    }
}
