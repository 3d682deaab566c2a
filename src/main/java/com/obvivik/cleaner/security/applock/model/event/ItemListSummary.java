/*
 * Copies a TimedEntry list and sums two fields of every entry into totals; a null or empty input
 * keeps the empty list and both totals at 0.
 */
package com.obvivik.cleaner.security.applock.model.event;

import com.obvivik.cleaner.security.applock.model.pojo.TimedEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class ItemListSummary {
    public long totalSize;
    public long totalCount;
    public ArrayList<TimedEntry> items = new ArrayList<TimedEntry>();

    public ItemListSummary(ArrayList<TimedEntry> items) {
        if(items != null && !items.isEmpty()) {
            // Collections.copy needs a destination already as long as the source, hence the list
            // of nulls; only references are copied.
            ArrayList<TimedEntry> mirror = new ArrayList<TimedEntry>(Arrays.asList(new TimedEntry[items.size()]));
            Collections.copy(mirror, items);
            this.items = mirror;
        }
        totalSize = 0;
        totalCount = 0;
        for(TimedEntry appInfo : this.items) {
            // totalCount sums startTime and totalSize sums endTime.
            totalCount += appInfo.startTime;
            totalSize += appInfo.endTime;
        }
    }
}
