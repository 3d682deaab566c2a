/*
 * Holds a new TimedEntry built from the one passed in, not that object itself.
 */
package com.obvivik.cleaner.security.applock.model.event;

import com.obvivik.cleaner.security.applock.model.pojo.TimedEntry;

public class ItemCopy {
    public TimedEntry item;

    public ItemCopy(TimedEntry item) {
        this.item = new TimedEntry(item);
    }
}
