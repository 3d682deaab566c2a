/*
 * Records its creation time in epoch milliseconds from System.currentTimeMillis().
 */
package com.obvivik.cleaner.security.applock.model.event;

public class TimestampHolder {
    public long timestamp = System.currentTimeMillis();
}
