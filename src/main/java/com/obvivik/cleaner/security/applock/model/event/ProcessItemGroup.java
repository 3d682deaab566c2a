package com.obvivik.cleaner.security.applock.model.event;

import java.util.ArrayList;
import java.util.List;

public class ProcessItemGroup {
    public int index;
    /**
     * items is static, so all instances share one list, and each constructor call replaces it for
     * every instance.
     */
    public static List<com.scan.engine.model.PopulatedPkgInfo> items = new ArrayList<com.scan.engine.model.PopulatedPkgInfo>();
    public com.scan.engine.core.PackageScanner source;

    public ProcessItemGroup(int index, List<com.scan.engine.model.PopulatedPkgInfo> items, com.scan.engine.core.PackageScanner source) {
        this.index = index;
        this.items = items;
        this.source = source;
    }
}
