/*
 * Pairs a boolean flag with an int count, both public and set at construction.
 */
package com.obvivik.cleaner.security.applock.model.event;

public class TogglePair {
    public boolean enabled;
    public int count;
    public TogglePair(boolean enabled, int count) {
        this.enabled = enabled;
        this.count = count;
    }
}
