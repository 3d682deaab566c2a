/*
 * Holds one long duration value, set once by the constructor.
 */
package com.obvivik.cleaner.security.applock.model.event;

public class DurationHolder {
    public long duration;
    public DurationHolder(long duration) {
        this.duration = duration;
    }
}
