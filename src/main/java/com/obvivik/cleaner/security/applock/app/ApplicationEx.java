/*
 * Application class that stores itself as a static singleton and sets up the app's libraries and
 * background work only in the main process. attachBaseContext, which Android calls before
 * onCreate, creates a DaemonClient configured for the ":base" and ":daemon" processes. In
 * onCreate, any process whose name holds a colon skips initialization, while the main process
 * first sets up analytics, the ActiveAndroid database and the junk, battery and power-save
 * singletons, then hands three batches of work to TaskScheduler. Close listeners gather in a queue
 * that releaseResources notifies and empties before disposing of the database on onTerminate; the
 * remaining methods open an app or its store page and return the shared settings file.
 */
package com.obvivik.cleaner.security.applock.app;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.battery.core.PowerSaveCallback;
import com.battery.core.PowerSaveManager;
import com.activeandroid.ActiveAndroid;
import com.activeandroid.Configuration;
import com.obvivik.cleaner.security.applock.exclusion.InstalledPackages;
import com.obvivik.cleaner.security.applock.log.Logger;
import com.obvivik.cleaner.security.applock.log.TelemetryReporter;
import com.obvivik.cleaner.security.applock.manager.AppInfoManager;
import com.obvivik.cleaner.security.applock.manager.AppListManager;
import com.obvivik.cleaner.security.applock.manager.BatteryMonitor;
import com.obvivik.cleaner.security.applock.manager.ForegroundAppMonitor;
import com.obvivik.cleaner.security.applock.manager.JunkPreScanManager;
import com.obvivik.cleaner.security.applock.manager.ReceiverManager;
import com.obvivik.cleaner.security.applock.manager.ServiceStarter;
import com.obvivik.cleaner.security.applock.manager.ServerConfigManager;
import com.obvivik.cleaner.security.applock.task.TaskScheduler;
import com.obvivik.cleaner.security.applock.scan.action.WarmUpTask;
import com.obvivik.cleaner.security.applock.util.PackageUtils;
import com.obvivik.cleaner.security.applock.util.ProcessUtils;
import com.obvivik.cleaner.security.applock.util.Analytics;
import com.garbage.api.JunkCleanApi;
import com.garbage.api.JunkCleanManager;
import com.garbage.api.JunkScanManager;
import com.third.marsdaemon.DaemonClient;
import com.third.marsdaemon.DaemonConfigurations;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

import thirdparty.daemon.BaseRunReceiver;
import thirdparty.daemon.DaemonService;
import thirdparty.daemon.RemoteRunReceiver;
import thirdparty.daemon.RemoteService;

public class ApplicationEx extends Application {
    /**
     * Set in onCreate of every process, including those that skip initWork, and null before that.
     */
    private static ApplicationEx instance;

    /**
     * Launches the package with this app's own name if it has a launcher entry, and otherwise
     * shows its store listing.
     */
    public void onClickCooler(Activity activity) {
        if (!openApp(activity, "com.obvivik.cleaner.security.applock")) {
            goToMarket(activity, "com.obvivik.cleaner.security.applock");
        }
    }

    /**
     * Returns false both when the package has no launch intent and when starting the activity
     * throws ActivityNotFoundException; true only after startActivity returned.
     */
    public boolean openApp(Activity activity, String packageName) {
        boolean isOpen = false;
        PackageManager manager = getPackageManager();
        try {
            Intent i = manager.getLaunchIntentForPackage(packageName);
            if (i == null) {
                return false;
            }
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            // setFlags replaces any flags the launch intent carried with FLAG_ACTIVITY_NEW_TASK
            // alone.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(i);
            isOpen = true;
        } catch (ActivityNotFoundException e) {
        }
        return isOpen;
    }

    /**
     * Tries the market scheme first and falls back to the web store page when no app handles it;
     * if the fallback also finds no handler, that exception reaches the caller.
     */
    public void goToMarket(Activity activity, String packageName) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * Callback run once from releaseResources for each registered listener.
     */
    public static interface AppCloseListener {
        public void onAppClose();
    }

    public static ApplicationEx getInstance() {
        return instance;
    }

    /**
     * Wall-clock milliseconds taken when this Application object is constructed.
     */
    private long initialTime = System.currentTimeMillis();

    /**
     * Concurrent queue so listeners can be added from any thread while releaseResources iterates.
     */
    private ConcurrentLinkedQueue<AppCloseListener> listeners =
            new ConcurrentLinkedQueue<AppCloseListener>();

    @Override
    public void onCreate() {
        super.onCreate();

        // Stored before the process check so getInstance works in secondary processes as well.
        instance = this;
        String processName = ProcessUtils.getCurrentProcessName(this);
        // Android names secondary processes with a colon suffix, so ":base" and ":daemon" from
        // createDaemonConfigurations skip initWork; a null or empty name is treated as the main
        // process.
        if (!TextUtils.isEmpty(processName) && processName.contains(":")) {
            Logger.d("app_init", "Application-jump-doInitWork");
            return;
        }
        initWork();
        Logger.d("app_init", "Application-doInitWork");
    }

    /**
     * Runs before onCreate, so the daemon client is attached in every process, the secondary ones
     * included.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        daemonClient = new DaemonClient(createDaemonConfigurations());
        daemonClient.onAttachBaseContext(base);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        releaseResources();
    }

    /**
     * Frees the shared icon cache in PackageUtils when the system reports low memory.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        PackageUtils.releaseIconCache();
    }

    /**
     * Pairs each process name with the service and receiver class DaemonClient uses in that
     * process; no listener is passed.
     */
    private DaemonConfigurations createDaemonConfigurations() {
        DaemonConfigurations.DaemonConfiguration configuration1 = new DaemonConfigurations.DaemonConfiguration(
                "com.obvivik.cleaner.security.applock:base",
                RemoteService.class.getCanonicalName(),
                BaseRunReceiver.class.getCanonicalName());
        DaemonConfigurations.DaemonConfiguration configuration2 = new DaemonConfigurations.DaemonConfiguration(
                "com.obvivik.cleaner.security.applock:daemon",
                DaemonService.class.getCanonicalName(),
                RemoteRunReceiver.class.getCanonicalName());

        DaemonConfigurations.DaemonListener listener = null;
        return new DaemonConfigurations(configuration1, configuration2, listener);
    }


    /**
     * A listener equal to one already queued is not added again, so onAppClose reaches it once.
     */
    public void addListener(AppCloseListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    private DaemonClient daemonClient;

    /**
     * Libraries go first because the scheduled tasks read the database and the junk-clean
     * singletons they create.
     */
    private void initWork() {
        initLibraries();
        startBackgroundTasks();
    }

    /**
     * The three tasks are handed to TaskScheduler and not awaited. initLibraries has already run,
     * so the database is ready before they reach the DAOs.
     */
    private void startBackgroundTasks() {
        // Loads the boost app list, starts services, reports retention and tries a junk pre-scan
        // in that order on one scheduled runnable; the empty listener discards the list result.
        TaskScheduler.schedule(0L, new Runnable() {
            @Override
            public void run() {
                //add for loading boost app list
                AppListManager.getInstance().getShouldBoostAppList(false, new AppListManager.ResultListener() {
                    @Override
                    public void OnResultListener(Object obj) {
                    }
                });
                ServiceStarter.startAllServiceIfNeed(ApplicationEx.instance);
                TelemetryReporter.reportRetention();
                JunkPreScanManager.getInstance().tryPreScanJunk();
            }
        });
        // doInitWork runs before the trusted-package whitelist is set on the same JunkCleanApi
        // instance.
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                // add for garbage
                JunkCleanApi.getInstance(ApplicationEx.getInstance()).doInitWork();
                JunkCleanApi.getInstance(ApplicationEx.getInstance()).setWhiteList(InstalledPackages.trustedPackages);
            }
        });

        // Starts a WarmUpTask and fills the installed-app map without waiting for either.
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                new WarmUpTask().start();
                AppInfoManager.getInstance().getInstalledAppMap();
            }
        });
    }

    /**
     * Must run before startBackgroundTasks, since it initializes analytics, opens the
     * ActiveAndroid database and creates the singletons those tasks use.
     */
    private void initLibraries() {
        Analytics.initStatisticSys();
        // add for active database
        Configuration configuration =
                new Configuration.Builder(this).setDatabaseName("power_antivirus.db")
                        .setDatabaseVersion(2).create();
        // The database file is power_antivirus.db at schema version 2, and raising that number
        // changes the version ActiveAndroid opens it with.
        ActiveAndroid.initialize(configuration);

        // add for garbage
        JunkScanManager.getInstance(ApplicationEx.getInstance());
        // The three getInstance calls are made only to create the junk scan and clean singletons
        // with the application context.
        JunkCleanManager.getInstance(ApplicationEx.getInstance());
        JunkCleanApi.getInstance(ApplicationEx.getInstance());

        // Creates the config, battery and receiver singletons now instead of on first use.
        ServerConfigManager.getInstance();
        BatteryMonitor.getInstance();
        ReceiverManager.getInstance();
        // Gives the power-save manager the trusted and whitelist package sets plus a callback.
        PowerSaveManager.getInstance(getApplicationContext())
                .init(InstalledPackages.trustedPackages,
                        InstalledPackages.whitelistPackages, new PowerSaveCallback() {
                            @Override
                            public boolean isBatteryProtectEnable() {
                                // Reports battery protection as disabled to the power-save
                                // manager.
                                return false;
                            }

                            @Override
                            public String getTopActivityWithoutCheckPermission(Context context) {
                                // Top activity lookup is delegated to ForegroundAppMonitor,
                                // without the caller checking for permission.
                                return ForegroundAppMonitor
                                        .getTopActivityWithoutCheckPermission(
                                                context);
                            }
                        });

    }

    /**
     * Lets callers measure time since this process's Application was constructed.
     */
    public long getInitialTime() {
        return initialTime;
    }

    /**
     * Notifies every queued listener, then empties the queue so a second call notifies nobody.
     */
    private void releaseResources() {
        Iterator<AppCloseListener> listItor = listeners.iterator();
        while (listItor.hasNext()) {
            AppCloseListener appCloseListener = listItor.next();
            appCloseListener.onAppClose();
        }
        listeners.clear();
        // Closes the database after the listeners have run, so their onAppClose can still use it.
        ActiveAndroid.dispose();
    }

    /**
     * Private settings file under a fixed name, shared by every caller in this app.
     */
    public SharedPreferences getGlobalSettingPreference() {
        return getSharedPreferences("com.mobilesecurity.antivirus_preferences", Context.MODE_PRIVATE);
    }

}
