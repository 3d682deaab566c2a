/*
 * Pairs a string list with an enabled flag; the one-argument constructor sets the flag true, and
 * the list is stored by reference.
 */
package com.obvivik.cleaner.security.applock.model.event;

import java.util.ArrayList;

public class StringListHolder {
    public ArrayList<String> items;
    public boolean enabled;

    public StringListHolder(ArrayList<String> items) {
        this.items = items;
        this.enabled = true;
    }

    public StringListHolder(ArrayList<String> items, boolean enabled) {
        this.items = items;
        this.enabled = enabled;
    }
}
