// Stand-in for the app scan engine SDK (not served here): the result of a legit scan, one
// AppLegit per package given.
package com.scan.engine.model;

import java.util.List;

public class LegitResponse {
    private final List<AppLegit> appLegitList;

    public LegitResponse(List<AppLegit> appLegitList) {
        this.appLegitList = appLegitList;
    }

    public List<AppLegit> getAppLegitList() {
        return appLegitList;
    }
}
