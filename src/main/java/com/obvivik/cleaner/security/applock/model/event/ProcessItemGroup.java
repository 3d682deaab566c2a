package com.obvivik.cleaner.security.applock.model.event;

import java.util.ArrayList;
import java.util.List;

public class ProcessItemGroup {
    public int index;
    /**
     * items belongs to each instance, and each constructor call sets it for that instance only.
     */
    public List<com.scan.engine.model.PopulatedPkgInfo> items = new ArrayList<com.scan.engine.model.PopulatedPkgInfo>();
    public com.scan.engine.core.PackageScanner source;

    public ProcessItemGroup(int index, List<com.scan.engine.model.PopulatedPkgInfo> items, com.scan.engine.core.PackageScanner source) {
        this.index = index;
        this.items = items;
        this.source = source;
    }
}
