package com.obvivik.cleaner.security.applock;

import android.app.ActivityManager;
import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The device's running processes for tests: the rows that the device's "ps" and "top"
 * (src/test/device, first on the test JVM's PATH) print after their header and, as the shadow of
 * ActivityManager, each planted process's memory, which Robolectric does not report, and the
 * packages that were closed.
 */
@Implements(ActivityManager.class)
public class DeviceProcesses extends ShadowActivityManager {
    public static final List<String> closed = new CopyOnWriteArrayList<>();
    private static final Map<Integer, Integer> pssKb = new ConcurrentHashMap<>();

    /** Writes the rows that the device's command ("ps" or "top") prints after its header. */
    public static void plant(String command, String... rows) throws IOException {
        Path file = Paths.get(System.getenv("DEVICE_ROWS"), command);
        Files.createDirectories(file.getParent());
        Files.write(file, Arrays.asList(rows));
    }

    public static void setMemory(int pid, int kb) {
        pssKb.put(pid, kb);
    }

    /** Removes the planted rows: the commands print their header alone again. */
    public static void clear() throws IOException {
        for (String command : new String[]{"ps", "top"}) {
            Files.deleteIfExists(Paths.get(System.getenv("DEVICE_ROWS"), command));
        }
    }

    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
        Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
        for (int i = 0; i < pids.length; i++) {
            infos[i] = new Debug.MemoryInfo();
            infos[i].dalvikPss = pssKb.getOrDefault(pids[i], 0);
        }
        return infos;
    }

    @Implementation
    @Override
    protected void killBackgroundProcesses(String packageName) {
        closed.add(packageName);
        super.killBackgroundProcesses(packageName);
    }
}
