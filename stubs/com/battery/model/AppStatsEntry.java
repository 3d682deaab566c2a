// Stand-in for the battery statistics library (not served here): one raw measurement of a
// real-time sample: label = package name, value = its CPU time in ms over the sample.
package com.battery.model;

public class AppStatsEntry {
    public String label;
    public double value;

    public AppStatsEntry(String label, double value) {
        this.label = label;
        this.value = value;
    }
}
