/*
 * Holds two strings, first and second, in public fields set by the constructor.
 */
package com.obvivik.cleaner.security.applock.model.event;

public class NamePair {
    public String first;
    public String second;
    public NamePair(String first, String second) {
        this.first = first;
        this.second = second;
    }
}
