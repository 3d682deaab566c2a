package com.obvivik.cleaner.security.applock.model.event;

/**
 * Holds one c_2 instance in a public, mutable field.
 */
public class ServiceHolder {
    public com.a.g.c_2 service;
    public ServiceHolder(com.a.g.c_2 service) {
        this.service = service;
    }
}
