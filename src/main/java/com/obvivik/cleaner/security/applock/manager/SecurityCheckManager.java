/*
 * Keeps two caches for security checks. One is the set of checked Wi-Fi networks keyed by BSSID,
 * reloaded from WifiDao on a background task at creation and on notifyWifiInfoChanged. The other
 * is the installed-package list, reused for up to 30 minutes. The singleton subscribes to
 * EventBus: TextHolder and LabelHolder events drop the package cache, and LabelHolder also removes
 * the stored security problem for its label. The Wi-Fi map is guarded by its own monitor and the
 * package cache by the class monitor.
 */
package com.obvivik.cleaner.security.applock.manager;

import android.content.pm.PackageInfo;

import com.obvivik.cleaner.security.applock.app.ApplicationEx;
import com.obvivik.cleaner.security.applock.model.dao.SecurityProblemDao;
import com.obvivik.cleaner.security.applock.model.dao.WifiDao;
import com.obvivik.cleaner.security.applock.model.event.LabelHolder;
import com.obvivik.cleaner.security.applock.model.event.TextHolder;
import com.obvivik.cleaner.security.applock.model.pojo.SecurityProblemInfo;
import com.obvivik.cleaner.security.applock.model.pojo.WifiInfo;
import com.obvivik.cleaner.security.applock.task.TaskScheduler;
import com.obvivik.cleaner.security.applock.util.InstalledAppUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SecurityCheckManager implements ApplicationEx.AppCloseListener{
    private Map<String, WifiInfo> checkedWifiMap = new HashMap<String, WifiInfo>();
    private ArrayList<PackageInfo> packageList;
    private long packageListTime;

    private static volatile SecurityCheckManager instance = null;

    public static SecurityCheckManager getInstance() {
        if (instance == null) {
            synchronized (SecurityCheckManager.class) {
                if (instance == null) {
                    instance = new SecurityCheckManager();
                }
            }
        }

        return instance;
    }

    private SecurityCheckManager() {
        // EventBus calls the onEventAsync methods below on a background thread; onAppClose undoes
        // this registration.
        EventBus.getDefault().register(this);
        ApplicationEx.getInstance().addListener(this);

        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                // Wi-Fi lookups made before this task finishes see an empty map and return false.
                loadCheckedWifi();
            }
        });
    }

    public void notifyWifiInfoChanged() {
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                loadCheckedWifi();
            }
        });
    }

    public boolean isCheckedWifi(String bssid) {
        synchronized (checkedWifiMap) {
            return checkedWifiMap.containsKey(bssid);
        }
    }

    public ArrayList<PackageInfo> getPackageListToScan(boolean fromCache) {
        synchronized (SecurityCheckManager.class) {
            // The cache is used only when asked for, present, and under 30 minutes (1,800,000 ms)
            // old; otherwise the installed apps are read again and the timestamp is renewed.
            if (packageList != null && fromCache && System.currentTimeMillis() - packageListTime < 30 * 60 * 1000) {
                // A shallow clone lets callers add or remove entries without changing the cache;
                // the PackageInfo objects themselves are shared.
                return (ArrayList<PackageInfo>)packageList.clone();
            }

            // Done under the class lock, so concurrent callers wait for one read of installed apps
            // instead of each doing it.
            packageList = (ArrayList<PackageInfo>) InstalledAppUtils.getLocalAppsPkgInfo(ApplicationEx.getInstance());
            packageListTime = System.currentTimeMillis();

            return (ArrayList<PackageInfo>)packageList.clone();
        }
    }

    private void clearPackageCache() {
        synchronized (SecurityCheckManager.class) {
            packageList = null;
            packageListTime = 0;
        }
    }

    private void removeSecurityProblem(String packageName) {
        SecurityProblemInfo info = new SecurityProblemInfo();
        info.packageName = packageName;
        SecurityProblemDao.removeProblemInfo(info, false);
    }

    private void loadCheckedWifi() {
        // The DAO read runs outside the lock and only the clear-and-refill is locked, so readers
        // see either the old or the new full set; a BSSID listed twice keeps the later entry.
        List<WifiInfo> wifiInfoList = WifiDao.getCheckedWifiList();
        synchronized (checkedWifiMap) {
            checkedWifiMap.clear();
            for (WifiInfo wifiInfo : wifiInfoList) {
                checkedWifiMap.put(wifiInfo.bssid, wifiInfo);
            }
        }
    }

    public void onEventAsync(TextHolder textHolder) {
        clearPackageCache();
    }

    public void onEventAsync(LabelHolder labelHolder) {
        clearPackageCache();

        // The event's label is used as the package name of the problem record to remove.
        removeSecurityProblem(labelHolder.label);
    }

    @Override
    public void onAppClose() {
        EventBus.getDefault().unregister(this);
    }
}
