/*
 * Scans one installed package with the scan engine and reports progress through the inherited
 * ScanCallbacks methods. The constructor builds a PackageScanner and looks up the package's
 * PackageInfo. run() turns it into a PopulatedPkgInfo, checks it against the engine's local cache,
 * sends entries scored -1 to the cloud scan, and turns scores of 7 or at least 8 into
 * SecurityProblemInfo entries while clearing safe. getResponseResult formats the app's name into a
 * start or finish label.
 */
package com.obvivik.cleaner.security.applock.scan.action;

import android.content.pm.PackageInfo;

import com.obvivik.cleaner.security.applock.R;
import com.obvivik.cleaner.security.applock.app.ApplicationEx;
import com.obvivik.cleaner.security.applock.log.Logger;
import com.obvivik.cleaner.security.applock.model.pojo.ScanResult;
import com.obvivik.cleaner.security.applock.model.pojo.SecurityProblemInfo;
import com.obvivik.cleaner.security.applock.util.PackageUtils;
import com.obvivik.cleaner.security.applock.util.ResourceUtils;
import com.scan.engine.core.PackageScanner;
import com.scan.engine.model.AppScanInfo;
import com.scan.engine.model.PopulatedPkgInfo;
import com.scan.engine.model.Region;
import com.scan.engine.model.ScanResponse;

import java.util.ArrayList;
import java.util.List;

public class SingleAppScanAction extends ScanCallbacks {

    private boolean safe = true;
    private List<SecurityProblemInfo> problems = new ArrayList<>();

    private List<PopulatedPkgInfo> pkgInfos = new ArrayList<>();
    private List<PackageInfo> packages = new ArrayList<>();
    private PackageScanner scanner;
    private String packageName;

    public SingleAppScanAction(ScanListener listener, String packageName) {
        super(listener);
        // The cast truncates 5 + random * 5, in [5, 10), to whole seconds, so minDuration is one
        // of 5000 to 9000; random 0.99 gives 9.95, then 9, then 9000.
        this.minDuration = (long) (5 + Math.random() * 5) * 1000;
        this.action = ScanAction.ACTION_VIRUS;
        this.timeoutMillis = 60000L;
        this.packageName = packageName;

        // Built once per action and used by run() for population, the cache check and the cloud
        // scan.
        scanner = new PackageScanner.Builder()
                .setContext(ApplicationEx.getInstance())
                .setRegion(Region.INTL)
                .setConnectionTimeout(3000)
                .setSocketTimeout(5000)
                .setToken("1111")
                .setDeviceId("f6f6c36c707gc25g")
                .setVerbose(1)
                .build();

        // If the lookup fails, for example because the package is not installed, the exception is
        // only logged and packages stays empty, so run() finds no package to populate.
        try {
            packages.add(context.getPackageManager().getPackageInfo(packageName, 0));
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    @Override
    protected ScanResult getResponseResult() {
        ScanResult result = new ScanResult();
        switch (state) {
            case 1:
                result.label = String.format(ResourceUtils.getString(R.string.single_app_scan_start), PackageUtils.getNameByPackage(packageName));
                break;
            case 2:
                result.label = String.format(ResourceUtils.getString(R.string.single_app_scan_start), PackageUtils.getNameByPackage(packageName));
                break;
            case 3:
            case 4:
                result.label = String.format(ResourceUtils.getString(R.string.single_app_scan_finish), PackageUtils.getNameByPackage(packageName));
                // safe and payload are attached only at state 3 or 4, so earlier results keep
                // ScanResult's defaults for them.
                result.safe = safe;
                result.payload = problems;
                break;
            default:
                break;
        }

        return result;
    }

    @Override
    public void run() {
        try {
            responseStart();
            responseUpdated();

            if (cancelled.get()) {
                return;
            }

            // pkgInfos is rebuilt from packages on each run, skipping entries with no PackageInfo
            // or no applicationInfo.
            synchronized (packages) {
                pkgInfos.clear();
                for (PackageInfo info : packages) {
                    if (info == null || info.applicationInfo == null) {
                        continue;
                    }
                    PopulatedPkgInfo pkgInfo = scanner.populatePkgInfo(info.packageName, info.applicationInfo.publicSourceDir);
                    pkgInfos.add(pkgInfo);
                }
            }

            // At state 4 the scan is skipped; the finally block still calls responseFinish.
            if (state == 4) {
                return;
            }
            ScanResponse cacheResult = scanner.cacheCheck(pkgInfos);

            List<PopulatedPkgInfo> mayBeInfos = new ArrayList<>();
            // pkgInfos.get(i) assumes the cache response lists results in the same order and count
            // as pkgInfos. A score of 8 or more gives a problem with arguments 100, 0, a score of
            // 7 gives 200, 5, -1 defers the package to the cloud, and any other score adds
            // nothing.
            for (int i = 0; i < cacheResult.getList().size(); i++) {
                AppScanInfo appInfo = (AppScanInfo) cacheResult.getList().get(i);
                if (appInfo.getScore() >= 8) {
                    safe = false;
                    problems.add(SecurityProblemInfo.createFromAppInfo(appInfo, 100, 0));
                } else if (appInfo.getScore() == 7) {
                    safe = false;
                    problems.add(SecurityProblemInfo.createFromAppInfo(appInfo, 200, 5));
                } else if (appInfo.getScore() == -1) {
                    mayBeInfos.add(pkgInfos.get(i));
                }
            }

            // The cloud is queried only when the cache left some package unresolved; a failed
            // response calls responseError and keeps the problems already found.
            if (!mayBeInfos.isEmpty()) {
                ScanResponse cloudResult = scanner.cloudScan(mayBeInfos);
                if (cloudResult.isSuccess()) {
                    for (int i = 0; i < cloudResult.getList().size(); i++) {
                        AppScanInfo appInfo = (AppScanInfo) cloudResult.getList().get(i);
                        if (appInfo.getScore() >= 8) {
                            safe = false;
                            problems.add(SecurityProblemInfo.createFromAppInfo(appInfo, 100, 0));
                        } else if (appInfo.getScore() == 7) {
                            safe = false;
                            problems.add(SecurityProblemInfo.createFromAppInfo(appInfo, 200, 5));
                        }
                    }
                } else {
                    responseError();
                }
            }

            if (cancelled.get()) {
                return;
            }

            responseFinish();

        } catch (Exception e) {
            Logger.error(e);
        } finally {
            // Exceptions are logged, not rethrown, and this finally block runs on every exit,
            // including the early returns after cancellation or at state 4, so responseFinish is
            // always called.
            responseFinish();
        }
    }
}
