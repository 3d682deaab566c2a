/*
 * Named pair of start and end times, set through the constructor but publicly mutable afterwards.
 */
package com.obvivik.cleaner.security.applock.model.pojo;

public class DataUsageItem {
    public String name;
    public long startTime;
    public long endTime;

    public DataUsageItem(String name, long startTime, long endTime) {
        this.name = name;
        this.startTime = startTime;
        this.endTime = endTime;
    }
}
