/*
 * Starts a set of app-wide singleton components when created, then reacts to EventBus events.
 * AppScanStub leaves power-save status, may check for an app update and starts the network speed
 * monitor. ChargingStoppedEvent does the reverse: it enters power-save status and stops the
 * monitor. ForegroundToolBarService stops and restarts its refresh loop on these same two events.
 * TouchState resets the lock timer, and ListStub shows a guide dialog over other apps. Like that
 * service, it starts itself again from onDestroy.
 */
package com.obvivik.cleaner.security.applock.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.view.WindowManager;

import com.battery.core.PowerSaveManager;
import com.obvivik.cleaner.security.applock.app.ApplicationEx;
import com.obvivik.cleaner.security.applock.lock.LockTimer;
import com.obvivik.cleaner.security.applock.log.DebugUtils;
import com.obvivik.cleaner.security.applock.log.Logger;
import com.obvivik.cleaner.security.applock.manager.AppListManager;
import com.obvivik.cleaner.security.applock.manager.BatteryChangeManager;
import com.obvivik.cleaner.security.applock.manager.ChargingMonitor;
import com.obvivik.cleaner.security.applock.manager.DateManager;
import com.obvivik.cleaner.security.applock.manager.ForegroundAppMonitor;
import com.obvivik.cleaner.security.applock.manager.LockCoverController;
import com.obvivik.cleaner.security.applock.manager.MemoryCleaner;
import com.obvivik.cleaner.security.applock.manager.NetworkSpeedMonitor;
import com.obvivik.cleaner.security.applock.manager.PreferenceStore;
import com.obvivik.cleaner.security.applock.manager.ReminderScheduler;
import com.obvivik.cleaner.security.applock.model.event.AppScanStub;
import com.obvivik.cleaner.security.applock.model.event.ChargingStoppedEvent;
import com.obvivik.cleaner.security.applock.model.event.ListStub;
import com.obvivik.cleaner.security.applock.model.event.ScanItemStub;
import com.obvivik.cleaner.security.applock.model.event.TouchState;
import com.obvivik.cleaner.security.applock.task.TaskScheduler;
import com.obvivik.cleaner.security.applock.util.DateUtils;
import com.obvivik.cleaner.security.applock.util.LanguageManager;
import com.obvivik.cleaner.security.applock.util.ScreenUtils;
import com.obvivik.cleaner.security.applock.util.UpdateChecker;
import com.obvivik.cleaner.security.applock.view.dialog.AuthorityGuideDialog;

import de.greenrobot.event.EventBus;

public class LionWorkService extends Service {
    @Override
    public void onCreate() {
        super.onCreate();
        // initServices runs before EventBus registration, so the singletons are handed off before
        // any handler touches PowerSaveManager or NetworkSpeedMonitor.
        initServices();
        EventBus.getDefault().register(this);
        Logger.d("app_init", DebugUtils.getFileLineMethod(1));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Asks the system to start the service again right after it is destroyed, which runs
        // onCreate again.
        startService(new Intent(this, LionWorkService.class));
    }

    private void initServices() {
        startBackgroundTasks();
        initPlaceholder();
    }

    private void startBackgroundTasks() {
        // Each getInstance call is made only to create that component; the returned instances are
        // not kept here.
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                // create the singleton components
                MemoryCleaner.getInstance();
                ReminderScheduler.getInstance();
                LockCoverController.getInstance();
                startPowerStats();
                ForegroundAppMonitor.getInstance();
                DateManager.getInstance();
                ChargingMonitor.getInstance();
                BatteryChangeManager.getInstance();
                AppListManager.getInstance();
                // The speed monitor starts only when the screen is on; later AppScanStub and
                // ChargingStoppedEvent events start and stop it.
                if (ScreenUtils.isScreenOn()) {
                    NetworkSpeedMonitor.instance().startMonitor();
                }
            }
        });

    }

    private void startPowerStats() {
        PowerSaveManager.getInstance(ApplicationEx.getInstance()).startStats();
        // If the screen is already off at startup, power-save status is entered at once instead of
        // waiting for an event.
        if (!ScreenUtils.isScreenOn()) {
            PowerSaveManager.getInstance(getApplicationContext()).enterPowerSaveStatus();
        }
    }

    private void initPlaceholder() {

    }


    /**
     * With greenrobot EventBus, onEventAsync runs on a separate worker thread rather than the
     * poster's thread.
     */
    public void onEventAsync(AppScanStub e) {
        PowerSaveManager.getInstance(getApplicationContext()).exitPowerSaveStatus();
        checkAppUpdate();
        NetworkSpeedMonitor.instance().startMonitor();
    }

    /**
     * Mirror of the AppScanStub handler: enters power-save status and stops the speed monitor.
     */
    public void onEventAsync(ChargingStoppedEvent event) {
        PowerSaveManager.getInstance(getApplicationContext()).enterPowerSaveStatus();
        NetworkSpeedMonitor.instance().stopMonitor();
    }

    public void onEventAsync(ScanItemStub scanItem) {
    }

    public void onEventMainThread(TouchState e) {
        // Each TouchState event resets the unlock time held by LockTimer, on the main thread.
        LockTimer.resetUnLockTime();
    }

    public void onEventMainThread(ListStub stub) {
        LanguageManager.updateLocaleIfNeed(this);
        AuthorityGuideDialog dialog = new AuthorityGuideDialog(this);
        // A service has no activity window, so the dialog needs the system alert window type to be
        // shown at all; the earlier locale update makes its text follow the app language.
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void checkAppUpdate() {
        // Skips the check when an update dialog or an update notification time falls on today.
        if (DateUtils.isToday(PreferenceStore.getLong("last_check_dialog_time", 0))
                || DateUtils.isToday(PreferenceStore.getLong("last_check_notify_time", 0))) {
            return;
        }
        // The calling handler runs off the main thread, so the update check is posted to the UI
        // thread.
        TaskScheduler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UpdateChecker.getsInstance().checkUpdate(LionWorkService.this);
            }
        });
    }
}
