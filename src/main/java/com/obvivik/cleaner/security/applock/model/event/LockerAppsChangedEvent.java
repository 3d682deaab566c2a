package com.obvivik.cleaner.security.applock.model.event;

/**
 * Posted when the set of locked apps may have changed. Empty class; only its type carries meaning to
 * a receiver.
 */
public class LockerAppsChangedEvent {
}
