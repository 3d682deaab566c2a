/*
 * Wraps a single TrafficSummary reference in a public field set by the constructor.
 */
package com.obvivik.cleaner.security.applock.model.event;

import com.obvivik.cleaner.security.applock.model.pojo.TrafficSummary;

public class ItemHolder {
    public TrafficSummary appInfo;
    public ItemHolder(TrafficSummary appInfo) {
        this.appInfo = appInfo;
    }
}
