/*
 * Holds objects in memory under a class and an integer ticket so they can be handed over and
 * collected once later. putMetadata stores an object under the next ticket for that class name and
 * returns the ticket; popMetadata returns and removes the object for the same class and ticket.
 * The maps are created on the first non-null put and shared by all callers.
 */
package com.elbelor.sdk.util;

import java.util.HashMap;

public final class ActivityMetadataManager {
    private static HashMap<String, HashMap<Integer, Object>> metadataMap = null;
    private static HashMap<String, Integer> metadataIndex = null;

    /**
     * Tickets count up per class name from 0 and are never reused, even after a pop: three puts
     * for one class give 0, 1, 2. A null object stores nothing and returns -1.
     */
    public static int putMetadata(Class<?> clazz, Object metadata) {
        int index;
        if (metadata == null) {
            index = -1;
        } else {
            if (metadataMap == null) {
                metadataMap = new HashMap<String, HashMap<Integer, Object>>();
                metadataIndex = new HashMap<String, Integer>();
            }

            String metadataClassName = clazz.getName();

            Integer nextValue = metadataIndex.get(metadataClassName);
            if (nextValue != null) {
                index = nextValue + 1;
            } else {
                index = 0;
            }

            metadataIndex.put(metadataClassName, index);

            HashMap<Integer, Object> metadataList = metadataMap.get(metadataClassName);
            if (metadataList == null) {
                metadataList = new HashMap<Integer, Object>();
                metadataMap.put(metadataClassName, metadataList);
            }
            metadataList.put(index, metadata);
        }

        return index;
    }

    /**
     * Returns null when nothing was ever put, the class has no entries, or the ticket was already
     * popped; a found object is removed, so a second pop of the same ticket gets null.
     */
    public static Object popMetadata(Class<?> wrapper, int index) {
        Object metadata = null;

        if (metadataMap != null) {
            String metadataClassName = wrapper.getName();

            HashMap<Integer, Object> metadataList = metadataMap.get(metadataClassName);
            if (metadataList != null) {
                metadata = metadataList.get(index);

                if (metadata != null) {
                    metadataList.remove(index);
                }
            }
        }

        return metadata;
    }
}
