package com.obvivik.cleaner.security.applock.model.event;

import com.updater.sdk.core.AdBanner;

/**
 * Holds one AdBanner instance set at construction; there is no setter.
 */
public class ManagerHolder {
    private AdBanner manager;

    public ManagerHolder(AdBanner manager) {
        this.manager = manager;
    }

    public AdBanner getManager() {
        return manager;
    }
}
