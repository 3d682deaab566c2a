// Stand-in for the junk scan and clean library (not served here): set-up shared by the scan and
// clean managers. doInitWork reads the installed packages (a residual folder is one whose package
// is not among them), setWhiteList names packages scans and cleans leave alone, close stops the
// running jobs.
package com.garbage.api;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class JunkCleanApi {
    private static JunkCleanApi instance;

    private final Context context;
    private final Set<String> whiteList = Collections.synchronizedSet(new HashSet<String>());
    /** package name -> application info, as of the last doInitWork or scan. */
    private volatile Map<String, ApplicationInfo> installed = Collections.emptyMap();

    private JunkCleanApi(Context context) {
        this.context = context;
    }

    public static synchronized JunkCleanApi getInstance(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new JunkCleanApi(app != null ? app : context);
        }
        return instance;
    }

    public void doInitWork() {
        loadInstalledPackages();
    }

    public void setWhiteList(List<String> packages) {
        synchronized (whiteList) {
            whiteList.clear();
            if (packages != null) {
                whiteList.addAll(packages);
            }
        }
    }

    public void close() {
        JunkScanManager.getInstance(context).stopAllJob();
    }

    boolean isWhiteListed(String packageName) {
        return packageName != null && whiteList.contains(packageName);
    }

    Map<String, ApplicationInfo> loadInstalledPackages() {
        Map<String, ApplicationInfo> map = new HashMap<>();
        List<ApplicationInfo> apps = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
        if (apps != null) {
            for (ApplicationInfo info : apps) {
                map.put(info.packageName, info);
            }
        }
        installed = map;
        return map;
    }

    Map<String, ApplicationInfo> installedPackages() {
        return installed;
    }
}
