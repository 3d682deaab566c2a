// Stand-in for the junk scan and clean library (not served here). A scan runs on a worker thread
// and reports to its listener on the main thread. It finds, by section:
//   1 cache     - each installed app's cache folders: <storage>/Android/data/<pkg>/cache, and its
//                 internal cache folder where this app may read it (its own always);
//   2 APK files - *.apk files anywhere on the storage;
//   3 residual  - <storage>/Android/data|obb/<pkg> folders of packages no longer installed;
//   4 ad junk   - folders on the storage with ad-like names (JunkListModel.mJunkType 10);
//   5 memory    - running apps and the memory their processes hold (one node holding the list).
// Scan mask bits: 1 = section 1, 4 = sections 2 and 3 (one walk of the storage), 8 = section 4,
// 16 = section 5 (bit 2 selects nothing here). Whitelisted packages (JunkCleanApi) are skipped.
// The result of the last finished scan is kept as a cache for CACHE_VALID_MS.
package com.garbage.api;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.garbage.pojo.ItemNode;
import com.garbage.pojo.JunkListModel;
import com.garbage.pojo.JunkRunningAppInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

public class JunkScanManager {
    public static final int SECTION_CACHE = 1;
    public static final int SECTION_APK = 2;
    public static final int SECTION_RESIDUAL = 3;
    public static final int SECTION_AD = 4;
    public static final int SECTION_MEMORY = 5;

    public static final int SCAN_CACHE = 1;
    public static final int SCAN_FILES = 4;
    public static final int SCAN_AD = 8;
    public static final int SCAN_MEMORY = 16;

    private static final long CACHE_VALID_MS = 10 * 60_000L;
    private static final int MAX_DEPTH = 8;
    private static final Pattern AD_FOLDER = Pattern.compile(
            "^\\.?(ad|ads|adv|advert|adverts|advertise|advertising|adcache|ad_cache|ads_cache|adsdk|ad_sdk"
                    + "|adimage|ad_image|adimages|splashad|splash_ad|splashads)$");

    private static JunkScanManager instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "junk-scan");
        thread.setDaemon(true);
        return thread;
    });
    private final AtomicInteger scanVersion = new AtomicInteger();
    private final Map<Integer, List<ItemNode<JunkListModel>>> sections = new HashMap<>();
    private volatile AtomicBoolean currentStop;
    private volatile boolean scanning;
    private long cacheTime;

    private JunkScanManager(Context context) {
        this.context = context;
    }

    public static synchronized JunkScanManager getInstance(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new JunkScanManager(app != null ? app : context);
        }
        return instance;
    }

    /** Starts a new scan of the sections in mask, stopping any running one. */
    public void startScan(int mask, JunkScanManagerListener listener) {
        stopAllJob();
        launch(mask, listener, Thread.NORM_PRIORITY);
    }

    /** Starts a background scan unless one is running or the kept result is still valid; returns whether it started. */
    public synchronized boolean startPreload(int mask, JunkScanManagerListener listener) {
        if (scanning || hasValidCache()) {
            return false;
        }
        launch(mask, listener, Thread.MIN_PRIORITY);
        return true;
    }

    public void stopAllJob() {
        AtomicBoolean stop = currentStop;
        if (stop != null) {
            stop.set(true);
        }
    }

    public synchronized boolean hasValidCache() {
        return !scanning && cacheTime != 0 && System.currentTimeMillis() - cacheTime < CACHE_VALID_MS;
    }

    public synchronized List<ItemNode<JunkListModel>> getSectionJunkData(int section) {
        List<ItemNode<JunkListModel>> items = sections.get(section);
        return items == null ? new ArrayList<ItemNode<JunkListModel>>() : new ArrayList<>(items);
    }

    public synchronized long getSectionJunkSize(int section) {
        long size = 0;
        List<ItemNode<JunkListModel>> items = sections.get(section);
        if (items != null) {
            for (ItemNode<JunkListModel> item : items) {
                size += item.getContent().size;
            }
        }
        return size;
    }

    public synchronized long getTotalJunkSize() {
        long size = 0;
        for (Integer section : sections.keySet()) {
            size += getSectionJunkSize(section);
        }
        return size;
    }

    public int getScanVersion() {
        return scanVersion.get();
    }

    public synchronized void clearJunkCacheInfo() {
        sections.clear();
        cacheTime = 0;
    }

    /** Replaces what the cache holds for one section (e.g. the items a user left uncleaned). */
    public synchronized void setSectionData(int section, List<ItemNode<JunkListModel>> items) {
        sections.put(section, new ArrayList<>(items));
        cacheTime = System.currentTimeMillis();
    }

    /** Drops one cleaned item from the cache. */
    synchronized void removeItem(ItemNode<JunkListModel> item) {
        for (List<ItemNode<JunkListModel>> items : sections.values()) {
            items.remove(item);
        }
    }

    private synchronized void launch(final int mask, final JunkScanManagerListener listener, final int priority) {
        final int version = scanVersion.incrementAndGet();
        final AtomicBoolean stop = new AtomicBoolean();
        currentStop = stop;
        scanning = true;
        sections.clear();
        cacheTime = 0;
        worker.execute(() -> {
            Thread.currentThread().setPriority(priority);
            try {
                scan(mask, listener, version, stop);
            } finally {
                synchronized (JunkScanManager.this) {
                    if (currentStop == stop) {
                        scanning = false;
                    }
                }
            }
        });
    }

    private void post(Runnable r) {
        mainHandler.post(r);
    }

    private void scan(int mask, JunkScanManagerListener l, int version, AtomicBoolean stop) {
        post(() -> l.onScanStart(version));
        JunkCleanApi api = JunkCleanApi.getInstance(context);
        Map<String, ApplicationInfo> installed = api.loadInstalledPackages();
        File storage = Environment.getExternalStorageDirectory();
        if ((mask & SCAN_CACHE) != 0) {
            List<ItemNode<JunkListModel>> found = new ArrayList<>();
            for (ApplicationInfo app : installed.values()) {
                if (stop.get()) {
                    break;
                }
                if (api.isWhiteListed(app.packageName)) {
                    continue;
                }
                JunkListModel model = new JunkListModel(JunkListModel.TYPE_CACHE, label(app), app.packageName);
                for (File dir : cacheDirs(app, storage)) {
                    post(() -> l.onSucScanOnePath(version, dir.getPath()));
                    long size = sizeOf(dir, stop);
                    if (size > 0) {
                        model.paths.add(dir.getPath());
                        model.size += size;
                    }
                }
                if (model.size > 0) {
                    found.add(new ItemNode<>(model));
                    publish(SECTION_CACHE, found, l, version);
                }
            }
            endSection(SECTION_CACHE, found, l, version, stop);
        }
        if ((mask & (SCAN_FILES | SCAN_AD)) != 0 && storage != null) {
            List<ItemNode<JunkListModel>> apks = new ArrayList<>();
            List<ItemNode<JunkListModel>> ads = new ArrayList<>();
            walk(storage, storage, 0, mask, apks, ads, l, version, stop);
            if ((mask & SCAN_FILES) != 0) {
                endSection(SECTION_APK, apks, l, version, stop);
                List<ItemNode<JunkListModel>> residual = new ArrayList<>();
                for (String area : new String[]{"data", "obb"}) {
                    File[] dirs = new File(storage, "Android/" + area).listFiles();
                    for (int i = 0; dirs != null && i < dirs.length && !stop.get(); i++) {
                        String pkg = dirs[i].getName();
                        if (!dirs[i].isDirectory() || installed.containsKey(pkg) || api.isWhiteListed(pkg)) {
                            continue;
                        }
                        String path = dirs[i].getPath();
                        post(() -> l.onSucScanOnePath(version, path));
                        JunkListModel model = new JunkListModel(JunkListModel.TYPE_RESIDUAL, pkg, pkg);
                        model.size = sizeOf(dirs[i], stop);
                        model.paths.add(path);
                        residual.add(new ItemNode<>(model));
                        publish(SECTION_RESIDUAL, residual, l, version);
                    }
                }
                endSection(SECTION_RESIDUAL, residual, l, version, stop);
            }
            if ((mask & SCAN_AD) != 0) {
                endSection(SECTION_AD, ads, l, version, stop);
            }
        }
        if ((mask & SCAN_MEMORY) != 0) {
            JunkListModel model = new JunkListModel(JunkListModel.TYPE_MEMORY, "", "");
            model.memoryJunkList = runningApps(api);
            for (JunkRunningAppInfo info : model.memoryJunkList) {
                model.size += info.memorySize;
            }
            List<ItemNode<JunkListModel>> memory = new ArrayList<>();
            memory.add(new ItemNode<>(model));
            publish(SECTION_MEMORY, memory, l, version);
            endSection(SECTION_MEMORY, memory, l, version, stop);
        }
        if (stop.get()) {
            post(() -> l.onScanInterrupted(version));
            return;
        }
        synchronized (this) {
            cacheTime = System.currentTimeMillis();
        }
        post(() -> l.onScanEnd(version));
    }

    private synchronized void publish(int section, List<ItemNode<JunkListModel>> items,
                                      JunkScanManagerListener l, int version) {
        if (version != scanVersion.get()) {
            return;
        }
        sections.put(section, new ArrayList<>(items));
        post(() -> l.onJunkDataUpdate(version, section));
    }

    private void endSection(int section, List<ItemNode<JunkListModel>> items, JunkScanManagerListener l,
                            int version, AtomicBoolean stop) {
        if (stop.get()) {
            return;
        }
        synchronized (this) {
            if (version != scanVersion.get()) {
                return;
            }
            sections.put(section, new ArrayList<>(items));
        }
        post(() -> l.onScanSectionEnd(version, section));
    }

    /** Walks the storage for APK files and ad folders, leaving out Android/data and Android/obb. */
    private void walk(File root, File dir, int depth, int mask, List<ItemNode<JunkListModel>> apks,
                      List<ItemNode<JunkListModel>> ads, JunkScanManagerListener l, int version, AtomicBoolean stop) {
        File[] files = dir.listFiles();
        if (files == null || depth > MAX_DEPTH) {
            return;
        }
        String path = dir.getPath();
        post(() -> l.onSucScanOnePath(version, path));
        for (File file : files) {
            if (stop.get()) {
                return;
            }
            String name = file.getName();
            if (file.isDirectory()) {
                if (depth == 0 && name.equals("Android")) {
                    continue;
                }
                if ((mask & SCAN_AD) != 0 && AD_FOLDER.matcher(name.toLowerCase(Locale.US)).matches()) {
                    JunkListModel model = new JunkListModel(JunkListModel.TYPE_AD, name, "");
                    model.size = sizeOf(file, stop);
                    model.paths.add(file.getPath());
                    if (model.size > 0) {
                        ads.add(new ItemNode<>(model));
                        publish(SECTION_AD, ads, l, version);
                    }
                    continue;
                }
                walk(root, file, depth + 1, mask, apks, ads, l, version, stop);
            } else if ((mask & SCAN_FILES) != 0 && name.toLowerCase(Locale.US).endsWith(".apk")) {
                String pkg = "";
                PackageInfo archive = context.getPackageManager().getPackageArchiveInfo(file.getPath(), 0);
                if (archive != null && archive.packageName != null) {
                    pkg = archive.packageName;
                }
                JunkListModel model = new JunkListModel(JunkListModel.TYPE_APK, name, pkg);
                model.size = file.length();
                model.paths.add(file.getPath());
                apks.add(new ItemNode<>(model));
                publish(SECTION_APK, apks, l, version);
            }
        }
    }

    private List<File> cacheDirs(ApplicationInfo app, File storage) {
        List<File> dirs = new ArrayList<>();
        if (app.packageName.equals(context.getPackageName())) {
            dirs.add(context.getCacheDir());
            File external = context.getExternalCacheDir();
            if (external != null) {
                dirs.add(external);
            }
            return dirs;
        }
        if (storage != null) {
            File external = new File(storage, "Android/data/" + app.packageName + "/cache");
            if (external.isDirectory()) {
                dirs.add(external);
            }
        }
        if (app.dataDir != null) {
            File internal = new File(app.dataDir, "cache");
            if (internal.isDirectory() && internal.canRead()) {
                dirs.add(internal);
            }
        }
        return dirs;
    }

    private String label(ApplicationInfo app) {
        CharSequence label = context.getPackageManager().getApplicationLabel(app);
        return label != null ? label.toString() : app.packageName;
    }

    /** Running apps (not this one, not whitelisted) with the PSS of their processes, in bytes. */
    private List<JunkRunningAppInfo> runningApps(JunkCleanApi api) {
        Map<String, JunkRunningAppInfo> apps = new LinkedHashMap<>();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes == null) {
            return new ArrayList<>();
        }
        List<ActivityManager.RunningAppProcessInfo> kept = new ArrayList<>();
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            String pkg = process.pkgList != null && process.pkgList.length > 0 ? process.pkgList[0]
                    : process.processName != null ? process.processName.split(":")[0] : null;
            if (pkg == null || pkg.equals(context.getPackageName()) || api.isWhiteListed(pkg)) {
                continue;
            }
            kept.add(process);
            if (!apps.containsKey(pkg)) {
                apps.put(pkg, new JunkRunningAppInfo(pkg, 0));
            }
        }
        int[] pids = new int[kept.size()];
        for (int i = 0; i < pids.length; i++) {
            pids[i] = kept.get(i).pid;
        }
        Debug.MemoryInfo[] memory = pids.length == 0 ? null : am.getProcessMemoryInfo(pids);
        for (int i = 0; memory != null && i < memory.length && i < kept.size(); i++) {
            ActivityManager.RunningAppProcessInfo process = kept.get(i);
            String pkg = process.pkgList != null && process.pkgList.length > 0 ? process.pkgList[0]
                    : process.processName.split(":")[0];
            if (memory[i] != null) {
                apps.get(pkg).memorySize += memory[i].getTotalPss() * 1024L;
            }
        }
        return new ArrayList<>(apps.values());
    }

    static long sizeOf(File file, AtomicBoolean stop) {
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                if (stop != null && stop.get()) {
                    break;
                }
                size += sizeOf(child, stop);
            }
        }
        return size;
    }
}
