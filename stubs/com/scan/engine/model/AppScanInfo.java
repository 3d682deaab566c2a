// Stand-in for the app scan engine SDK (not served here): the verdict on one package. Score -1 =
// unknown, 0 = good, 7 = risk, 8 and more = virus.
package com.scan.engine.model;

public class AppScanInfo {
    private final String packageName;
    private final String apkPath;
    private final String md5;
    private final int score;
    private final String virusNameInCloud;
    private final String category;
    private final String[] summary;
    private final LegitState legitState;

    public AppScanInfo(PopulatedPkgInfo pkg, int score, String virusName, String category,
                       String[] summary, LegitState legitState) {
        this.packageName = pkg.getPackageName();
        this.apkPath = pkg.getApkPath();
        this.md5 = pkg.getMd5();
        this.score = score;
        this.virusNameInCloud = virusName;
        this.category = category;
        this.summary = summary;
        this.legitState = legitState;
    }

    public int getScore() {
        return score;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getApkPath() {
        return apkPath;
    }

    public String getVirusNameInCloud() {
        return virusNameInCloud;
    }

    public LegitState getLegitState() {
        return legitState;
    }

    public String[] getSummary() {
        return summary;
    }

    public String getCategory() {
        return category;
    }

    public String getMd5() {
        return md5;
    }
}
