package com.obvivik.cleaner.security.applock.manager;

import android.os.SystemClock;

import com.obvivik.cleaner.security.applock.app.ApplicationEx;
import com.obvivik.cleaner.security.applock.log.Logger;
import com.obvivik.cleaner.security.applock.model.event.ItemCopy;
import com.obvivik.cleaner.security.applock.model.event.ItemHolder;
import com.obvivik.cleaner.security.applock.model.event.ItemListSummary;
import com.obvivik.cleaner.security.applock.model.pojo.DataUsageItem;
import com.obvivik.cleaner.security.applock.model.pojo.TimedEntry;
import com.obvivik.cleaner.security.applock.model.pojo.TrafficSummary;
import com.obvivik.cleaner.security.applock.util.SpeedFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import de.greenrobot.event.EventBus;

/**
 * Turns the byte counters SampleManager samples into speeds. Each sample gives, per app, a
 * TimedEntry{name = package, startTime = download B/s, endTime = upload B/s}, posted as an
 * ItemListSummary; an app that keeps using much bandwidth is posted once as an ItemCopy
 * (ReminderScheduler turns it into a notification).
 */
public class NetworkSpeedMonitor {
    private static final String TAG = "network_speed";

    /**
     * An app moving at least this many bytes per second (down plus up)...
     */
    private static final long HIGH_USE_SPEED = 500 * 1024;
    /**
     * ...in this many samples in a row uses much bandwidth.
     */
    private static final int HIGH_USE_SAMPLES = 3;

    private static NetworkSpeedMonitor instance;

    private final Object switchLock = new Object();
    private volatile boolean monitoring;

    // counters and time of the previous sample
    private Map<String, long[]> lastAppBytes = new HashMap<>();
    private long lastDownBytes = -1;
    private long lastUpBytes = -1;
    private long lastSampleTime;

    // speeds from the latest sample
    private ArrayList<TimedEntry> showList = new ArrayList<>();
    private long totalDownSpeed;
    private long totalUpSpeed;

    private final Map<String, Integer> highUseCounts = new HashMap<>();

    private NetworkSpeedMonitor() {
    }

    public static synchronized NetworkSpeedMonitor instance() {
        if (instance == null) {
            instance = new NetworkSpeedMonitor();
        }
        return instance;
    }

    /**
     * Starts sampling; calls while already monitoring do nothing, so one stopMonitor ends it.
     * Start and stop hold their own lock, not the one of the speed data: the sampler's thread
     * holds its listener lock while it delivers a sample here.
     */
    public void startMonitor() {
        synchronized (switchLock) {
            if (monitoring) {
                return;
            }
            monitoring = true;
            EventBus.getDefault().register(this);
            SampleManager.instance().start();
        }
        Logger.d(TAG, "monitor started");
    }

    public void stopMonitor() {
        synchronized (switchLock) {
            if (!monitoring) {
                return;
            }
            monitoring = false;
            SampleManager.instance().stop();
            EventBus.getDefault().unregister(this);
            synchronized (this) {
                // the next start measures from a fresh sample
                lastAppBytes = new HashMap<>();
                lastDownBytes = -1;
                lastUpBytes = -1;
                highUseCounts.clear();
            }
        }
        Logger.d(TAG, "monitor stopped");
    }

    /**
     * Per-app speeds of the latest sample, fastest first (a copy).
     */
    public synchronized ArrayList<TimedEntry> getShowList() {
        return new ArrayList<>(showList);
    }

    /**
     * {download, upload} speed of the whole device, for example {"1.2MB/s", "30KB/s"}.
     */
    public synchronized String[] getTotalNetworkSpeedString() {
        return new String[]{SpeedFormatter.speedToString(totalDownSpeed), SpeedFormatter.speedToString(totalUpSpeed)};
    }

    public void onEventBackgroundThread(ItemHolder holder) {
        TrafficSummary summary = holder.appInfo;
        if (summary == null) {
            return;
        }
        ItemListSummary listSummary;
        ArrayList<TimedEntry> highUse = new ArrayList<>();
        synchronized (this) {
            if (!monitoring) {
                return;
            }
            long now = SystemClock.elapsedRealtime();
            boolean first = lastDownBytes < 0;
            // the time since the previous sample; the sample period can change between samples
            long duration = first ? summary.duration : now - lastSampleTime;

            Map<String, long[]> appBytes = new HashMap<>();
            ArrayList<TimedEntry> list = new ArrayList<>();
            for (DataUsageItem item : summary.entries) {
                // DataUsageItem: startTime = bytes received, endTime = bytes sent, since boot
                appBytes.put(item.name, new long[]{item.startTime, item.endTime});
                long[] last = lastAppBytes.get(item.name);
                if (last == null) {
                    continue;
                }
                long down = SpeedFormatter.bytesPerSecondSpeed(Math.max(item.startTime - last[0], 0), duration);
                long up = SpeedFormatter.bytesPerSecondSpeed(Math.max(item.endTime - last[1], 0), duration);
                if (down > 0 || up > 0) {
                    list.add(new TimedEntry(item.name, down, up));
                }
            }
            Collections.sort(list, new Comparator<TimedEntry>() {
                @Override
                public int compare(TimedEntry lhs, TimedEntry rhs) {
                    return Long.compare(rhs.startTime + rhs.endTime, lhs.startTime + lhs.endTime);
                }
            });

            totalDownSpeed = first ? 0 : SpeedFormatter.bytesPerSecondSpeed(Math.max(summary.downBytes - lastDownBytes, 0), duration);
            totalUpSpeed = first ? 0 : SpeedFormatter.bytesPerSecondSpeed(Math.max(summary.upBytes - lastUpBytes, 0), duration);
            lastAppBytes = appBytes;
            lastDownBytes = summary.downBytes;
            lastUpBytes = summary.upBytes;
            lastSampleTime = now;
            showList = list;

            String ownPackage = ApplicationEx.getInstance().getPackageName();
            Map<String, Integer> counts = new HashMap<>();
            for (TimedEntry entry : list) {
                if (entry.startTime + entry.endTime < HIGH_USE_SPEED || entry.name.equals(ownPackage)) {
                    continue;
                }
                Integer count = highUseCounts.get(entry.name);
                int next = (count == null ? 0 : count) + 1;
                counts.put(entry.name, next);
                // posted once, when the run of fast samples reaches the limit
                if (next == HIGH_USE_SAMPLES) {
                    highUse.add(entry);
                }
            }
            highUseCounts.clear();
            highUseCounts.putAll(counts);
            // the first sample only sets the counters to measure from
            listSummary = first ? null : new ItemListSummary(list);
        }
        if (listSummary != null) {
            EventBus.getDefault().post(listSummary);
        }
        for (TimedEntry entry : highUse) {
            Logger.d(TAG, "high network use: " + entry.name);
            EventBus.getDefault().post(new ItemCopy(entry));
        }
    }
}
