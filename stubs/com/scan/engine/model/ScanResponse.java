// Stand-in for the app scan engine SDK (not served here): the result of a cache or "cloud" scan,
// one AppScanInfo per package given, in the same order.
package com.scan.engine.model;

import java.util.List;

public class ScanResponse {
    private final boolean success;
    private final List<AppScanInfo> list;

    public ScanResponse(boolean success, List<AppScanInfo> list) {
        this.success = success;
        this.list = list;
    }

    public boolean isSuccess() {
        return success;
    }

    public List<AppScanInfo> getList() {
        return list;
    }
}
