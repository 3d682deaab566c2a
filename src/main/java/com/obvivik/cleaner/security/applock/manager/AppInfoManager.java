/*
 * A lazily created singleton keeps two maps under its own lock: PackageInfo by package name,
 * filled in full by load, and labels, filled one at a time as they are looked up. The package
 * readers call load first, which asks the PackageManager only on the first call or when refresh is
 * asked, and they return copies, so callers never hold the live maps. addPackageInfo and
 * removePackageInfo change single entries and drop the cached label, so the next lookup reads it
 * again.
 */
package com.obvivik.cleaner.security.applock.manager;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.obvivik.cleaner.security.applock.app.ApplicationEx;
import com.obvivik.cleaner.security.applock.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Cache of the installed packages and their labels. It is filled from the PackageManager on first
 * use (or on a refresh) and kept current by PackageChangeReceiver.
 */
public class AppInfoManager {
    private static final String TAG = "AppInfoManager";
    private static AppInfoManager instance;

    private final HashMap<String, PackageInfo> installedApps = new HashMap<>();
    private final HashMap<String, String> appNames = new HashMap<>();
    /**
     * Set only after a read succeeds; a failed read leaves it unchanged, so a later call tries
     * again if it was false.
     */
    private boolean loaded;

    private AppInfoManager() {
    }

    public static synchronized AppInfoManager getInstance() {
        if (instance == null) {
            instance = new AppInfoManager();
        }
        return instance;
    }

    private PackageManager packageManager() {
        return ApplicationEx.getInstance().getPackageManager();
    }

    private synchronized void load(boolean refresh) {
        if (loaded && !refresh) {
            return;
        }
        List<PackageInfo> packages;
        // If the read throws, both maps are kept as they were.
        try {
            packages = packageManager().getInstalledPackages(0);
        } catch (Exception e) {
            Logger.error(e);
            return;
        }
        // The map is rebuilt from scratch, so packages removed since the last read disappear.
        installedApps.clear();
        for (PackageInfo info : packages) {
            installedApps.put(info.packageName, info);
        }
        // Labels of packages no longer installed are dropped; labels of packages still installed
        // are kept even if the app has been updated.
        appNames.keySet().retainAll(installedApps.keySet());
        loaded = true;
    }

    /**
     * Installed packages by package name (a copy).
     */
    public synchronized HashMap<String, PackageInfo> getInstalledAppMap() {
        load(false);
        // A copy, so callers can change it without touching the cache.
        return new HashMap<>(installedApps);
    }

    /**
     * The installed packages; refresh reads them again from the PackageManager.
     */
    public synchronized List<PackageInfo> getPackageInfoList(boolean refresh) {
        load(refresh);
        return new ArrayList<>(installedApps.values());
    }

    public synchronized Set<String> getPkgNameOfInstalledApp(boolean refresh) {
        load(refresh);
        return new HashSet<>(installedApps.keySet());
    }

    /**
     * The app's label, looked up once and then kept; the package name when it has none.
     */
    public synchronized String getAppNameFromCache(String packageName) {
        String name = appNames.get(packageName);
        if (name != null) {
            return name;
        }
        // The package name is the fallback and is cached too, so a package that is not installed
        // keeps its name as its label until addPackageInfo or removePackageInfo clears the entry.
        name = packageName;
        try {
            // No load happens here; a package not in the map is asked of the PackageManager
            // directly.
            PackageInfo info = installedApps.get(packageName);
            CharSequence label = info != null && info.applicationInfo != null
                    ? info.applicationInfo.loadLabel(packageManager())
                    : packageManager().getApplicationInfo(packageName, 0).loadLabel(packageManager());
            if (label != null) {
                name = label.toString();
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.d(TAG, "not installed: " + packageName);
        }
        appNames.put(packageName, name);
        return name;
    }

    public synchronized void addPackageInfo(Context context, String packageName) {
        try {
            // Replaces any earlier entry and drops the old label, so an updated app's label is
            // read again on the next lookup.
            installedApps.put(packageName, context.getPackageManager().getPackageInfo(packageName, 0));
            appNames.remove(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.d(TAG, "added package not found: " + packageName);
        }
    }

    public synchronized void removePackageInfo(String packageName) {
        installedApps.remove(packageName);
        appNames.remove(packageName);
    }
}
