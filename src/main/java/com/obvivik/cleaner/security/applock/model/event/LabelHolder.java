/*
 * Holds one public label string; no constructor sets it, so it starts null.
 */
package com.obvivik.cleaner.security.applock.model.event;

public class LabelHolder {
    public String label;
}
