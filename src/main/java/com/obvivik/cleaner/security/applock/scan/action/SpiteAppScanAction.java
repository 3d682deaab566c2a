/*
 * Checks installed apps for packages that are not legitimate, using a PackageScanner, and reports
 * through the ScanCallbacks lifecycle. For a full scan, the constructor loads the package list on
 * another thread. Meanwhile run() reports start and update, waits on a latch for that list, builds
 * scanner info for each package, runs the legitimacy scan, and marks the result unsafe if any app
 * is not GOOD. A quick scan only steps through start, update and finish, without scanning.
 * getResponseResult() turns the current state into the label, verdict and problem list that the
 * listener receives.
 */
package com.obvivik.cleaner.security.applock.scan.action;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.obvivik.cleaner.security.applock.R;
import com.obvivik.cleaner.security.applock.app.ApplicationEx;
import com.obvivik.cleaner.security.applock.log.Logger;
import com.obvivik.cleaner.security.applock.manager.SecurityCheckManager;
import com.obvivik.cleaner.security.applock.model.pojo.ScanResult;
import com.obvivik.cleaner.security.applock.model.pojo.SecurityProblemInfo;
import com.obvivik.cleaner.security.applock.task.TaskScheduler;
import com.obvivik.cleaner.security.applock.util.ResourceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * @Description: 恶意应用扫描
 */

public class SpiteAppScanAction extends ScanCallbacks {

    private com.scan.engine.core.PackageScanner scanner;
    private ArrayList<SecurityProblemInfo> problems = new ArrayList<>();
    /**
     * True skips both the package loading and the scan itself.
     */
    private boolean quickScan;
    private Context context2 = ApplicationEx.getInstance();
    /**
     * Starts true and is only ever set to false; it stays true if the scan throws before the
     * verdict loop.
     */
    private boolean allLegit = true;
    private List<com.scan.engine.model.PopulatedPkgInfo> legitInfos = new ArrayList<>();
    /**
     * 本次扫描的所有应用
     */
    private List<PackageInfo> packages = new ArrayList<>();
    /**
     * Counted down in a finally block, so a load that throws still releases the wait in run().
     */
    private final CountDownLatch packagesLoaded = new CountDownLatch(1);
    public SpiteAppScanAction(ScanListener listener, boolean flag) {
        super(listener);
        // The cast applies to the sum before multiplying, so the random part adds 0 or 1 whole
        // second. Example: 15 + 1.7 = 16.7 truncates to 16, which gives 16000 ms; quick scans get
        // 3000 or 4000 ms.
        minDuration = (long) ((flag ? 3 : 15) + Math.random() * 2.0) * 1000L;
        // If finish has not been reached in time, the ScanCallbacks timeout reports an error:
        // after 10 s for quick scans and 60 s for full scans.
        timeoutMillis = flag ? 10000L : 60000L;
        action = ScanAction.ACTION_SPITE_APP;
        quickScan = flag;
        scanner = new com.scan.engine.core.PackageScanner.Builder()
                .setContext(ApplicationEx.getInstance())
                .setRegion(com.scan.engine.model.Region.INTL)
                .setConnectionTimeout(3000)
                .setSocketTimeout(5000)
                .setToken("1111").setDeviceId("YOUR_DEVICE_ID")
                .setVerbose(1)
                .build();

        // Loading starts here, so the list may already be ready when run() begins.
        if (!quickScan){
            //异步获取待扫描应用列表
            TaskScheduler.run(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Locked because run() iterates the same list on another thread.
                        synchronized (packages){
                            packages.addAll(SecurityCheckManager.getInstance().getPackageListToScan(true));
                        }
                    } finally {
                        packagesLoaded.countDown();
                    }
                }
            });
        }
    }

    @Override
    protected ScanResult getResponseResult() {
        ScanResult rs = new ScanResult();
        // Cases fall through: states 1 and 2 share the start label, and states 3 and 4 share the
        // finish label and carry the verdict and the problems.
        switch (state){
            case 1:{
            }
            case 2: {
                rs.label = ResourceUtils.getString(R.string.sham_app_check_start);
                break;
            }
            case 3:{
            }
            case 4:{
                rs.label = ResourceUtils.getString(R.string.sham_app_check_finish);
                rs.safe = allLegit;
                rs.payload = problems;
                break;
            }
            default:{
                break;
            }
        }

        return rs;
    }

    @Override
    public void run() {
        // The three events fire back to back, but responseFinish() still holds the finish event
        // back until minDuration has passed since start.
        if(quickScan){
            responseStart();
            responseUpdated();
            responseFinish();
        } else {
            try {
                responseStart();
                responseUpdated();
                com.scan.engine.model.LegitResponse scanResult;
                // Blocks this worker until the constructor's load has finished.
                packagesLoaded.await();
                synchronized (packages) {
                    legitInfos.clear();
                    for (PackageInfo packageInfo : packages) {
                        // Entries without application info are skipped, since their source path is
                        // needed for the scanner info.
                        if(packageInfo == null || packageInfo.applicationInfo ==null){continue;}
                        com.scan.engine.model.PopulatedPkgInfo pkgInfo = scanner.populatePkgInfo(packageInfo.packageName, packageInfo.applicationInfo.publicSourceDir);
                        legitInfos.add(pkgInfo);
                    }
                }
                // The scan works on the collected info list outside the lock.
                scanResult = scanner.LegitScan(legitInfos);

                // If the timeout already reported an error, state is 4, and the responseFinish()
                // in the finally block does nothing, because it only acts from state 1 or 2.
                if (state == 4) {
                    return;
                }
                // When started is set, the verdict loop is skipped. The later call in the finally
                // block then finds state 3 and does nothing.
                if (started.get()) {
                    responseFinish();
                    return;
                }
                for (com.scan.engine.model.AppLegit appLegit : scanResult.getAppLegitList()) {
                    // A single app that is not GOOD makes the whole result unsafe.
                    if (appLegit.getLegitState() != com.scan.engine.model.LegitState.GOOD) {
                        allLegit = false;
                    }
                }
            } catch (Exception e) {
                Logger.error(e);
            } finally {
                // Runs on every path, including exceptions such as an interrupted wait, so the
                // listener gets a finish event unless an error was already reported.
                responseFinish();
            }
        }
    }
}
