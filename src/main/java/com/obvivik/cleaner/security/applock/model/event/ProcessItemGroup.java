package com.obvivik.cleaner.security.applock.model.event;

import java.util.ArrayList;
import java.util.List;

public class ProcessItemGroup {
    public int index;
    /**
     * items is static, so all instances share one list, and each constructor call replaces it for
     * every instance.
     */
    public static List<com.c.a.b.f> items = new ArrayList<com.c.a.b.f>();
    public com.c.a.a.a_2 source;

    public ProcessItemGroup(int index, List<com.c.a.b.f> items, com.c.a.a.a_2 source) {
        this.index = index;
        this.items = items;
        this.source = source;
    }
}
