package com.obvivik.cleaner.security.applock.model.event;

/**
 * Posted when the screen goes off. Empty class; only its type carries meaning to a receiver.
 */
public class ChargingStoppedEvent {
}
