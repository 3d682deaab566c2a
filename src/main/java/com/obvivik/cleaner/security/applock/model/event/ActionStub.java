/*
 * Field-less event posted on the EventBus after LockerAppDao saves a package.
 */
package com.obvivik.cleaner.security.applock.model.event;

public class ActionStub {
}
