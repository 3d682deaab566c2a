// Stand-in for the battery statistics library (not served here): reads the CPU time each running
// app's processes have used, from /proc/<pid>/stat (utime + stime), mapping pids to packages
// through ActivityManager.getRunningAppProcesses.
package com.battery.core;

import android.app.ActivityManager;
import android.content.Context;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class CpuSampler {
    /** Clock ticks per second of /proc times (USER_HZ). */
    static final int TICKS_PER_SECOND = 100;

    private final Context context;
    /** pid -> its CPU ticks at the previous sample. */
    private Map<Integer, Long> lastTicks = new HashMap<>();
    private long lastTime;

    CpuSampler(Context context) {
        this.context = context;
    }

    /** Elapsed ms covered by the last sample() (0 on the first one). */
    long lastElapsed;

    /**
     * CPU ticks each package used since the previous call; a process seen for the first time
     * counts with all the ticks of its life.
     */
    synchronized Map<String, Long> sample() {
        Map<String, Long> used = new HashMap<>();
        Map<Integer, Long> now = new HashMap<>();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                long ticks = readTicks(process.pid);
                if (ticks < 0) {
                    continue;
                }
                now.put(process.pid, ticks);
                Long before = lastTicks.get(process.pid);
                long delta = before == null || before > ticks ? ticks : ticks - before;
                String pkg = packageOf(process);
                if (pkg != null && delta > 0) {
                    Long sum = used.get(pkg);
                    used.put(pkg, (sum == null ? 0 : sum) + delta);
                }
            }
        }
        long time = System.currentTimeMillis();
        lastElapsed = lastTime == 0 ? 0 : time - lastTime;
        lastTime = time;
        lastTicks = now;
        return used;
    }

    private static String packageOf(ActivityManager.RunningAppProcessInfo process) {
        if (process.pkgList != null && process.pkgList.length > 0) {
            return process.pkgList[0];
        }
        if (process.processName == null) {
            return null;
        }
        int colon = process.processName.indexOf(':');
        return colon < 0 ? process.processName : process.processName.substring(0, colon);
    }

    /** utime + stime of pid in ticks, or -1 when /proc/<pid>/stat cannot be read. */
    static long readTicks(int pid) {
        if (pid <= 0) {
            return -1;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/" + pid + "/stat"))) {
            String line = reader.readLine();
            if (line == null) {
                return -1;
            }
            // The command name is in parentheses and may hold spaces; the fields after it start
            // with the state (field 3), so utime (field 14) and stime (field 15) are 11 and 12.
            String[] fields = line.substring(line.lastIndexOf(')') + 2).split(" ");
            return Long.parseLong(fields[11]) + Long.parseLong(fields[12]);
        } catch (IOException | RuntimeException e) {
            return -1;
        }
    }
}
