/*
 * Periodically measures per-app network byte counters and pushes a TrafficSummary to registered
 * listeners. start() schedules sampleTraffic on a java.util.Timer, which runs at once and then
 * every samplePeriod ms on the timer's thread; each run lists installed packages, keeps those
 * requesting INTERNET, reads received and sent bytes per uid either from TrafficStats or from
 * /proc/uid_stat, and notifies listeners under the shared lock. stop() cancels the timer and also
 * drops every listener, so callers must add listeners again after a restart.
 */
package com.obvivik.cleaner.security.applock.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.Build;
import android.text.TextUtils;

import com.obvivik.cleaner.security.applock.app.ApplicationEx;
import com.obvivik.cleaner.security.applock.listener.SampleDataListener;
import com.obvivik.cleaner.security.applock.log.DebugUtils;
import com.obvivik.cleaner.security.applock.log.Logger;
import com.obvivik.cleaner.security.applock.model.pojo.DataUsageItem;
import com.obvivik.cleaner.security.applock.model.pojo.TrafficSummary;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Samples real-time network traffic data periodically.
 * <p>Network traffic data are measured byte-by-byte.</p>
 */
public class NetworkSampler {
    /**
     * Resolved once when the class loads, so ApplicationEx must already be initialized by then.
     */
    private static Context appContext= ApplicationEx.getInstance().getApplicationContext();
    private Timer timer;
    private ArrayList<SampleDataListener> listeners=new ArrayList<>();
    /**
     * Guards listeners; both notification and add/remove take it, so a list change waits for a
     * running notification to finish.
     */
    private Object lock=new Object();
    /**
     * True between start() and stop(); start and setSamplePeriod consult it to decide whether to
     * schedule.
     */
    private AtomicBoolean sampling=new AtomicBoolean(false);
    // ms
    private long samplePeriod=3000;
    private String tag="network_sampler";
    /**
     * Set once in the constructor; when true, counters for other apps come from /proc/uid_stat
     * instead of TrafficStats.
     */
    private boolean patchSupported=false;
    private String ownPackage= ApplicationEx.getInstance().getPackageName();

    public NetworkSampler(String tag) {
        this.tag = tag;
        this.patchSupported=isSecurityPatchVersion();
    }

    private void notifyListeners(TrafficSummary trafficSummary){
        synchronized (lock){
            for(SampleDataListener listener:listeners){
                listener.updateData(trafficSummary);
            }
        }
    }

    /**
     * Determine whether this package is installed; always true before API 17.
     */
    private boolean isEligiblePackage(PackageInfo packageInfo){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            return (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_INSTALLED) > 0;
        }

        return true;
    }

    private boolean isSecurityPatchVersion(){
        // Example: RELEASE "6.0.1" or any SDK above 23 returns true; SDK 23 with RELEASE "6.0"
        // returns false.
        if (Build.VERSION.RELEASE.equals("6.0.1")||Build.VERSION.SDK_INT>Build.VERSION_CODES.M) {
            Logger.d("sample","isSecurityPatchVersion !");
            return true;
        }
        return false;
    }

    private long readTcpReceived(int baseUid){
        BufferedReader reader=null;
        String received="0";
        try {
            File uidFileDir = new File("/proc/uid_stat/");
            // Yields 0 when the directory cannot be listed or has no entry for this uid; only the
            // first line of tcp_rcv is parsed.
            if (uidFileDir.list() == null)
            {
                return 0;
            }
            if (Arrays.asList(uidFileDir.list()).contains(String.valueOf(baseUid)))
            {
                File uidActualFileDir = new File("/proc/uid_stat/" + String.valueOf(baseUid));
                File rcv = new File(uidActualFileDir, "tcp_rcv");
                reader = new BufferedReader(new FileReader(rcv));

                String line = reader.readLine();
                if (line != null)
                {
                    received = line;
                    reader.close();
                }
            }

        }catch (Exception e){
            Logger.error(e);
        }catch (Throwable e){
        }finally {
            if(reader!=null){ try{ reader.close(); }catch (Exception e){ } }
        }
        return Long.valueOf(received);
    }

    /**
     * Same read as readTcpReceived but from the uid's tcp_snd file.
     */
    private long readTcpSent(int baseUid){
        BufferedReader reader=null;
        String sent="0";
        try {
            File uidFileDir = new File("/proc/uid_stat/");

            if (Arrays.asList(uidFileDir.list()).contains(String.valueOf(baseUid)))
            {
                File uidActualFileDir = new File("/proc/uid_stat/" + String.valueOf(baseUid));
                File rcv=new File(uidActualFileDir,"tcp_snd");
                reader=new BufferedReader(new FileReader(rcv));

                String line = reader.readLine();
                if (line != null)
                {
                    sent = (line);
                    reader.close();
                }
            }

        }catch (Exception e){
            Logger.error(e);
        }catch (Throwable e){
        }finally {
            if(reader!=null){ try{ reader.close(); }catch (Exception e){ } }
        }
        return Long.valueOf(sent);
    }

    /**
     * TrafficStats is used for this app's own package, or for every package when patchSupported is
     * false; e.g. on a 6.0.1 device another app's bytes come from /proc.
     */
    private boolean shouldUseTrafficStats(String currentPckName){
        boolean currentPckLocal = false;
        if(!TextUtils.isEmpty(ownPackage)&& ownPackage.equals(currentPckName)){
            currentPckLocal=true;
        }
        return currentPckLocal||!patchSupported;
    }

    private long getRxBytes(int uid,String pckName){
        return shouldUseTrafficStats(pckName) ?TrafficStats.getUidRxBytes(uid) :readTcpReceived(uid);
    }

    private long getTxBytes(int uid,String pckName){
        return shouldUseTrafficStats(pckName) ?TrafficStats.getUidTxBytes(uid) :readTcpSent(uid);
    }

    private void sampleTraffic(){
        TrafficSummary trafficSummary=new TrafficSummary();
        // The summary records the configured period and device-wide totals before any per-app
        // items are added.
        trafficSummary.setDuration(samplePeriod);
        trafficSummary.setTotalBytes(TrafficStats.getTotalRxBytes(),TrafficStats.getTotalTxBytes());

        PackageManager packageManager=appContext.getPackageManager();
        List<PackageInfo> packageInfoList=new ArrayList<>();
        int flags=PackageManager.GET_PERMISSIONS;

        // A failed package query is only logged; the finally block then walks the empty list, so
        // listeners still get a summary carrying just the totals.
        try{
            packageInfoList=(List<PackageInfo>) packageManager.getInstalledPackages(flags);
        }catch (Exception e){
            Logger.d("sample",DebugUtils.getFileLineMethod(1) + e.getMessage());
        }finally {
            for(PackageInfo packageInfo:packageInfoList){
                // Packages not flagged installed on API 17+ are skipped.
                if(!isEligiblePackage(packageInfo)){
                    continue;
                }
                String[] permissions= packageInfo.requestedPermissions;
                boolean internetPermissionGot=false;
                if(permissions!=null&&permissions.length>0){
                    for(String permission:permissions){
                        if(Manifest.permission.INTERNET.equals(permission)){
                            internetPermissionGot=true;
                            break;
                        }
                    }
                }
                // Only apps requesting INTERNET are measured, and an app is added only if it shows
                // some received or sent bytes, so negative or zero counters leave it out.
                if(internetPermissionGot){
                    int uid= packageInfo.applicationInfo.uid;
                    String pckName=packageInfo.packageName;
                    long rxBytes= getRxBytes(uid,pckName);
                    long txBytes=getTxBytes(uid,pckName);
                    if(rxBytes>0||txBytes>0){
                        trafficSummary.add(new DataUsageItem(pckName,rxBytes,txBytes));
                    }
                }
            }

            notifyListeners(trafficSummary);
        }
    }

    /**
     * Synchronized with cancelTimer so two callers cannot leave two live timers; any existing
     * timer is cancelled first, and the new one samples immediately (delay 0) then every
     * samplePeriod ms.
     */
    private synchronized void scheduleSampling(){
        if(timer!=null){
            timer.cancel();
            timer=null;
        }
        timer=new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                sampleTraffic();
            }
        },0,samplePeriod);
    }

    private synchronized void cancelTimer(){
        if(timer!=null){
            timer.cancel();
            timer=null;
        }
    }

    private void startTimer(){
        scheduleSampling();
    }


    /**
     * Stopping also empties listeners, so a later start() sends summaries to no one until
     * addListener is called again.
     */
    private void resetListeners(){
        cancelTimer();
        synchronized (lock){
            if(listeners!=null&& !listeners.isEmpty()){
                listeners.clear();
            }
        }
    }

    /**
     * Start sampling.
     */
    public void start(){
        // Calling start() while already sampling does nothing; the period in force is whatever
        // samplePeriod holds at this moment.
        if(!sampling.get()){
            startTimer();
            sampling.set(true);
        }
    }

    /**
     * Stop sampling.
     */
    public void stop(){
        if(sampling.get()){
            resetListeners();
            sampling.set(false);
        }
    }

    public void addListener(SampleDataListener listener){
        synchronized (lock){
            if(listeners==null){
                listeners=new ArrayList<>();
            }
            listeners.add(listener);
        }
    }

    public void removeListener(SampleDataListener listener){
        synchronized (lock){
            if(listeners!=null){
                listeners.remove(listener);
            }
        }
    }

    private void restartIfRunning(){
        if(sampling.get()){
            scheduleSampling();
        }
    }

    public long getSamplePeriod() {
        return samplePeriod;
    }

    /**
     * A new period takes effect at once when sampling: the timer is replaced and fires
     * immediately; when stopped it is only stored for the next start().
     */
    public void setSamplePeriod(long samplePeriod) {
        this.samplePeriod = samplePeriod;
        restartIfRunning();
    }
}
