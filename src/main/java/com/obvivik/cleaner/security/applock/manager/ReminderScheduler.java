/*
 * Lazily created singleton whose constructor registers it with EventBus and with the application's
 * close listeners; its onEventAsync handlers then run on EventBus background threads. An
 * AppScanStub event triggers retention reporting, a junk pre-scan, a hot-dot update, a server
 * config refresh and an app-list fetch. Once per day it also stores a passive base time, and three
 * notification alarms are derived from that time. Install, junk-duration, battery and network
 * events send notifications when their preference-stored time checks pass. The base time must be
 * written before the alarm methods read it back.
 */
package com.obvivik.cleaner.security.applock.manager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.obvivik.cleaner.security.applock.activity.MainActivity;
import com.obvivik.cleaner.security.applock.app.ApplicationEx;
import com.obvivik.cleaner.security.applock.log.Logger;
import com.obvivik.cleaner.security.applock.log.TelemetryReporter;
import com.obvivik.cleaner.security.applock.model.event.AppScanStub;
import com.obvivik.cleaner.security.applock.model.event.BatteryInfo;
import com.obvivik.cleaner.security.applock.model.event.DurationHolder;
import com.obvivik.cleaner.security.applock.model.event.ItemCopy;
import com.obvivik.cleaner.security.applock.model.event.TextHolder;
import com.obvivik.cleaner.security.applock.util.DateUtils;
import com.obvivik.cleaner.security.applock.util.PackageUtils;

import de.greenrobot.event.EventBus;

public class ReminderScheduler implements ApplicationEx.AppCloseListener {

    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed instance
     * to other threads.
     */
    private static volatile ReminderScheduler instance = null;
    private static Context appContext = ApplicationEx.getInstance();

    public static ReminderScheduler getInstance() {
        if (instance == null) {
            synchronized (ReminderScheduler.class) {
                if (instance == null) {
                    instance = new ReminderScheduler();
                }
            }
        }
        return instance;
    }

    /**
     * 用来判断是否需要弹出“一键省电”通知
     * 因为在其他模块除了进入MainActivity后有可能会调用ApplicationEx的judgeBatteryDataSaveNeed方法
     * 这样需要判断是否需要弹出“一键省电”通知
     *
     * @return true 符合弹出通知的条件 false 不符合
     */
    public boolean canBatterySave() {
        // The default 0 makes the elapsed time huge, so a saver that was never used passes the
        // check.
        long lastUseBatterySave = PreferenceStore.getLong("last_battery_save", 0);
        //上次使用省电时间距离现在的时间
        long lastBatterySaveDuration = System.currentTimeMillis() - lastUseBatterySave;
        // The limit is 30 minutes, or 1800000 ms; for example, a save 40 minutes ago returns true
        // and one 10 minutes ago returns false.
        return lastBatterySaveDuration > 30 * 60 * 1000;
    }

    private ReminderScheduler() {
        // Event delivery therefore starts with the first getInstance call; onAppClose undoes only
        // this registration.
        EventBus.getDefault().register(this);
        ApplicationEx.getInstance().addListener(this);
        initialize();
    }

    private void initialize() {
    }

    /**
     * The order matters only in that schedulePassiveActiveJob stores the base time before its own
     * alarm calls; the other steps are independent calls into their managers.
     */
    public void onEventAsync(final AppScanStub event) {
        TelemetryReporter.reportRetention();
        JunkPreScanManager.getInstance().tryPreScanJunk();
        schedulePassiveActiveJob();
        //立即第一次更新
        updateHotDot();
        ServerConfigManager.getInstance().tryRefreshServerConfig();
        // The result listener ignores whatever is passed back.
        AppListManager.getInstance().getShouldBoostAppList(false, new AppListManager.ResultListener() {
            @Override
            public void OnResultListener(Object object) {

            }
        });
    }

    public void onEventAsync(TextHolder event) {
        // Skips this app's own package and system apps; event.text is used as a package name.
        if (!event.text.equals(ApplicationEx.getInstance().getPackageName())
                && !PackageUtils.isSystemApp(event.text)) {
            NotificationHelper.getInstance().sendInstalledAppSecurityCheckNotification(event.text);
        }
    }

    public void onEventAsync(DurationHolder event) {
        // At most one check per day, and only while MainActivity is not in the foreground. The
        // notify time is stored before the clean check, so a day with a clean already done still
        // uses up that day's slot without a notification.
        if (!MainActivity.isForeground && !DateUtils.isToday(PreferenceStore.getLong("last_pre_scan_junk_notify_time", 0))) {
            PreferenceStore.setLong("last_pre_scan_junk_notify_time", System.currentTimeMillis());
            if (!DateUtils.isToday(PreferenceStore.getLong("last_junk_clean", 0))) {
                NotificationHelper.getInstance().sendJunkCleanNotification(event.duration);
            }
        }
    }

    /**
     * 接收电池info事件
     *
     * @param info 电池info
     */
    public void onEventAsync(BatteryInfo info) {
        // All three must hold: battery at or below 30 percent, more than 120 minutes (7200000 ms)
        // since the last low-power notice, and no battery save in the last 30 minutes.
        if (info.batteryPercent() <= 30 &&
                (System.currentTimeMillis() - PreferenceStore.getLong("notification_time_low_power", 0)) > 120 * 60 * 1000
                && canBatterySave()) {
            PreferenceStore.setLong("notification_time_low_power", System.currentTimeMillis());
            NotificationHelper.getInstance().sendBatteryLowPowerNotification();
        }
    }

    public void onEventAsync (final ItemCopy itemCopy){
        // Sends a notification naming itemCopy.item, with no throttling in this handler.
        NotificationHelper.getInstance().sendNetWorkOccupantNotification(itemCopy.item.name);
    }

    //取消监听
    @Override
    public void onAppClose() {
        // Stops event delivery to this instance, but the singleton reference is kept, so a later
        // getInstance returns it without registering again.
        EventBus.getDefault().unregister(this);
    }

    private void schedulePassiveActiveJob() {
        // Runs once per day: a base time stored today stops further scheduling, even one recorded
        // after 21:00 that scheduled no alarms.
        if (DateUtils.isToday(PreferenceStore.getLong("passive_base_time", 0))) {
            return;
        }

        //9点 - 晚上九点
        long moringTimeBase = DateUtils.getTodayZeroTime() + 9*60*60*1000;
        // Both bounds are offsets from today's midnight: 9:00 and 21:00.
        long eveningTimeBase = DateUtils.getTodayZeroTime() + 21*60*60*1000;

        //晚于21点则只记录当前时间 不安排提醒
        long now = System.currentTimeMillis();
        if (now > eveningTimeBase) {
            PreferenceStore.setLong("passive_base_time", now);
            return;
        }

        long timeBase;
        // Before 9:00 the base is a random point from 9:00 to 12:00; otherwise it is a random
        // point up to one hour after now. For example, at 14:00 the base falls in 14:00–15:00, so
        // the boost alarm falls in 15:00–17:00.
        if (now < moringTimeBase) {
            timeBase = moringTimeBase + (long)(Math.random()*3*60*60*1000);
        } else {
            timeBase = now + (long)(Math.random()*60*60*1000);
        }

        PreferenceStore.setLong("passive_base_time", timeBase);

        Logger.d("active_notification", "passive active base time: "
                + DateUtils.getTimeString(timeBase));

        // The three alarm methods read passive_base_time back from preferences, so they must
        // follow the store above.
        scheduleBoostAlarm();
        //判断是否需要设置"一键省电"时间
        scheduleOneTapSaveBatteryAlarm();
        //判断是否需要设置 "系统高温"时间
        scheduleHighCpuAlarm();

    }

    private void updateHotDot() {
        // Only records hot-dot info when the app is not in the foreground, and a feature of 0
        // means there is nothing to record.
        if (!MainActivity.isForeground && HotDotManager.shouldShowHotDot()) {
            int feature = HotDotManager.getHotDotFeature();
            if (feature != 0) {
                HotDotManager.setLastHotDotInfo(feature);
            }
        }
    }

    /**
     * Unlike schedulePassiveActiveJob, this skips the once-per-day check and the 9:00–21:00 window
     * and bases all three alarms on the current time.
     */
    public void doSecondPassiveActiveJob() {
        //设置基准点的时间为当前时间
        long timeBase = System.currentTimeMillis();
        PreferenceStore.setLong("passive_base_time", timeBase);

        Logger.d("active_notification", "second passive active base time: "
                + DateUtils.getTimeString(timeBase));

        this.scheduleBoostAlarm();
        //判断是否需要设置"一键省电"时间
        this.scheduleOneTapSaveBatteryAlarm();
        //判断是否需要设置 "系统高温"时间
        this.scheduleHighCpuAlarm();

    }


    /**
     * 当基础变量存在的时候 表明具备了时间基准点 那么就可以安排boostAlarm了
     * 这里为基准点  基准点 + （1 -2 ）* 3600 * 1000 之间的值
     */
    private void scheduleBoostAlarm() {
        long timeBase = PreferenceStore.getLong("passive_base_time", 0);
        // Base plus a random 1 to 2 hours; for example, a 10:00 base gives a time between 11:00
        // and 12:00.
        long boostTime = (long)(timeBase + (1 + Math.random()) * 60*60*1000);
        String time = DateUtils.getTimeString(boostTime);

        AlarmManager am = (AlarmManager)ApplicationEx.getInstance().getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent("com.obvivik.cleaner.security.applock.action.alarm");
        intent.putExtra("alarm_type", 16);
        // The request code 16 matches alarm_type, so rescheduling replaces this same
        // PendingIntent: FLAG_UPDATE_CURRENT updates its extras, and FLAG_ONE_SHOT lets it be sent
        // only once.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ApplicationEx.getInstance(),
                16, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        // RTC_WAKEUP uses wall-clock time and wakes the device; on newer Android versions set()
        // may deliver the alarm inexactly.
        am.set(AlarmManager.RTC_WAKEUP, boostTime, pendingIntent);

        PreferenceStore.setLong("notification_time_boost", boostTime);
        Logger.d("active_notification", "send boost alarm: " + time);
    }

    /**
     * 设置一键省电的时间
     * 依赖于基准点 故需要后于"基准点"设置
     * 这里为基准点 + （2 -3 ）* 3600 * 1000 之间的值
     */
    private void scheduleOneTapSaveBatteryAlarm() {
        // Skipped when the battery saver was already used today.
        if (DateUtils.isToday(PreferenceStore.getLong("last_battery_save", 0))) {
            return;
        }
        //获取当前安排好的基准点时间
        long timeBase = PreferenceStore.getLong("passive_base_time", 0);
        // Base plus a random 2 to 3 hours, so this alarm falls after the boost alarm for the same
        // base.
        long saveTime = (long)(timeBase + (2 + Math.random()) * 3600 * 1000);
        String time = DateUtils.getTimeString(saveTime);

        AlarmManager am = (AlarmManager)ApplicationEx.getInstance().getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent("com.obvivik.cleaner.security.applock.action.alarm");
        intent.putExtra("alarm_type", 32);
        // Request code 32 keeps this PendingIntent separate from the boost alarm (16) and the CPU
        // alarm (64).
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ApplicationEx.getInstance(),
                32, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        am.set(AlarmManager.RTC_WAKEUP, saveTime, pendingIntent);
        PreferenceStore.setLong("one_tap_save_battery_time", saveTime);
        Logger.d("active_notification", "send OneTapSaveBattery: " + time);
    }

    /**
     * 设置一键降温的时间
     * 依赖于基准点 故需要后于"基准点"设置
     * 这里为基准点 + （4 -5 ）* 3600 * 1000 之间的值
     */
    private void scheduleHighCpuAlarm() {
        // Skipped when high CPU usage was already recorded today.
        if (DateUtils.isToday(PreferenceStore.getLong("last_cpu_much_usage_time", 0))) {
            return;
        }
        //获取当前安排好的基准点时间
        long timeBase = PreferenceStore.getLong("passive_base_time", 0);
        // Base plus a random 4 to 5 hours, the latest of the three alarms; the time is stored
        // under notification_time_cpu_busy.
        long saveTime = (long)(timeBase + (4 + Math.random()) * 3600 * 1000);
        String time = DateUtils.getTimeString(saveTime);

        AlarmManager am = (AlarmManager)ApplicationEx.getInstance().getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent("com.obvivik.cleaner.security.applock.action.alarm");
        intent.putExtra("alarm_type", 64);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ApplicationEx.getInstance(),
                64, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        am.set(AlarmManager.RTC_WAKEUP, saveTime, pendingIntent);
        PreferenceStore.setLong("notification_time_cpu_busy", saveTime);
        Logger.d("active_notification", "send high cpu alarm: " + time);
    }
}
