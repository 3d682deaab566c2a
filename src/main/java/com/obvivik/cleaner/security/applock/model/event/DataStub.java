/*
 * Declares no fields or methods, so an instance carries only its type.
 */
package com.obvivik.cleaner.security.applock.model.event;

public class DataStub {
}
