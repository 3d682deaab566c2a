package com.obvivik.cleaner.security.applock.listener;

import com.obvivik.cleaner.security.applock.model.pojo.TrafficSummary;

/**
 * Receives each traffic sample taken by util/NetworkSampler.
 */
public interface SampleDataListener {
    void updateData(TrafficSummary summary);
}
