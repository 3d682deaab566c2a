/*
 * Runs a background junk pre-scan through JunkScanManager only when no clean happened recently,
 * and keeps the total junk size it finds. tryPreScanJunk applies the recency checks. startPreScan
 * guards against overlapping scans with an atomic flag and starts the preload on the UI thread.
 * The listener callbacks clear that flag and, on a normal end, store the size and post it over
 * EventBus as a DurationHolder.
 */
package com.obvivik.cleaner.security.applock.manager;

import android.content.Context;

import com.obvivik.cleaner.security.applock.activity.JunkCleanActivity;
import com.obvivik.cleaner.security.applock.app.ApplicationEx;
import com.obvivik.cleaner.security.applock.log.Logger;
import com.obvivik.cleaner.security.applock.model.event.DurationHolder;
import com.obvivik.cleaner.security.applock.task.TaskScheduler;
import com.obvivik.cleaner.security.applock.util.DateUtils;
import com.obvivik.cleaner.security.applock.util.FormatUtils;
import com.garbage.api.JunkScanManager;
import com.garbage.api.JunkScanManagerListener;

import de.greenrobot.event.EventBus;

import java.util.concurrent.atomic.AtomicBoolean;

public class JunkPreScanManager implements JunkScanManagerListener {
    private static volatile JunkPreScanManager instance;
    /**
     * Set before the preload is queued and cleared by onScanEnd or onScanInterrupted, so repeated
     * startPreScan calls while one is pending start nothing.
     */
    private AtomicBoolean scanning = new AtomicBoolean(false);
    private Context context = ApplicationEx.getInstance();
    /**
     * Zero means no result is kept; any positive value makes tryPreScanJunk return early, so a
     * finished pre-scan is not repeated until the size is reset.
     */
    private long preScanJunkSize;
    private long scanStartTime;

    public static JunkPreScanManager getInstance() {
        if (instance == null) {
            synchronized (JunkPreScanManager.class) {
                if (instance == null) {
                    instance = new JunkPreScanManager();
                }
            }
        }
        return instance;
    }

    private JunkPreScanManager() {
    }

    @Override
    public void onScanStart(int i) {
        preScanJunkSize = 0l;
    }

    @Override
    public void onSucScanOnePath(int i, String s) {

    }

    @Override
    public void onJunkDataUpdate(int i, int i1) {

    }

    @Override
    public void onScanSectionEnd(int i, int i1) {

    }

    @Override
    public void onScanEnd(int i) {
        scanning.set(false);
        // The size is kept and announced only while the clean screen is not open and no full clean
        // was recorded today; otherwise the finished scan leaves the kept size unchanged.
        if (!JunkCleanActivity.isActive && !DateUtils.isToday(PreferenceStore.getLong("last_junk_clean", 0))) {
            preScanJunkSize = JunkScanManager.getInstance(context).getTotalJunkSize();
            EventBus.getDefault().post(new DurationHolder(JunkScanManager.getInstance(context).getTotalJunkSize()));
            Logger.d("JunkPreScanManager", "pre scan finish: " + FormatUtils.formatFileSize(context, JunkScanManager.getInstance(context).getTotalJunkSize(), true));
        }
    }

    @Override
    public void onScanInterrupted(int i) {
        scanning.set(false);
        Logger.d("JunkPreScanManager", "pre scan interrupted");
    }

    public long getLastPreScanJunkSize() {
        return preScanJunkSize;
    }

    public void setPreScanDataSize(long size) {
        preScanJunkSize = size;
    }

    public void tryPreScanJunk() {
        // Skips when a half or full clean is stored for today, when the last full clean is under
        // five hours old (5*60*60*1000 = 18,000,000 ms), or when a size is already kept; e.g. a
        // full clean at 23:00 yesterday still blocks a call at 02:00, since only 3 hours passed.
        if (DateUtils.isToday(PreferenceStore.getLong("last_half_junk_clean", 0))
                || DateUtils.isToday(PreferenceStore.getLong("last_junk_clean", 0))
                || System.currentTimeMillis() - PreferenceStore.getLong("last_junk_clean", 0) < 5 * 60 * 60 * 1000
                || preScanJunkSize > 0) {
            return;
        }

        startPreScan();
    }

    private void startPreScan() {
        // Runs only when no scan is in flight and the scan library currently reports no junk.
        if (!scanning.get() && JunkScanManager.getInstance(context).getTotalJunkSize() <= 0) {
            scanning.set(true);
            scanStartTime = System.currentTimeMillis();
            TaskScheduler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The flag is replaced by startPreload's result, so if the preload does not
                    // start it drops back to false and a later call may retry.
                    scanning.set(JunkScanManager.getInstance(context).startPreload(29, JunkPreScanManager.this));
                }
            });
            Logger.d("JunkPreScanManager", "start pre scan: " + scanning.get());
        }
    }
}
