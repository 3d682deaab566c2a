package com.obvivik.cleaner.security.applock.model.event;

/**
 * Holds one RealTimeStatsData instance in a public, mutable field.
 */
public class ServiceHolder {
    public com.battery.model.RealTimeStatsData service;
    public ServiceHolder(com.battery.model.RealTimeStatsData service) {
        this.service = service;
    }
}
