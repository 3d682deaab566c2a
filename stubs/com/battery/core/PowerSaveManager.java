// Stand-in for the battery statistics library (not served here). It samples each running app's
// CPU time from /proc (see CpuSampler) and estimates from it: each app's share of battery use
// since the last charge (getStatsData), each app's power and drain now (real-time stats, every
// few seconds while started), and which app drains fast (BatteryUsageListener). Power is CPU time
// times the power of one busy core; drain is that power over the battery's energy (from the
// sticky ACTION_BATTERY_CHANGED and BatteryManager). Trusted and whitelisted packages are left out.
package com.battery.core;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.battery.model.AppPowerEntry;
import com.battery.model.AppStats;
import com.battery.model.AppStatsEntry;
import com.battery.model.DrainFastInfo;
import com.battery.model.RealTimeStatsData;
import com.battery.model.StatsData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class PowerSaveManager {
    /** Power of one fully busy CPU core, mW. */
    private static final double CORE_POWER_MW = 500;
    /** An app above this power for DRAIN_FAST_MS in a row drains fast. */
    private static final double DRAIN_FAST_POWER_MW = 400;
    private static final long DRAIN_FAST_MS = 30_000L;
    /** One report per app in this time, and none this long after the user opened a report. */
    private static final long DRAIN_FAST_QUIET_MS = 30 * 60_000L;
    private static final long STATS_INTERVAL_MS = 60_000L;
    private static final long POWER_SAVE_STATS_INTERVAL_MS = 5 * 60_000L;
    private static final long REAL_TIME_INTERVAL_MS = 3_000L;
    private static final double DEFAULT_CAPACITY_MAH = 3000;
    private static final double DEFAULT_VOLTAGE_V = 3.8;

    private static PowerSaveManager instance;

    private final Context context;
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "battery-stats");
        thread.setDaemon(true);
        return thread;
    });
    private final CpuSampler usageSampler;
    private final CpuSampler realTimeSampler;
    private final Set<String> excluded = new HashSet<>();
    private PowerSaveCallback callback;
    private final List<RealTimeStatsListener> realTimeListeners = new CopyOnWriteArrayList<>();
    private volatile BatteryUsageListener usageListener;

    /** CPU ticks per package since the last charge, and of all apps. */
    private final Map<String, Long> usageTicks = new HashMap<>();
    private long allUsageTicks;
    private long updateTime;
    private boolean wasPlugged;
    private boolean statsStarted;
    private boolean powerSave;
    private ScheduledFuture<?> statsTask;
    private ScheduledFuture<?> realTimeTask;
    private volatile RealTimeStatsData realTimeData = new RealTimeStatsData();

    /** package -> ms it has been above DRAIN_FAST_POWER_MW in a row; package -> last report time. */
    private final Map<String, Long> fastSince = new HashMap<>();
    private final Map<String, Long> lastReported = new HashMap<>();
    private volatile long clickNotifyTime;

    private PowerSaveManager(Context context) {
        this.context = context;
        usageSampler = new CpuSampler(context);
        realTimeSampler = new CpuSampler(context);
    }

    public static PowerSaveManager getInstance(Context context) {
        synchronized (StatsLock.class) {
            if (instance == null) {
                Context app = context.getApplicationContext();
                instance = new PowerSaveManager(app != null ? app : context);
            }
            return instance;
        }
    }

    public synchronized void init(List<String> trusted, List<String> whitelist, PowerSaveCallback callback) {
        excluded.clear();
        if (trusted != null) {
            excluded.addAll(trusted);
        }
        if (whitelist != null) {
            excluded.addAll(whitelist);
        }
        this.callback = callback;
    }

    /** Starts sampling battery use since the last charge (slower while in power save status). */
    public synchronized void startStats() {
        statsStarted = true;
        scheduleStats(0);
    }

    public synchronized void enterPowerSaveStatus() {
        powerSave = true;
        scheduleStats(POWER_SAVE_STATS_INTERVAL_MS);
    }

    public synchronized void exitPowerSaveStatus() {
        powerSave = false;
        scheduleStats(0);
    }

    private void scheduleStats(long firstDelay) {
        if (!statsStarted) {
            return;
        }
        if (statsTask != null) {
            statsTask.cancel(false);
        }
        long interval = powerSave ? POWER_SAVE_STATS_INTERVAL_MS : STATS_INTERVAL_MS;
        statsTask = executor.scheduleWithFixedDelay(this::sampleUsage, firstDelay, interval, TimeUnit.MILLISECONDS);
    }

    public void addRealTimeStatsListener(RealTimeStatsListener listener) {
        if (!realTimeListeners.contains(listener)) {
            realTimeListeners.add(listener);
        }
    }

    public void removeRealTimeStatsListener(RealTimeStatsListener listener) {
        realTimeListeners.remove(listener);
    }

    public void setBatteryUsageListener(BatteryUsageListener listener) {
        usageListener = listener;
    }

    public synchronized void startRealTimeStats() {
        if (realTimeTask != null) {
            return;
        }
        realTimeTask = executor.scheduleWithFixedDelay(this::sampleRealTime, 0, REAL_TIME_INTERVAL_MS,
                TimeUnit.MILLISECONDS);
    }

    public synchronized void stopRealTimeStats() {
        if (realTimeTask != null) {
            realTimeTask.cancel(false);
            realTimeTask = null;
        }
    }

    /** Battery use since the last charge, sampled now. */
    public StatsData getStatsData() {
        sampleUsage();
        synchronized (this) {
            StatsData data = new StatsData();
            for (Map.Entry<String, Long> e : usageTicks.entrySet()) {
                if (!excluded.contains(e.getKey()) && allUsageTicks > 0) {
                    data.appList.add(new AppStats(e.getKey(), e.getValue() / (double) allUsageTicks));
                }
            }
            Collections.sort(data.appList, (a, b) -> Double.compare(b.batteryPercent, a.batteryPercent));
            data.updateTime = updateTime;
            return data;
        }
    }

    /** The latest real-time sample (empty before the first). */
    public RealTimeStatsData getRealTimeStatsData() {
        return realTimeData;
    }

    /** The user opened a drain-fast report: no new one for a while. */
    public void markClickNotifyTime() {
        clickNotifyTime = System.currentTimeMillis();
    }

    private void sampleUsage() {
        Map<String, Long> used = usageSampler.sample();
        long elapsed = usageSampler.lastElapsed;
        synchronized (this) {
            boolean plugged = isPlugged();
            if (wasPlugged && !plugged) {
                // unplugged: a new discharge starts
                usageTicks.clear();
                allUsageTicks = 0;
            }
            wasPlugged = plugged;
            if (!plugged) {
                for (Map.Entry<String, Long> e : used.entrySet()) {
                    Long sum = usageTicks.get(e.getKey());
                    usageTicks.put(e.getKey(), (sum == null ? 0 : sum) + e.getValue());
                    allUsageTicks += e.getValue();
                }
            }
            updateTime = System.currentTimeMillis();
        }
        // Short samples (getStatsData on demand) are too coarse for a power reading; while
        // real-time stats run, they check instead.
        if (elapsed >= 1000 && realTimeTask == null) {
            checkDrainFast(used, elapsed);
        }
    }

    private void sampleRealTime() {
        Map<String, Long> used = realTimeSampler.sample();
        long elapsed = realTimeSampler.lastElapsed;
        if (elapsed <= 0) {
            return; // the first sample is only the baseline
        }
        double batteryMwh = batteryEnergyMwh();
        RealTimeStatsData data = new RealTimeStatsData();
        for (Map.Entry<String, Long> e : used.entrySet()) {
            if (excluded.contains(e.getKey())) {
                continue;
            }
            double cpuMs = e.getValue() * 1000.0 / CpuSampler.TICKS_PER_SECOND;
            AppPowerEntry entry = new AppPowerEntry();
            entry.packageName = e.getKey();
            entry.power = cpuMs / elapsed * CORE_POWER_MW;
            entry.drain = entry.power / batteryMwh;
            data.appEntries.add(entry);
            data.entries.add(new AppStatsEntry(e.getKey(), cpuMs));
            data.totalPower += entry.power;
        }
        data.totalDrain = data.totalPower / batteryMwh;
        Collections.sort(data.appEntries, (a, b) -> Double.compare(b.power, a.power));
        realTimeData = data;
        for (RealTimeStatsListener listener : realTimeListeners) {
            listener.onRealTimeStatsDataUpdated(data);
        }
        checkDrainFast(used, elapsed);
    }

    private void checkDrainFast(Map<String, Long> used, long elapsed) {
        String top = null;
        List<String> found = new ArrayList<>();
        synchronized (this) {
            PowerSaveCallback cb = callback;
            if (cb != null) {
                top = cb.getTopActivityWithoutCheckPermission(context);
            }
            long now = System.currentTimeMillis();
            for (String pkg : new ArrayList<>(fastSince.keySet())) {
                if (!used.containsKey(pkg)) {
                    fastSince.remove(pkg);
                }
            }
            for (Map.Entry<String, Long> e : used.entrySet()) {
                String pkg = e.getKey();
                double power = e.getValue() * 1000.0 / CpuSampler.TICKS_PER_SECOND / elapsed * CORE_POWER_MW;
                if (excluded.contains(pkg) || power < DRAIN_FAST_POWER_MW
                        || (top != null && top.startsWith(pkg))) {
                    fastSince.remove(pkg);
                    continue;
                }
                Long since = fastSince.get(pkg);
                long fastMs = (since == null ? 0 : since) + elapsed;
                fastSince.put(pkg, fastMs);
                Long last = lastReported.get(pkg);
                if (fastMs >= DRAIN_FAST_MS && now - clickNotifyTime >= DRAIN_FAST_QUIET_MS
                        && (last == null || now - last >= DRAIN_FAST_QUIET_MS)) {
                    lastReported.put(pkg, now);
                    found.add(pkg);
                }
            }
        }
        BatteryUsageListener listener = usageListener;
        if (listener != null) {
            for (String pkg : found) {
                listener.onBatteryDrainFast(new DrainFastInfo(pkg));
            }
        }
    }

    private Intent batteryStatus() {
        return context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    private boolean isPlugged() {
        Intent status = batteryStatus();
        return status != null && status.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }

    /** Energy of a full battery, mWh: charge counter scaled to 100%, times the voltage. */
    private double batteryEnergyMwh() {
        Intent status = batteryStatus();
        double mah = DEFAULT_CAPACITY_MAH;
        double volts = DEFAULT_VOLTAGE_V;
        int level = -1;
        if (status != null) {
            int scale = status.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            int raw = status.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            level = scale > 0 && raw >= 0 ? raw * 100 / scale : -1;
            int mv = status.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
            if (mv > 0) {
                volts = mv / 1000.0;
            }
        }
        BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        if (bm != null && level > 0) {
            int microAh = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER);
            if (microAh > 0) {
                mah = microAh / 1000.0 * 100 / level;
            }
        }
        return mah * volts;
    }
}
