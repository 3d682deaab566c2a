/*
 * Background job behind UploadScanResultManager.initAndUpLoad that fills the manager's shared
 * package lists and then starts the upload. While holding the packageInfos lock, the same one the
 * manager uses around populatedInfos, it appends packages from SecurityCheckManager and rebuilds
 * populatedInfos through the manager's httpClient. It skips packages with no application info and
 * packages whose lookup throws.
 */
package com.obvivik.cleaner.security.applock.manager;

import android.content.pm.PackageInfo;

import com.obvivik.cleaner.security.applock.log.Logger;
import com.scan.engine.model.PopulatedPkgInfo;

final class LoadAppInfoTask implements Runnable {
    @Override
    public void run() {
        synchronized (UploadScanResultManager.packageInfos) {
            Logger.d("UploadScanResultManager", "start load app info");
            UploadScanResultManager.packageInfos.addAll(SecurityCheckManager.getInstance().getPackageListToScan(true));
            UploadScanResultManager.populatedInfos.clear();
            for (PackageInfo pi : UploadScanResultManager.packageInfos) {
                if (pi == null || pi.applicationInfo == null)
                    continue;
                try {
                    PopulatedPkgInfo fpi = UploadScanResultManager.httpClient.populatePkgInfo(pi.packageName, pi.applicationInfo.publicSourceDir);
                    UploadScanResultManager.populatedInfos.add(fpi);
                } catch (Exception e) {
                    // packages that fail to load are skipped
                }
            }
            Logger.d("UploadScanResultManager", "end load app info");
        }

        // Called after the lock is released; startUpload takes the same lock itself and returns
        // early if an upload is running or today's upload already succeeded.
        UploadScanResultManager.startUpload();
    }
}
