/*
 * Registers five broadcast receivers on the application context when the singleton is first built,
 * and unregisters them all when the app-close callback fires. Screen on/off, package add/remove,
 * connectivity and home-key broadcasts go to their own receiver classes. The battery receiver is
 * built inline and turns each update into a BatteryInfo event posted on EventBus. Registration
 * happens only in the private constructor, so getInstance must be called once for any receiver to
 * be active.
 */
package com.obvivik.cleaner.security.applock.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.BatteryManager;

import com.obvivik.cleaner.security.applock.app.ApplicationEx;
import com.obvivik.cleaner.security.applock.broadcast.HomeWatcherReceiver;
import com.obvivik.cleaner.security.applock.broadcast.PackageChangeReceiver;
import com.obvivik.cleaner.security.applock.broadcast.ScreenStateReceiver;
import com.obvivik.cleaner.security.applock.broadcast.WifiBssidReceiver;
import com.obvivik.cleaner.security.applock.model.event.BatteryInfo;

import de.greenrobot.event.EventBus;

public class ReceiverManager implements ApplicationEx.AppCloseListener {
    private ScreenStateReceiver screenReceiver;
    private PackageChangeReceiver packageReceiver;
    private BroadcastReceiver batteryReceiver;
    private WifiBssidReceiver connectivityReceiver;
    private HomeWatcherReceiver homeWatcherReceiver;

    /**
     * volatile lets the double-checked lock in getInstance hand other threads a fully built
     * instance without locking on every call.
     */
    private static volatile ReceiverManager instance = null;

    public static ReceiverManager getInstance() {
        if (instance == null) {
            synchronized (ReceiverManager.class) {
                if (instance == null) {
                    instance = new ReceiverManager();
                }
            }
        }

        return instance;
    }

    @Override
    public void onAppClose() {
        // Unregisters the exact objects stored by registerReceivers, which the constructor always
        // runs before the listener can fire.
        ApplicationEx.getInstance().unregisterReceiver(screenReceiver);
        ApplicationEx.getInstance().unregisterReceiver(packageReceiver);
        ApplicationEx.getInstance().unregisterReceiver(batteryReceiver);
        ApplicationEx.getInstance().unregisterReceiver(connectivityReceiver);
        ApplicationEx.getInstance().unregisterReceiver(homeWatcherReceiver);
    }

    private ReceiverManager() {
        // Subscribes to app close so onAppClose can undo the registrations made just after.
        ApplicationEx.getInstance().addListener(this);

        registerReceivers();
    }

    private void registerReceivers() {
        screenReceiver = new ScreenStateReceiver();
        IntentFilter screenStateFilter = new IntentFilter();
        // The priority only orders this receiver against others for ordered broadcasts that match
        // the filter.
        screenStateFilter.setPriority(90000);
        /** 亮屏 **/
        screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
        /** 灭屏 **/
        screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
        ApplicationEx.getInstance().registerReceiver(screenReceiver, screenStateFilter);

        packageReceiver = new PackageChangeReceiver();
        IntentFilter packageFilter = new IntentFilter();
        packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a package: data URI, so without this scheme the filter would
        // match none of them.
        packageFilter.addDataScheme("package");
        ApplicationEx.getInstance().registerReceiver(packageReceiver, packageFilter);

        batteryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Level and voltage default to 0 when absent. Status and scale default to -1.
                // Percent is level out of scale, e.g. 25 of 50 gives 50%.
                int voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
                int current = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

                // A battery reported as full also counts as charging.
                boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
                        || status == BatteryManager.BATTERY_STATUS_FULL;

                // Integer division truncates: level 33 of scale 70 gives 3300/70 = 47. With a
                // missing scale (-1) or zero, the raw level is passed through as the percent.
                EventBus.getDefault().post(new BatteryInfo(scale > 0 ? current * 100 / scale : current, isCharging, current)
                        .setVoltage(voltage).setScale(scale));
            }
        };
        // Battery-changed is a sticky broadcast, so the current state is delivered right after
        // registration without waiting for a change.
        IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        ApplicationEx.getInstance().registerReceiver(batteryReceiver, batteryFilter);

        connectivityReceiver = new WifiBssidReceiver();
        IntentFilter connectivityFilter = new IntentFilter();
        connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        ApplicationEx.getInstance().registerReceiver(connectivityReceiver, connectivityFilter);


        homeWatcherReceiver = new HomeWatcherReceiver();
        ApplicationEx.getInstance().registerReceiver(homeWatcherReceiver, HomeWatcherReceiver.getHomeWatcherFilter());
    }
}
