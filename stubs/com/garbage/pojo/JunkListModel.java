// Stand-in for the junk scan and clean library (not served here): one piece of junk found by a
// scan: an app's cache folders, an APK file, a residual folder, an ad folder, or (memory section)
// the list of running apps. paths are what a clean deletes.
package com.garbage.pojo;

import java.util.ArrayList;
import java.util.List;

public class JunkListModel {
    public static final int TYPE_CACHE = 1;
    public static final int TYPE_APK = 2;
    public static final int TYPE_RESIDUAL = 3;
    public static final int TYPE_MEMORY = 5;
    public static final int TYPE_AD = 10;

    public int mJunkType;
    public String appName;
    public String packageName;
    /** Bytes on storage (the memory section: bytes of memory). */
    public long size;
    /** Memory section only: the running apps. */
    public List<JunkRunningAppInfo> memoryJunkList;
    /** Files or folders to delete (for a cache, its contents are deleted, not the folder). */
    public List<String> paths = new ArrayList<>();

    public JunkListModel(int junkType, String appName, String packageName) {
        this.mJunkType = junkType;
        this.appName = appName;
        this.packageName = packageName;
    }
}
