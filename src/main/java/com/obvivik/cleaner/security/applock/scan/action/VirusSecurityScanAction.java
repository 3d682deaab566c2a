/*
 * Scans the packages chosen by SecurityCheckManager with the scan engine and reports through the
 * inherited ScanCallbacks methods. The constructor builds a PackageScanner with the device's
 * ANDROID_ID and starts a TaskScheduler task that fills packages and pkgInfos, then releases
 * packagesLoaded. run() waits on that latch, checks pkgInfos against the local cache, sends
 * unresolved packages to the cloud scan when a network is connected, and records problems filtered
 * by scanType. Whatever the outcome, run() ends by calling responseFinish and posting a
 * ProcessItemGroup with scanType, pkgInfos and the scanner on the default EventBus.
 */
package com.obvivik.cleaner.security.applock.scan.action;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import com.obvivik.cleaner.security.applock.R;
import com.obvivik.cleaner.security.applock.app.ApplicationEx;
import com.obvivik.cleaner.security.applock.log.Logger;
import com.obvivik.cleaner.security.applock.manager.SecurityCheckManager;
import com.obvivik.cleaner.security.applock.manager.UploadScanResultManager;
import com.obvivik.cleaner.security.applock.model.event.ProcessItemGroup;
import com.obvivik.cleaner.security.applock.model.pojo.ScanResult;
import com.obvivik.cleaner.security.applock.model.pojo.SecurityProblemInfo;
import com.obvivik.cleaner.security.applock.task.TaskScheduler;
import com.obvivik.cleaner.security.applock.util.NetworkUtils;
import com.obvivik.cleaner.security.applock.util.ResourceUtils;
import com.obvivik.cleaner.security.applock.util.ScanTypeUtils;
import com.scan.engine.core.PackageScanner;
import com.scan.engine.model.AppScanInfo;
import com.scan.engine.model.PopulatedPkgInfo;
import com.scan.engine.model.Region;
import com.scan.engine.model.ScanResponse;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class VirusSecurityScanAction extends ScanCallbacks {
    private Context appContext = ApplicationEx.getInstance();
    private boolean safe = true;
    private List<SecurityProblemInfo> problems = new ArrayList<>();

    private List<PopulatedPkgInfo> pkgInfos = new ArrayList<>();
    private List<PackageInfo> packages = new ArrayList<>();
    /**
     * Counted down once, by the loader task after it leaves the synchronized block; run() awaits
     * it without a timeout, so it depends on that task reaching countDown.
     */
    private final CountDownLatch packagesLoaded = new CountDownLatch(1);
    private PackageScanner scanner;
    private int scanType;


    public VirusSecurityScanAction(ScanListener listener, int scanType) {
        super(listener);
        // ANDROID_ID from Settings.Secure becomes the scanner's device ID.
        String deviceId = Settings.Secure.getString(ApplicationEx.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
        UploadScanResultManager.getInstance();
        this.scanType = scanType;
        scanner = new PackageScanner.Builder()
                .setContext(ApplicationEx.getInstance())
                .setRegion(Region.INTL)
                .setConnectionTimeout(3000)
                .setSocketTimeout(5000)
                .setToken("YOUR_API_TOKEN")
                .setDeviceId(deviceId)
                .setVerbose(1)
                .build();


        // The cast truncates 10 + random * 5, in [10, 15), to whole seconds, so minDuration is one
        // of 10000 to 14000; random 0.5 gives 12.5, then 12, then 12000.
        this.minDuration = (long) (10 + Math.random() * 5) * 1000;
        this.action = ScanAction.ACTION_VIRUS;
        this.timeoutMillis = 60000L;

        Logger.d("VirusSecurityScanAction", "min_running_time:" + minDuration);
        // The package list is built off the calling thread, and run() waits for it before reading
        // pkgInfos.
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                synchronized (packages) {
                    Logger.d("VirusSecurityScanAction", "start load app info");
                    packages.addAll(SecurityCheckManager.getInstance().getPackageListToScan(true));
                    pkgInfos.clear();
                    for (PackageInfo info : packages) {
                        if (info == null || info.applicationInfo == null) {
                            continue;
                        }
                        // A package that fails to populate is skipped, so pkgInfos can be shorter
                        // than packages; later lookups index pkgInfos, never packages.
                        try {
                            PopulatedPkgInfo pkgInfo = scanner.populatePkgInfo(info.packageName, info.applicationInfo.publicSourceDir);
                            pkgInfos.add(pkgInfo);
                        } catch (Exception e) {
                            // packages that cannot be read are skipped
                        }
                    }
                    Logger.d("VirusSecurityScanAction", "end load app info");
                }
                packagesLoaded.countDown();
            }
        });
    }

    @Override
    protected ScanResult getResponseResult() {
        ScanResult result = new ScanResult();
        switch (state) {
            case 1:
                // typeMatch(scanType, 4) picks the virus string over the malware string; safe and
                // payload are attached only at state 3 or 4.
                result.label = ResourceUtils.getString(ScanTypeUtils.typeMatch(scanType, 4) ? R.string.virus_scan_start : R.string.malware_scan_start);
                break;
            case 2:
                result.label = ResourceUtils.getString(ScanTypeUtils.typeMatch(scanType, 4) ? R.string.virus_scan_start : R.string.malware_scan_start);
                break;
            case 3:
            case 4:
                result.label = ResourceUtils.getString(ScanTypeUtils.typeMatch(scanType, 4) ? R.string.virus_scan_start : R.string.malware_scan_start);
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

            // waits until the package list has been loaded
            packagesLoaded.await();

            // At state 4 the scan is skipped, but the finally block still finishes and posts the
            // event.
            if (state == 4) {
                return;
            }

            Logger.d("VirusSecurityScanAction", "start parse local");
            ScanResponse cacheResult = scanner.cacheCheck(pkgInfos);

            List<PopulatedPkgInfo> mayBeInfos = new ArrayList<>();
            // pkgInfos.get(i) assumes the cache response matches pkgInfos in order and count.
            for (int i = 0; i < cacheResult.getList().size(); i++) {
                AppScanInfo appInfo = (AppScanInfo) cacheResult.getList().get(i);
                // When typeMatch(scanType, 4) holds, both scores of 8 or more (arguments 100, 0)
                // and scores of 7 (200, 5) are recorded; when only typeMatch(scanType, 32) holds,
                // just score 7 is recorded, so a score of 9 is ignored. A score of -1 goes to the
                // cloud list whatever scanType is.
                if (appInfo.getScore() >= 8) {
                    if (ScanTypeUtils.typeMatch(scanType, 4)) {
                        safe = false;
                        problems.add(SecurityProblemInfo.createFromAppInfo(appInfo, 100, 0));
                    }
                } else if (appInfo.getScore() == 7) {
                    if (ScanTypeUtils.typeMatch(scanType, 4) ||
                            ScanTypeUtils.typeMatch(scanType, 32)) {
                        safe = false;
                        problems.add(SecurityProblemInfo.createFromAppInfo(appInfo, 200, 5));
                    }
                } else if (appInfo.getScore() == -1) {
                    mayBeInfos.add(pkgInfos.get(i));

                }
            }
            Logger.d("VirusSecurityScanAction", "parse cache finish: " + cacheResult.getList().size() + "-" + mayBeInfos.size());

            Logger.d("VirusSecurityScanAction", "scan from cloud begin: " + mayBeInfos.size());

            // Without a connection, or when the cloud response is not successful, packages left at
            // -1 add no problem and the result rests on the cache check alone.
            if (!mayBeInfos.isEmpty() && NetworkUtils.isConnected(appContext)) {
                ScanResponse cloudResult = scanner.cloudScan(mayBeInfos);
                if (cloudResult.isSuccess()) {
                    for (int i = 0; i < cloudResult.getList().size(); i++) {
                        AppScanInfo appInfo = (AppScanInfo) cloudResult.getList().get(i);
                        if (appInfo.getScore() >= 8) {
                            if (ScanTypeUtils.typeMatch(scanType, 4)) {
                                safe = false;
                                problems.add(SecurityProblemInfo.createFromAppInfo(appInfo, 100, 0));
                            }
                        } else if (appInfo.getScore() == 7) {
                            if (ScanTypeUtils.typeMatch(scanType, 4) ||
                                    ScanTypeUtils.typeMatch(scanType, 32)) {
                                safe = false;
                                problems.add(SecurityProblemInfo.createFromAppInfo(appInfo, 200, 5));
                            }
                        } else if (appInfo.getScore() == -1) {
                            // A package still scored -1 after the cloud scan is only logged.
                            Logger.d("VirusSecurityScanAction", "scan from cloud result -1: " + appInfo.getPackageName());
                        }
                    }
                }
            }
            Logger.d("VirusSecurityScanAction", "scan from cloud end");

            Logger.d("VirusSecurityScanAction", "scan end: " + problems.size());

        } catch (Exception e) {
            // Exceptions, including an InterruptedException from the latch wait, are logged and
            // not rethrown.
            Logger.error(e);
        } finally {
            // This finally block runs on every exit, including the early return on cancellation
            // before the latch wait, so the event is posted even for a cancelled run.
            responseFinish();
            // The event receives this action's own pkgInfos list and scanner.
            EventBus.getDefault().post(new ProcessItemGroup(scanType, pkgInfos, scanner));
        }
    }
}
