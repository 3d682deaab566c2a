/*
 * Named time span with a locked flag; the first constructor always starts unlocked, and the copy
 * constructor duplicates all four fields, sharing the same name string.
 */
package com.obvivik.cleaner.security.applock.model.pojo;

import java.io.Serializable;

public class TimedEntry implements Serializable {
    public String name;
    public long startTime;
    public long endTime;
    public boolean locked;

    public TimedEntry(String n, long start, long end) {
        name = n;
        startTime = start;
        endTime = end;
        locked = false;
    }

    public TimedEntry(TimedEntry other) {
        name = other.name;
        startTime = other.startTime;
        endTime = other.endTime;
        locked = other.locked;
    }
}
