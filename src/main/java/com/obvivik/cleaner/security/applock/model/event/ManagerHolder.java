package com.obvivik.cleaner.security.applock.model.event;

import com.b.a.a.c_2;

/**
 * Holds one c_2 instance set at construction; there is no setter.
 */
public class ManagerHolder {
    private c_2 manager;

    public ManagerHolder(c_2 manager) {
        this.manager = manager;
    }

    public c_2 getManager() {
        return manager;
    }
}
