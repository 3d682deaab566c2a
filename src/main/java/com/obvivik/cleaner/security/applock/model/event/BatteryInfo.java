/*
 * Carries a battery reading; the constructor sets percent, charging and level, while scale and
 * voltage stay 0 until their chaining setters run.
 */
package com.obvivik.cleaner.security.applock.model.event;

public class BatteryInfo {
    public int percent;
    public boolean charging = false;
    public int level = -1;
    public int scale;
    public int voltage;

    public BatteryInfo(int percent, boolean charging, int level) {
        this.percent = percent;
        this.charging = charging;
        this.level = level;
    }

    public BatteryInfo setVoltage(int voltage) {
        this.voltage = voltage;
        return this;
    }

    /**
     * Returns percent as stored, not recomputed from level and scale.
     */
    public int batteryPercent() {
        return percent;
    }

    public BatteryInfo setScale(int scale) {
        this.scale = scale;
        return this;
    }
}
