/*
 * Lists running apps that may be stopped, then stops them on a background thread while reporting
 * progress on the UI thread. getCanCleanList normalizes and filters the running-app list from
 * ProcessUtils. doMemoryClean calls restartPackage for each entry and schedules CleanCallback
 * steps on the UI thread, spaced by a fixed interval, so the progress display follows its own
 * timing and not the speed of the stop calls. The lazily built instance registers itself with
 * ApplicationEx as an app-close listener whose handler is empty.
 */
package com.obvivik.cleaner.security.applock.manager;

import android.app.ActivityManager;
import android.content.Context;

import com.obvivik.cleaner.security.applock.app.ApplicationEx;
import com.obvivik.cleaner.security.applock.exclusion.InstalledPackages;
import com.obvivik.cleaner.security.applock.model.pojo.AppLockItem;
import com.obvivik.cleaner.security.applock.task.TaskScheduler;
import com.obvivik.cleaner.security.applock.util.PackageUtils;
import com.obvivik.cleaner.security.applock.util.ProcessUtils;
import com.obvivik.cleaner.security.applock.util.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class MemoryCleaner implements ApplicationEx.AppCloseListener {

    private static volatile MemoryCleaner instance = null;

    private ApplicationEx app;

    private MemoryCleaner() {
        app = ApplicationEx.getInstance();
        app.addListener(this);
    }

    /**
     * Double-checked locking; the volatile field makes the finished instance visible to threads
     * that skip the synchronized block.
     */
    public static MemoryCleaner getInstance() {
        if (instance == null) {
            synchronized (MemoryCleaner.class) {
                if (instance == null)
                    instance = new MemoryCleaner();
            }
        }
        return instance;
    }

    private boolean isValidPackage(String pkg) {
        // A package counts as valid only if it has both an icon and a non-empty label.
        return (PackageUtils.getPackageIcon(pkg, false) != null) &&
                (!StringUtils.isEmpty(PackageUtils.getNameByPackage(pkg, false)));
    }

    public ArrayList<AppLockItem> getCanCleanList(boolean skipWhitelist, boolean skipInvalidPackages) {
        ArrayList<AppLockItem> list = ProcessUtils.getRunningAppList(true);
        List<String> whiteList;
        // skipWhitelist true drops whitelisted packages; false uses an empty list, so no package
        // is dropped for that reason.
        if (skipWhitelist) {
            whiteList = InstalledPackages.whitelistPackages;
        } else {
            whiteList = new ArrayList<>();
        }
        Set<String> insertedPkgs = new HashSet<>();
        // Walking backwards lets list.remove(i) run without shifting entries still to visit; it
        // also means the entry kept for a repeated package is the one nearest the end of the list.
        for (int i = list.size() - 1; i >= 0; i--) {
            AppLockItem item = list.get(i);
            String pkgName = item.packageName;
            // Process names such as com.example:remote are cut to the part before the first colon,
            // and the item is rewritten so callers see the package name.
            if (pkgName.contains(":")) {
                pkgName = pkgName.split(":")[0];
                item.packageName = pkgName;
            }
            if (whiteList.contains(pkgName) ||
                    insertedPkgs.contains(pkgName) ||
                    (skipInvalidPackages && !isValidPackage(pkgName))) {
                list.remove(i);
            } else {
                insertedPkgs.add(pkgName);
            }
        }
        return list;
    }

    public void doMemoryClean(final CleanCallback callback, final ArrayList<AppLockItem> cleanList, final long interval) {
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    TaskScheduler.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onCleanStart();
                        }
                    });
                }
                // Counts scheduled callbacks, not stopped packages, and only advances when a
                // callback exists.
                final AtomicInteger cleaned = new AtomicInteger(0);
                ActivityManager mgr = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
                for (final AppLockItem item : cleanList) {
                    mgr.restartPackage(item.packageName);
                    if (callback != null) {
                        // Entry n (counting from 0) is reported after interval * n; for example,
                        // interval 300 and three apps give onClean at 0, 300 and 600 and
                        // onCleanFinish at 900.
                        TaskScheduler.scheduleTaskOnUiThread(interval * cleaned.getAndIncrement(),
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onClean(item.packageName, item.lastTime);
                                    }
                                });
                    }
                }
                if (callback != null) {
                    // Scheduled one interval after the last onClean; with an empty list it runs at
                    // delay 0.
                    TaskScheduler.scheduleTaskOnUiThread(interval * cleaned.getAndIncrement(),
                            new Runnable() {
                                @Override
                                public void run() {
                                    callback.onCleanFinish();
                                }
                            });
                }
            }
        });
    }

    @Override
    public void onAppClose() {

    }

    /**
     * Each of these methods is invoked on the UI thread by doMemoryClean.
     */
    public interface CleanCallback {
        void onCleanStart();
        void onClean(String pkgName, long lastTime);
        void onCleanFinish();
    }
}
