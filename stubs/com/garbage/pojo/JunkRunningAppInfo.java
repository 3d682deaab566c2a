// Stand-in for the junk scan and clean library (not served here): a running app in the memory
// section, with the memory its processes hold (PSS, bytes).
package com.garbage.pojo;

public class JunkRunningAppInfo {
    public String packageName;
    public long memorySize;
    public boolean hasSelect = true;

    public JunkRunningAppInfo(String packageName, long memorySize) {
        this.packageName = packageName;
        this.memorySize = memorySize;
    }
}
