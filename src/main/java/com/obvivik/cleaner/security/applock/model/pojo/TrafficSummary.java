/*
 * Totals of downloaded and uploaded bytes, a duration defaulting to 1000, and a list of usage
 * items; setters overwrite, and add appends without checking for duplicates.
 */
package com.obvivik.cleaner.security.applock.model.pojo;

import java.util.ArrayList;

public class TrafficSummary {
    public long downBytes = 0;
    public long upBytes = 0;
    public long duration = 1000;
    public ArrayList<DataUsageItem> entries = new ArrayList<>();

    public void setTotalBytes(long down, long up) {
        downBytes = down;
        upBytes = up;
    }

    public void add(DataUsageItem item) {
        entries.add(item);
    }

    public void setDuration(long d) {
        duration = d;
    }
}
