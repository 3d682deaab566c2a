/*
 * Builds and posts the app's custom status-bar notifications: boost, battery saving, cooling,
 * Wi-Fi and new-app security scans, junk size, fast battery drain, network and CPU hogs, and
 * updates. Each one wraps a RemoteViews layout in a NotificationCompat builder whose one-shot
 * PendingIntent opens the matching activity. Public send methods first gate on timestamps or daily
 * counters kept in PreferenceStore, and most then hand the work to TaskScheduler.run. Private
 * build methods fill the one-line or two-line layout and return null, which cancels the post, when
 * an app name cannot be resolved or a size is not positive. One shared instance holds the
 * application context and the NotificationManager, and each send method here posts under its own
 * fixed id.
 */
package com.obvivik.cleaner.security.applock.manager;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.widget.RemoteViews;

import com.obvivik.cleaner.security.applock.R;
import com.obvivik.cleaner.security.applock.activity.BatteryInstantActivity;
import com.obvivik.cleaner.security.applock.activity.BatterySaveActivity;
import com.obvivik.cleaner.security.applock.activity.BoostResultActivity;
import com.obvivik.cleaner.security.applock.activity.CoolerActivity;
import com.obvivik.cleaner.security.applock.activity.CpuUsageListActivity;
import com.obvivik.cleaner.security.applock.activity.JunkCleanActivity;
import com.obvivik.cleaner.security.applock.activity.NetworkStatusActivity;
import com.obvivik.cleaner.security.applock.activity.SecurityScanActivity;
import com.obvivik.cleaner.security.applock.app.ApplicationEx;
import com.obvivik.cleaner.security.applock.task.TaskScheduler;
import com.obvivik.cleaner.security.applock.log.Logger;
import com.obvivik.cleaner.security.applock.model.pojo.AppLockItem;
import com.obvivik.cleaner.security.applock.util.Analytics;
import com.obvivik.cleaner.security.applock.util.DateUtils;
import com.obvivik.cleaner.security.applock.util.FormatUtils;
import com.obvivik.cleaner.security.applock.util.IntentUtils;
import com.obvivik.cleaner.security.applock.util.LanguageManager;
import com.obvivik.cleaner.security.applock.util.MemoryUtils;
import com.obvivik.cleaner.security.applock.util.PackageUtils;
import com.obvivik.cleaner.security.applock.util.ResourceUtils;
import com.obvivik.cleaner.security.applock.util.StringUtils;
import com.obvivik.cleaner.security.applock.util.NetworkInfoHelper;

import java.util.List;

public class NotificationHelper {

    /**
     * Set in the constructor from ApplicationEx.getInstance() and used for every Intent,
     * PendingIntent and builder made here.
     */
    Context context = null;
    /**
     * Set in the constructor; every notify call in this class goes through it.
     */
    NotificationManager notificationManager = null;
    /**
     * Volatile so that a thread passing the unlocked first check in getInstance sees a fully built
     * helper, not one whose fields are still being set.
     */
    private static volatile NotificationHelper instance = null;

    /**
     * Double-checked creation: the outer check skips locking once the instance exists. The inner
     * check stops two threads that both saw null from each building a helper. The lock is the
     * ReceiverManager class object, so any code that also synchronizes on that class shares this
     * lock.
     */
    public static NotificationHelper getInstance() {

        if (instance == null) {
            synchronized (ReceiverManager.class) {
                if (instance == null) {
                    instance = new NotificationHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Both fields come from the application instance, so the helper does not depend on any
     * activity.
     */
    public NotificationHelper() {
        context = ApplicationEx.getInstance();
        notificationManager = (NotificationManager) ApplicationEx.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Posts the memory-boost prompt under id 16, with no rate limit, so each call replaces the
     * previous boost notification.
     */
    public void sendBoostNotification() {

        // The whole build runs inside the task, including the getCanCleanList query used for the
        // count.
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                Intent intent = IntentUtils.createActivityStartIntent(context, BoostResultActivity.class);
                intent.putExtra("parent_type", "加速页面-通知栏");
                intent.putExtra("back_to_main", true);
                // The request code is the current time cast to int, which keeps only the low 32
                // bits and may be negative. It still differs between calls made in different
                // milliseconds, so earlier PendingIntents are not reused. FLAG_UPDATE_CURRENT puts
                // these extras into any matching one, and FLAG_ONE_SHOT lets it fire once.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

                // Called before any ResourceUtils string is read, so every text set below is
                // loaded after the locale step.
                LanguageManager.updateLocaleIfNeed(ApplicationEx.getInstance());
                RemoteViews remoteViews = new RemoteViews(ApplicationEx.getInstance().getPackageName(), R.layout.layout_notify_common_two_line);
                remoteViews.setImageViewResource(R.id.iv_icon, R.drawable.ico_notify_boost);
                remoteViews.setTextViewText(R.id.tv_title, ResourceUtils.getString(R.string.notify_boost_title));
                remoteViews.setTextColor(R.id.tv_title, ResourceUtils.getColor(R.color.color_E04E586A));
                int boostCount = MemoryCleaner.getInstance().getCanCleanList(true, true).size();
                // The shown count has a floor of five: with 2 cleanable apps the text says 5, and
                // with 12 it says 12.
                boostCount = Math.max(5,boostCount);
                // The format string is passed through Html.fromHtml, so any markup it holds around
                // the number renders as styled text.
                remoteViews.setTextViewText(R.id.tv_content, Html.fromHtml(String.format(ResourceUtils.getString(R.string.notify_boost_content), FormatUtils.formatLocaleInteger(boostCount))));
                setButtonBackground(remoteViews,R.id.tv_action,R.drawable.btn_red_selector_round100dp);
                remoteViews.setTextViewText(R.id.tv_action, ResourceUtils.getString(R.string.boost_do_boost));

                NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ico_notify_small)
                        .setAutoCancel(true)
                        .setContent(remoteViews)
                        .setContentIntent(pendingIntent);
                // Each logged event is wrapped in its own start and end session call; every send
                // method in this class repeats this pattern before notify.
                Analytics.onStartSession(ApplicationEx.getInstance());
                Analytics.logEvent("通知栏显示-加速");
                Analytics.onEndSession(ApplicationEx.getInstance());
                notificationManager.notify(16, builder.build());
            }
        });
    }

    /**
     * Runs on the caller's thread with no rate limit and posts under id 32, replacing the previous
     * one-tap battery notification.
     */
    public void sendOneTapSaveBattery() {

        Intent intent = IntentUtils.createActivityStartIntent(context, BatterySaveActivity.class);
        intent.putExtra("parent_type", "省电页面-通知栏-一键省电");
        intent.putExtra("back_to_main", true);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        LanguageManager.updateLocaleIfNeed(ApplicationEx.getInstance());
        LanguageManager.updateLocaleIfNeed(ApplicationEx.getInstance());
        // The one-line layout uses tv_notification_content for its text instead of the tv_title
        // and tv_content pair used by the two-line layout.
        RemoteViews remoteViews = new RemoteViews(ApplicationEx.getInstance().getPackageName(), R.layout.layout_notify_common_one_line);
        remoteViews.setTextViewText(R.id.tv_notification_content, ResourceUtils.getString(R.string.notify_save_battery_content));
        remoteViews.setTextViewText(R.id.tv_action, ResourceUtils.getString(R.string.notify_save_battery_action));
        remoteViews.setImageViewResource(R.id.iv_icon, R.drawable.ico_notify_battery);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ico_notify_small)
                .setAutoCancel(true)
                .setContent(remoteViews)
                .setContentIntent(pendingIntent);

        Analytics.onStartSession(ApplicationEx.getInstance());
        Analytics.logEvent("通知栏显示-一键省电");
        Analytics.onEndSession(ApplicationEx.getInstance());
        notificationManager.notify(32, builder.build());
    }

    ;

    /**
     * The temperature is inserted with formatLocaleInteger into an Html-rendered string. The check
     * and the post both run inside the scheduled task.
     */
    public void sendHighTemperatureNotification(final int temperature) {

        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {

                // With no stored time the default 0 makes the difference far larger than the
                // window, so the first call ever goes through.
                long lastHighTemperature = PreferenceStore.getLong("high_temperature_time", 0L);
                long diff = System.currentTimeMillis() - lastHighTemperature;
                // at most once every two hours
                if (diff > 7200000L) {

                    Intent intent = IntentUtils.createActivityStartIntent(context, CoolerActivity.class);
                    intent.putExtra("parent_type", "降温頁面-通知栏");
                    intent.putExtra("back_to_main", true);
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

                    LanguageManager.updateLocaleIfNeed(ApplicationEx.getInstance());
                    RemoteViews remoteViews = new RemoteViews(ApplicationEx.getInstance().getPackageName(), R.layout.layout_notify_common_one_line);

                    remoteViews.setImageViewResource(R.id.iv_icon, R.drawable.ico_notify_temperature);
                    remoteViews.setTextViewText(R.id.tv_notification_content, Html.fromHtml(String.format(ResourceUtils.getString(R.string.notify_cooler_content), FormatUtils.formatLocaleInteger(temperature))));
                    remoteViews.setTextViewText(R.id.tv_action, ResourceUtils.getString(R.string.notify_cooler_action));

                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                            .setSmallIcon(R.drawable.ico_notify_small)
                            .setAutoCancel(true)
                            .setContent(remoteViews)
                            .setContentIntent(pendingIntent);
                    Analytics.onStartSession(ApplicationEx.getInstance());
                    Analytics.logEvent("通知栏显示-降温通知");
                    Analytics.onEndSession(ApplicationEx.getInstance());
                    notificationManager.notify(64, builder.build());
                    // The time is stored only after a post. The two-hour window therefore counts
                    // from the last notification shown, and calls inside it do nothing.
                    PreferenceStore.setLong("high_temperature_time", System.currentTimeMillis());
                }
            }
        });
    }

    ;

    /**
     * Runs on the caller's thread and allows at most three posts per calendar day, tracked by a
     * counter and a last-send time in PreferenceStore.
     */
    public void sendWifiSecurityCheckNotification(String ssid) {

        // When DateUtils.isToday says the last send was not today, the counter restarts at zero
        // before it is read below.
        if (!DateUtils.isToday(PreferenceStore.getLong("last_notification_wifi_check_time", 0L))) {
            PreferenceStore.setInt("notification_wifi_check_count", 0);
        }
        int notificationCount = PreferenceStore.getInt("notification_wifi_check_count", 0);
        // Counts 0, 1 and 2 pass. For example, the first call of a day sees 0 and stores 1, the
        // third sees 2 and stores 3, and a fourth sees 3 and is skipped until the date changes.
        if (notificationCount <= 2) {

            // The counter and time are saved before the notification is built, so a later failure
            // while building still uses up one of the day's posts.
            notificationCount++;
            PreferenceStore.setInt("notification_wifi_check_count", notificationCount);
            PreferenceStore.setLong("last_notification_wifi_check_time", System.currentTimeMillis());

            Logger.d("wifi", "send notify now ...");

            Intent intent = IntentUtils.createActivityStartIntent(context, SecurityScanActivity.class);
            intent.putExtra("scan_type", 1);
            intent.putExtra("parent_type", "安全扫描-WIFI接入通知点击");
            intent.putExtra("back_to_main",true);

            // The intent asks SecurityScanActivity for scan type 1.
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.layout_notify_common_two_line);

            remoteViews.setImageViewResource(R.id.iv_icon, R.drawable.ico_notify_wifi);

            ssid = NetworkInfoHelper.convertValidString(ssid);
            // Long names are cut to their first 20 characters plus "...": a 25-character SSID
            // shows its first 20 characters followed by the dots. Shorter names pass unchanged.
            if (ssid.length() > 20) {
                ssid = ssid.substring(0, 20) + "...";
            }
            remoteViews.setTextViewText(R.id.tv_title, Html.fromHtml(String.format(ResourceUtils.getString(R.string.notify_wifi_check_title), ssid)));
            remoteViews.setTextColor(R.id.tv_title, ResourceUtils.getColor(R.color.color_E04E586A));

            remoteViews.setTextViewText(R.id.tv_content, ResourceUtils.getString(R.string.notify_wifi_check_content));

            remoteViews.setTextViewText(R.id.tv_action, ResourceUtils.getString(R.string.notify_wifi_check));
            setButtonBackground(remoteViews,R.id.tv_action,R.drawable.btn_red_selector_round100dp);

            PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ico_notify_small)
                    .setAutoCancel(true)
                    .setContent(remoteViews)
                    .setContentIntent(pendingIntent);
            Analytics.onStartSession(ApplicationEx.getInstance());
            Analytics.logEvent("通知栏显示-WIFI安全扫描");
            Analytics.onEndSession(ApplicationEx.getInstance());
            // Posted under id 8, so a later Wi-Fi check notification replaces this one.
            notificationManager.notify(8, builder.build());
        }
    }

    ;

    /**
     * Runs on the caller's thread with no gating and posts under id 128. It opens the same
     * activity as the one-tap notification but passes a different parent_type extra.
     */
    public void sendBatteryLowPowerNotification() {

        Intent intent = IntentUtils.createActivityStartIntent(context, BatterySaveActivity.class);
        intent.putExtra("parent_type", "省电页面-通知栏-低电量通知");
        intent.putExtra("back_to_main", true);

        // The request code is taken from the time, as in the other send methods, so this
        // PendingIntent does not collide with the one-tap battery one.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        LanguageManager.updateLocaleIfNeed(ApplicationEx.getInstance());
        LanguageManager.updateLocaleIfNeed(ApplicationEx.getInstance());
        RemoteViews remoteViews = new RemoteViews(ApplicationEx.getInstance().getPackageName(), R.layout.layout_notify_common_one_line);
        remoteViews.setTextViewText(R.id.tv_notification_content, ResourceUtils.getString(R.string.notify_low_battery_content));
        remoteViews.setTextViewText(R.id.tv_action, ResourceUtils.getString(R.string.notify_low_battery_action));
        remoteViews.setImageViewResource(R.id.iv_icon, R.drawable.ico_notify_battery);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ico_notify_small)
                .setAutoCancel(true)
                .setContent(remoteViews)
                .setContentIntent(pendingIntent);
        Analytics.onStartSession(ApplicationEx.getInstance());
        Analytics.logEvent("通知栏显示-低电量通知");
        Analytics.onEndSession(ApplicationEx.getInstance());
        notificationManager.notify(128, builder.build());
    }

    ;

    /**
     * Asks SecurityScanActivity for scan type 16 on the given package. The PendingIntent is always
     * created, but nothing is posted when buildAppSecurityView returns null because the app name
     * is empty.
     */
    public void sendInstalledAppSecurityCheckNotification(final String packageName) {

        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {

                Intent intent = IntentUtils.createActivityStartIntent(context, SecurityScanActivity.class);
                intent.putExtra("scan_type", 16);
                intent.putExtra("package_name", packageName);
                intent.putExtra("parent_type", "安全扫描-新装APP通知点击");
                intent.putExtra("back_to_main", true);

                PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

                RemoteViews remoteViews = buildAppSecurityView(packageName);
                if (remoteViews != null) {

                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                            .setSmallIcon(R.drawable.ico_notify_small)
                            .setAutoCancel(true)
                            .setContent(remoteViews)
                            .setContentIntent(pendingIntent);
                    Analytics.onStartSession(ApplicationEx.getInstance());
                    Analytics.logEvent("通知栏显示-新装APP安全扫描");
                    Analytics.onEndSession(ApplicationEx.getInstance());
                    // Id 2048, so a newer install notification replaces an older one that is still
                    // showing.
                    notificationManager.notify(2048, builder.build());
                }
            }
        });
    }

    ;

    /**
     * The size from the pre-scan goes straight to buildJunkCleanView. A size of zero or less
     * yields null, so no notification is posted.
     */
    public void sendJunkCleanNotification(final long preScanSize) {

        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {

                Intent intent = IntentUtils.createActivityStartIntent(context, JunkCleanActivity.class);
                intent.putExtra("parent_type", "垃圾清理-预扫描通知点击");
                intent.putExtra("back_to_main", true);

                PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

                RemoteViews remoteViews = buildJunkCleanView(preScanSize);
                if (remoteViews != null) {

                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                            .setSmallIcon(R.drawable.ico_notify_small)
                            .setAutoCancel(true)
                            .setContent(remoteViews)
                            .setContentIntent(pendingIntent);
                    Analytics.onStartSession(ApplicationEx.getInstance());
                    Analytics.logEvent("通知栏显示-预扫描通知");
                    Analytics.onEndSession(ApplicationEx.getInstance());
                    notificationManager.notify(8192, builder.build());
                }
            }
        });
    }

    ;

    /**
     * Hands this helper and the update info to an UpdateNotifyRunnable on TaskScheduler; the
     * building and posting happen there.
     */
    public void sendAppUpdateNotification(com.update.client.model.UpdateInfo appUpdate) {
        TaskScheduler.run(new UpdateNotifyRunnable(this, appUpdate));
    }

    /**
     * Uses the same three-per-day counter scheme as the Wi-Fi check, with its own preference keys.
     * Here the counter is raised on the caller's thread before the task runs.
     */
    public void sendBatteryDrainFastNotification(final String packageName) {

        //每天最多通知3次
        if (!DateUtils.isToday(PreferenceStore.getLong("last_notification_battery_drain_time", 0L))) {
            PreferenceStore.setInt("notification_battery_drain_count", 0);
        }
        int notificationCount = PreferenceStore.getInt("notification_battery_drain_count", 0);
        if (notificationCount <= 2) {

            // Because the count is bumped before the task, a call whose app name does not resolve
            // still uses up one of the day's three posts.
            notificationCount++;
            PreferenceStore.setInt("notification_battery_drain_count", notificationCount);
            PreferenceStore.setLong("last_notification_battery_drain_time", System.currentTimeMillis());

            TaskScheduler.run(new Runnable() {
                @Override
                public void run() {

                    Intent intent = IntentUtils.createActivityStartIntent(context, BatteryInstantActivity.class);
                    intent.putExtra("parent_type", "实时耗电-快速耗电通知点击");
                    intent.putExtra("back_to_main", true);

                    PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

                    // buildBatteryDrainView also stores the package name and time in
                    // PreferenceStore when the name resolves, even though the notify call comes
                    // after it.
                    RemoteViews remoteViews = buildBatteryDrainView(packageName);
                    if (remoteViews != null) {

                        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                                .setSmallIcon(R.drawable.ico_notify_small)
                                .setAutoCancel(true)
                                .setContent(remoteViews)
                                .setContentIntent(pendingIntent);
                        Analytics.onStartSession(ApplicationEx.getInstance());
                        Analytics.logEvent("通知栏显示-快速耗电通知");
                        Analytics.onEndSession(ApplicationEx.getInstance());
                        notificationManager.notify(512, builder.build());
                    }
                }
            });
        }
    }

    ;

    /**
     * Applies the daily cap of three, keyed by its own counter and time, and posts under id 1024
     * from a scheduled task.
     */
    public void sendNetWorkOccupantNotification(final String packageName) {

        //每天最多通知3次
        if (!DateUtils.isToday(PreferenceStore.getLong("last_notification_network_high_time", 0L))) {
            PreferenceStore.setInt("notification_network_high_count", 0);
        }
        int notificationCount = PreferenceStore.getInt("notification_network_high_count", 0);
        if (notificationCount <= 2) {

            notificationCount++;
            PreferenceStore.setInt("notification_network_high_count", notificationCount);
            PreferenceStore.setLong("last_notification_network_high_time", System.currentTimeMillis());

            TaskScheduler.run(new Runnable() {
                @Override
                public void run() {

                    Intent intent = IntentUtils.createActivityStartIntent(context, NetworkStatusActivity.class);
                    intent.putExtra("parent_type", "实时网速-消耗网络带宽通知点击");
                    intent.putExtra("back_to_main", true);

                    // The package name and time are saved before the view is built, so they are
                    // written even when the app name does not resolve and the early return below
                    // skips the post.
                    PreferenceStore.setString("network_high_use_package_name", packageName);
                    PreferenceStore.setLong("last_high_network_use_time", System.currentTimeMillis());

                    PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

                    RemoteViews remoteViews = buildNetworkUsageView(packageName);
                    if (remoteViews == null) {
                        return;
                    }

                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                            .setSmallIcon(R.drawable.ico_notify_small)
                            .setAutoCancel(true)
                            .setContent(remoteViews)
                            .setContentIntent(pendingIntent);
                    Analytics.onStartSession(ApplicationEx.getInstance());
                    Analytics.logEvent("通知栏显示-消耗网络带宽通知");
                    Analytics.onEndSession(ApplicationEx.getInstance());
                    notificationManager.notify(1024, builder.build());
                }
            });
        }
    }

    /**
     * Picks, among the cleanable running apps, the non-system one with the largest value from
     * MemoryUtils.getMemorySizebyPid, and posts a notification naming it under id 16384. It has no
     * rate limit of its own.
     */
    public void responseHighCpuAlarm() {

        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {

                List<AppLockItem> runningProgressItems = MemoryCleaner.getInstance().getCanCleanList(true, true);
                // An empty list means there is no candidate app, so nothing is posted or stored.
                if (runningProgressItems.size() == 0) {
                    return;
                }

                // The comparison is strict, so with equal readings the first item in list order is
                // kept. Readings of zero or less never replace the empty name.
                long maxMemory = 0;
                String packageName = "";

                // find the non-system app using the most memory
                for (AppLockItem item : runningProgressItems) {
                    if (!PackageUtils.isSystemApp(item.packageName)) {

                        // This overwrites lastTime (the memory size) on the items of the list returned by
                        // getCanCleanList.
                        item.lastTime = MemoryUtils.getMemorySizebyPid(ApplicationEx.getInstance(), item.count);
                        if (item.lastTime > maxMemory) {
                            maxMemory = item.lastTime;
                            packageName = item.packageName;
                        }
                    }
                }

                // The name stays empty when every app is a system app or no reading is above zero;
                // in that case nothing is posted and no preference is written.
                if (!StringUtils.isEmpty(packageName)) {

                    Intent intent = IntentUtils.createActivityStartIntent(context, CpuUsageListActivity.class);
                    intent.putExtra("parent_type", "实时cpu-cpu高耗通知点击");
                    intent.putExtra("back_to_main", true);
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent,
                            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

                    RemoteViews remoteViews = buildCpuUsageView(packageName);
                    if (remoteViews == null) {
                        return;
                    }

                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                            .setSmallIcon(R.drawable.ico_notify_small)
                            .setAutoCancel(true)
                            .setContent(remoteViews)
                            .setContentIntent(pendingIntent);
                    Analytics.onStartSession(ApplicationEx.getInstance());
                    Analytics.logEvent("通知栏显示-cpu高耗通知");
                    Analytics.onEndSession(ApplicationEx.getInstance());
                    notificationManager.notify(16384, builder.build());
                    // Unlike the network path, these two values are stored only after a successful
                    // post.
                    PreferenceStore.setLong("last_cpu_much_usage_time", System.currentTimeMillis());
                    PreferenceStore.setString("cpu_high_use_package_name", packageName);
                }
            }
        });
    }

    ;


    /**
     * Returns null when PackageUtils gives no app name, which the caller treats as "do not
     * notify". Otherwise it fills the two-line layout with the app name in an Html-rendered title.
     */
    private RemoteViews buildAppSecurityView(String packageName) {

        String appName = PackageUtils.getNameByPackage(packageName, false);
        if (StringUtils.isEmpty(appName)) {
            return null;
        }

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.layout_notify_common_two_line);
        // The app's own bitmap is set on this same view further down. RemoteViews applies actions
        // in order, so the bitmap is what is shown and this drawable only sets it first.
        remoteViews.setImageViewResource(R.id.iv_icon, R.drawable.ico_notify_security);

        remoteViews.setTextViewText(R.id.tv_title, Html.fromHtml(String.format(ResourceUtils.getString(R.string.notify_app_check_title), appName)));
        remoteViews.setTextViewText(R.id.tv_content, ResourceUtils.getString(R.string.notify_app_check_content));
        remoteViews.setTextColor(R.id.tv_content, ResourceUtils.getColor(R.color.color_8F4E586A));
        remoteViews.setTextViewText(R.id.tv_action, ResourceUtils.getString(R.string.notify_security_check));

        remoteViews.setImageViewBitmap(R.id.iv_icon, PackageUtils.getPackageBitmapIcon(packageName));

        return remoteViews;
    }

    /**
     * Only a positive size produces a view. The title shows the size as text from
     * FormatUtils.formatFileSize, with a green action button.
     */
    private RemoteViews buildJunkCleanView(long size) {

        if (size <= 0) {
            return null;
        }

        LanguageManager.updateLocaleIfNeed(ApplicationEx.getInstance());
        RemoteViews remoteViews = new RemoteViews(ApplicationEx.getInstance().getPackageName(), R.layout.layout_notify_common_two_line);
        remoteViews.setTextColor(R.id.tv_title, ResourceUtils.getColor(R.color.color_E04E586A));

        remoteViews.setImageViewResource(R.id.iv_icon, R.drawable.ico_notify_cleaner);
        remoteViews.setTextViewText(R.id.tv_action, ResourceUtils.getString(R.string.clean));
        setButtonBackground(remoteViews,R.id.tv_action,R.drawable.btn_green_selector_round100dp);

        remoteViews.setTextViewText(R.id.tv_title, Html.fromHtml(String.format(ResourceUtils.getString(R.string.notify_junk_pre_scan),
                FormatUtils.formatFileSize(context, size, true))));
        remoteViews.setTextColor(R.id.tv_content, ResourceUtils.getColor(R.color.color_8F4E586A));
        remoteViews.setTextViewText(R.id.tv_content, ResourceUtils.getString(R.string.notify_junk_pre_scan_content));

        return remoteViews;

    }

    /**
     * Returns null without touching preferences when the app name is empty. When it resolves, it
     * stores the package name and the time in PreferenceStore before returning the view.
     */
    private RemoteViews buildBatteryDrainView(String packageName) {

        LanguageManager.updateLocaleIfNeed(ApplicationEx.getInstance());

        String appName = PackageUtils.getNameByPackage(packageName, false);
        if (StringUtils.isEmpty(appName)) {
            return null;
        }

        // These writes happen while the view is built, so any caller of this method also records
        // the draining app, whether or not it posts the result.
        PreferenceStore.setString("draining_fast_package_name", packageName);
        PreferenceStore.setLong("last_drain_fast_time", System.currentTimeMillis());

        // The app's own icon fills iv_icon and the action button gets a red background through
        // setButtonBackground.
        RemoteViews remoteViews = new RemoteViews(ApplicationEx.getInstance().getPackageName(), R.layout.layout_notify_common_two_line);
        remoteViews.setTextViewText(R.id.tv_title, ResourceUtils.getString(R.string.notify_battery_harmful_title));
        remoteViews.setTextColor(R.id.tv_title, ResourceUtils.getColor(R.color.color_E04E586A));
        remoteViews.setTextViewText(R.id.tv_content, Html.fromHtml(String.format(ResourceUtils.getString(R.string.notification_battery_harmful_app_tips), appName)));
        remoteViews.setTextColor(R.id.tv_content, ResourceUtils.getColor(R.color.color_8F4E586A));
        remoteViews.setImageViewBitmap(R.id.iv_icon, PackageUtils.getPackageBitmapIcon(packageName));
        remoteViews.setTextViewText(R.id.tv_action, ResourceUtils.getString(R.string.stop));
        setButtonBackground(remoteViews,R.id.tv_action,R.drawable.btn_red_selector_round100dp);

        return remoteViews;
    }

    /**
     * Returns null when the app name is empty. Otherwise it builds the two-line view with the
     * app's own icon and name.
     */
    private RemoteViews buildNetworkUsageView(String packageName) {

        LanguageManager.updateLocaleIfNeed(ApplicationEx.getInstance());

        String appName = PackageUtils.getNameByPackage(packageName, false);
        if (StringUtils.isEmpty(appName)) {
            return null;
        }

        RemoteViews remoteViews = new RemoteViews(ApplicationEx.getInstance().getPackageName(), R.layout.layout_notify_common_two_line);
        remoteViews.setTextViewText(R.id.tv_title, ResourceUtils.getString(R.string.notify_network_harmful_title));
        remoteViews.setTextColor(R.id.tv_title, ResourceUtils.getColor(R.color.color_E04E586A));
        remoteViews.setTextViewText(R.id.tv_content, Html.fromHtml(String.format(
                ResourceUtils.getString(R.string.notify_network_harmful_app_tips), appName)));
        remoteViews.setTextColor(R.id.tv_content, ResourceUtils.getColor(R.color.color_8F4E586A));
        remoteViews.setImageViewBitmap(R.id.iv_icon, PackageUtils.getPackageBitmapIcon(packageName));
        remoteViews.setTextViewText(R.id.tv_action, ResourceUtils.getString(R.string.stop));
        // This is the same reflective setBackgroundResource call that setButtonBackground makes,
        // written inline.
        remoteViews.setInt(R.id.tv_action, "setBackgroundResource", R.drawable.btn_red_selector_round100dp);

        return remoteViews;
    }

    /**
     * Returns null when the app name is empty. Unlike the battery and network views, it uses a
     * fixed CPU drawable rather than the app's own icon.
     */
    private RemoteViews buildCpuUsageView(String packageName) {

        LanguageManager.updateLocaleIfNeed(ApplicationEx.getInstance());

        String appName = PackageUtils.getNameByPackage(packageName, false);
        if (StringUtils.isEmpty(appName)) {
            return null;
        }

        RemoteViews remoteViews = new RemoteViews(ApplicationEx.getInstance().getPackageName(), R.layout.layout_notify_common_two_line);
        remoteViews.setTextViewText(R.id.tv_title, ResourceUtils.getString(R.string.notify_cpu_harmful_title));
        remoteViews.setTextColor(R.id.tv_title, ResourceUtils.getColor(R.color.color_E04E586A));
        remoteViews.setTextViewText(R.id.tv_content, Html.fromHtml(String.format(ResourceUtils.getString(R.string.notify_cpu_harmful_app_tips), appName)));
        remoteViews.setTextColor(R.id.tv_content, ResourceUtils.getColor(R.color.color_8F4E586A));
        remoteViews.setImageViewResource(R.id.iv_icon, R.drawable.ico_notify_cpu);
        remoteViews.setTextViewText(R.id.tv_action, ResourceUtils.getString(R.string.stop));
        remoteViews.setInt(R.id.tv_action, "setBackgroundResource", R.drawable.btn_red_selector_round100dp);

        return remoteViews;
    }

    /**
     * RemoteViews cannot call View methods directly, so this names setBackgroundResource and
     * passes the drawable id for the remote view to apply when it is shown.
     */
    private void setButtonBackground(RemoteViews remoteViews,int buttonId,int background) {

        remoteViews.setInt(buttonId, "setBackgroundResource", background);
    }
}
