// Stand-in for the app scan engine SDK (not served here): the legit check of one package.
package com.scan.engine.model;

public class AppLegit {
    private final String packageName;
    private final LegitState legitState;

    public AppLegit(String packageName, LegitState legitState) {
        this.packageName = packageName;
        this.legitState = legitState;
    }

    public String getPackageName() {
        return packageName;
    }

    public LegitState getLegitState() {
        return legitState;
    }
}
