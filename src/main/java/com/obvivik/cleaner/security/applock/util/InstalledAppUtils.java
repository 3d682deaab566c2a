/*
 * Lists installed packages that are not system apps. A package counts as system if it is in the
 * known system package list or carries FLAG_SYSTEM. The query is retried when it throws.
 */
package com.obvivik.cleaner.security.applock.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.obvivik.cleaner.security.applock.exclusion.InstalledPackages;
import com.obvivik.cleaner.security.applock.log.Logger;
import com.obvivik.cleaner.security.applock.manager.AppInfoManager;

import java.util.ArrayList;
import java.util.List;

public class InstalledAppUtils {

    /**
     * 获取第三方应用列表
     */
    public static List<PackageInfo> getLocalAppsPkgInfo(Context context) {
        List<String> systemPkgs = InstalledPackages.installedSystemPackages;
        final int maxRetryCount = 3;

        //尝试3次获取手机安装的包信息
        for (int i = 0; i < maxRetryCount; i++) {
            try {
                List<PackageInfo> apps = new ArrayList<PackageInfo>();
                List<PackageInfo> packages = AppInfoManager.getInstance().getPackageInfoList(false);

                for (PackageInfo info : packages) {
                    // Either test alone is enough to exclude a package.
                    boolean isSys = systemPkgs.contains(info.packageName)
                            || (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0;

                    if (!isSys) {
                        apps.add(info);
                    }
                }

                Logger.d("Sample", "=> Total installed packages: " + apps.size());

                //若获取成功，则返回
                return apps;
            } catch (RuntimeException e) {
                try {
                    Thread.sleep(100);
                } catch (Exception e2) {
                }
            }
        }

        // Reached only after all three attempts fail, so callers always get a list, never null.
        return new ArrayList<>();
    }
}
