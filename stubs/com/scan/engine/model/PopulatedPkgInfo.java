// Stand-in for the app scan engine SDK (not served here): what the engine reads of one installed
// package before scanning it: its APK's md5 and its signing certificates' SHA-1 and MD5.
package com.scan.engine.model;

import java.util.List;

public class PopulatedPkgInfo {
    private final String packageName;
    private final String apkPath;
    private final String md5;
    private final List<String> certSha1;
    private final List<String> certMd5;

    public PopulatedPkgInfo(String packageName, String apkPath, String md5, List<String> certSha1,
                            List<String> certMd5) {
        this.packageName = packageName;
        this.apkPath = apkPath;
        this.md5 = md5;
        this.certSha1 = certSha1;
        this.certMd5 = certMd5;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getApkPath() {
        return apkPath;
    }

    /** Lower-case hex md5 of the APK file, or "" when it could not be read. */
    public String getMd5() {
        return md5;
    }

    public List<String> getCertSha1() {
        return certSha1;
    }

    public List<String> getCertMd5() {
        return certMd5;
    }
}
