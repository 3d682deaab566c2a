/*
 * Keeps an ongoing foreground notification that shows memory, CPU, storage, battery and network
 * status, with tap areas that broadcast one action each. After a delayed start, it builds the
 * notification once and then rebuilds only its content on a fixed-rate loop driven by a single
 * shared runnable; ChargingStoppedEvent stops that loop and AppScanStub restarts it. Each rebuild
 * reads system figures and preference timestamps to choose normal or red icons, and draws custom
 * progress widgets from an off-screen view into bitmaps. The builder, the inflated view, the last
 * battery and CPU percents and the cached battery bitmap persist between rebuilds. On destroy the
 * service stops the loop and starts itself again.
 */
package com.obvivik.cleaner.security.applock.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RemoteViews;

import com.obvivik.cleaner.security.applock.R;
import com.obvivik.cleaner.security.applock.activity.MainActivity;
import com.obvivik.cleaner.security.applock.app.ApplicationEx;
import com.obvivik.cleaner.security.applock.card.BoostCardPage;
import com.obvivik.cleaner.security.applock.log.DebugUtils;
import com.obvivik.cleaner.security.applock.log.Logger;
import com.obvivik.cleaner.security.applock.manager.BatteryMonitor;
import com.obvivik.cleaner.security.applock.manager.CleanListManager;
import com.obvivik.cleaner.security.applock.manager.NetworkSpeedMonitor;
import com.obvivik.cleaner.security.applock.manager.PreferenceStore;
import com.obvivik.cleaner.security.applock.model.event.AppScanStub;
import com.obvivik.cleaner.security.applock.model.event.ChargingStoppedEvent;
import com.obvivik.cleaner.security.applock.task.TaskScheduler;
import com.obvivik.cleaner.security.applock.util.BatteryUtils;
import com.obvivik.cleaner.security.applock.util.DateUtils;
import com.obvivik.cleaner.security.applock.util.ScreenUtils;
import com.obvivik.cleaner.security.applock.util.FormatUtils;
import com.obvivik.cleaner.security.applock.util.IntentUtils;
import com.obvivik.cleaner.security.applock.util.LanguageManager;
import com.obvivik.cleaner.security.applock.util.MemoryUtils;
import com.obvivik.cleaner.security.applock.util.ProcessUtils;
import com.obvivik.cleaner.security.applock.util.ResourceUtils;
import com.obvivik.cleaner.security.applock.util.ScreenUtils;
import com.obvivik.cleaner.security.applock.view.CircleProgressBar;
import com.obvivik.cleaner.security.applock.view.PowerBoostProgressBar;

import de.greenrobot.event.EventBus;

public class ForegroundToolBarService extends Service {
    private final int halfDayMillis;
    private final int halfHourMillis;

    public ForegroundToolBarService() {
        halfDayMillis = 43200000;
        halfHourMillis = 1800000;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Deferred through TaskScheduler with 500. Inside, the order matters: updateNotification
        // creates notificationBuilder, which the refresh runnable needs, and EventBus registration
        // comes last, so a stop or restart event never arrives before refreshTask exists.
        TaskScheduler.schedule(500, new Runnable() {
            @Override
            public void run() {
                updateNotification(true);
                startRefreshTask();
                EventBus.getDefault().register(ForegroundToolBarService.this);
            }
        });
        Logger.d("app_init", DebugUtils.getFileLineMethod(1));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Uses Service's default start mode; all the work is started from onCreate, not here.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so clients can only start the service.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters first, so the bus no longer calls this instance's handlers while it is torn
        // down.
        EventBus.getDefault().unregister(this);
        // refreshTask is still null if the service is destroyed before the delayed start has run,
        // and then there is nothing to remove.
        if (refreshTask != null) {
            stopRefreshTask();
        }
        // Starting this same class from onDestroy asks the system for a fresh instance, whose
        // onCreate rebuilds the notification and the loop.
        startService(new Intent(this, ForegroundToolBarService.class));
    }

    /**
     * Stops the periodic rebuild; the last posted notification stays as it is until an AppScanStub
     * restarts the loop.
     */
    public void onEventMainThread(ChargingStoppedEvent event) {
        stopRefreshTask();
    }

    public void onEventMainThread(AppScanStub event) {
        // restart task here.
        startRefreshTask();
    }

    /**
     * Created by updateNotification(true) and reused by every refresh, so each rebuild keeps the
     * same icons, title and tap action; it is null until the delayed start runs.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * true builds the full notification and promotes the service to the foreground; false calls
     * stopForeground(true), which also removes the notification.
     */
    private void updateNotification(boolean cancelRun) {
        if (cancelRun) {
            Resources resources = ApplicationEx.getInstance().getResources();
            // Tapping the notification body opens MainActivity; with request code 0 and flags 0, a
            // matching existing PendingIntent is returned unchanged.
            PendingIntent launchIntent = PendingIntent.getActivity(this, 0, IntentUtils.createActivityStartIntent(this,
                    MainActivity.class), 0);
            notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ico_notify_small)
                    .setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.ic_launcher))
                    .setContentTitle(resources.getText(R.string.app_name))
                    .setContentIntent(launchIntent);
            RemoteViews contentV16 = buildRemoteViews();
            notificationBuilder.setContent(contentV16);
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
            Notification notification = notificationBuilder.getNotification();
            // Plain assignment replaces any flags the builder set, leaving only ongoing and
            // no-clear, so the user cannot swipe the notification away.
            notification.flags = (Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR);

            boolean isTr = LanguageManager.get().getLanguage().equals("tr");
            // Id 2 for Turkish, 1 otherwise; the refresh runnable computes the id the same way, so
            // while the language is unchanged each refresh replaces this same notification.
            startForeground(isTr ? 2 : 1, notification);
        } else {
            stopForeground(true);
        }
    }

    /**
     * Created once and then reused, so stopRefreshTask removes the very instance that was
     * scheduled.
     */
    private Runnable refreshTask;
    /**
     * Off-screen view inflated once; its progress widgets are drawn into bitmaps because
     * RemoteViews can only carry standard framework widgets, not custom views.
     */
    private View notifyView;
    private int storagePercent;
    /**
     * CPU percent from the previous rebuild; when the new value differs, the ring is invalidated
     * before it is drawn.
     */
    private int lastCpuPercent;
    private int lastBoostPercent;
    /**
     * Together with batteryBitmap, this lets a rebuild skip redrawing the battery bar when the
     * percent has not changed.
     */
    private int lastBatteryPercent;
    private Bitmap batteryBitmap;

    private void startRefreshTask() {
        // Repeated calls, such as several AppScanStub events, keep using the one runnable instead
        // of creating new ones.
        if (refreshTask == null) {
            refreshTask = new Runnable() {
                @Override
                public void run() {
                    RemoteViews contentV16 = buildRemoteViews();
                    // Skips the update while no builder exists, as when the loop runs before
                    // updateNotification(true).
                    if (notificationBuilder != null) {
                        notificationBuilder.setContent(contentV16);
                        notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
                        Notification notification = notificationBuilder.getNotification();
                        notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
                        boolean isTr = LanguageManager.get().getLanguage().equals("tr");
                        // Calling startForeground again with the same id updates the visible
                        // notification in place.
                        startForeground(isTr ? 2 : 1
                                , notification);
                    }
                }
            };
        }
        // Hands the same runnable to the fixed-rate scheduler with 0 and 8000 as its timing
        // arguments; each tick rebuilds the whole RemoteViews.
        TaskScheduler.scheduleTaskAtFixedRateIgnoringTaskRunningTime(0, 8000, refreshTask);
    }

    private void stopRefreshTask() {
        // Removal goes by the runnable instance, which is why refreshTask is never replaced after
        // it is first created.
        TaskScheduler.removeScheduledTask(refreshTask);
    }

    /**
     * Draws the CPU ring from notifyView into a standalone bitmap: teal ring and background when
     * normal, red otherwise, filled to cpuPercent.
     */
    private Bitmap buildCpuCircleBitmap(int cpuPercent, boolean isCpuNormal, boolean isRebound) {
        CircleProgressBar cpuCircleView = (CircleProgressBar) notifyView.findViewById(R.id.tv_cpu_usage_progress);
        cpuCircleView.setCirclePaintColor(isCpuNormal ? ResourceUtils.getColor(R.color.color_FF00C8C3) : ResourceUtils.getColor(R.color.color_FFFD5B5B));
        cpuCircleView.setCircleProgressBgColor(isCpuNormal ? ResourceUtils.getColor(R.color.color_3D56B2BA) : ResourceUtils.getColor(R.color.color_3DE5466C));
        cpuCircleView.setProgress(cpuPercent);
        cpuCircleView.setCircleWidth(ScreenUtils.dp2Px(4));
        // Lays the view out by hand because it is never attached to a window: left 0, top -4 dp,
        // right 67 dp, bottom 54 dp, which gives a 67 by 58 dp area.
        cpuCircleView.layout(0, ScreenUtils.dpToPx(-4, getResources()), ScreenUtils.dpToPx(67, getResources()),
                ScreenUtils.dpToPx(54, getResources()));
        cpuCircleView.setDrawingCacheEnabled(true);
        // Invalidates only when the percent changed since the last rebuild, so the drawing cache
        // reflects the new progress.
        if (isRebound)
            cpuCircleView.invalidate();
        // The bitmap is taken before the cache is destroyed, so it stays usable in the RemoteViews
        // afterwards.
        Bitmap bitmap = Bitmap.createBitmap(cpuCircleView.getDrawingCache(true));
        cpuCircleView.destroyDrawingCache();
        cpuCircleView.setDrawingCacheEnabled(false);
        return bitmap;
    }

    private RemoteViews buildRemoteViews() {
        // Applies the chosen locale before any string lookup, so the labels set below follow the
        // app language.
        LanguageManager.updateLocaleIfNeed(ApplicationEx.getInstance());
        // A new RemoteViews on every call, so nothing set on a previous one carries over; that is
        // why every icon, text and click target is set again below.
        RemoteViews content = new RemoteViews(getPackageName(),
                R.layout.layout_foreground_tool_circle_bar_black
        );
        if (notifyView == null) {
            // Null parent: the view is only measured, laid out and drawn off-screen, never shown.
            notifyView = LayoutInflater.from(this).inflate(R.layout.layout_notify_inflate_view, null);
        }
        // boost
        long total = MemoryUtils.total();
        // Example: a total of 4,000,000 and 1,000,000 available give 3,000,000 used and
        // boostPercent 75; multiplying before dividing keeps the long arithmetic exact to the
        // whole percent.
        long used = total - MemoryUtils.available();
        int delta = PreferenceStore.getKeepBoostPromotion();
        int boostPercent = 0;
        // A zero total leaves boostPercent at 0 instead of dividing by zero.
        if (total != 0) {
            boostPercent = (int) (used * 100 / total);
            // A non-zero promotion cap clamps the shown value: usage of 85 with a cap of 60 shows
            // 60, while usage of 50 with that cap stays 50.
            if (delta != 0) {
                if (boostPercent > delta) {
                    boostPercent = delta + (int) (Math.random() * 1);
                }
            }
        }
        boolean normal;
        // Normal when usage is below the boost threshold or a boost ran within the last 1,800,000
        // ms, which is 30 minutes.
        normal = boostPercent < BoostCardPage.BOOST_THRESHOLD
                || System.currentTimeMillis() - PreferenceStore.getLong("last_boost_time", 0) < 1800000L;
        boolean boostToolBarAction = DateUtils.isToday(PreferenceStore.getLong
                ("toolbar_boost_action_time", 0));
        // A toolbar boost tap earlier today also forces the normal look.
        normal |= boostToolBarAction;
        // Kept because the clean section below can warn only while boost is showing normal.
        boolean boostNormal = normal;
        content.setImageViewResource(R.id.iv_toolbar_boost, normal ? R.drawable.ico_toolbar_boost_normal : R.drawable
                .ico_toolbar_boost_red);
        // Resource 0 clears the warn badge.
        content.setImageViewResource(R.id.iv_toolbar_boost_warn, normal ? 0 : R.drawable.ico_toolbar_warn);
        lastBoostPercent = boostPercent;
        // battery
        normal = CleanListManager.ignoredApps.size() == 0 || System
                .currentTimeMillis() - PreferenceStore.getLong("last_battery_save", 0) < 1800000L;
        boolean batteryWarnFlag = System.currentTimeMillis() - PreferenceStore.getLong(
                "toolbar_boost_action_time", 0) > 1800000L;
        // only warn when boost shows no warning and was not used in the last half hour
        normal |= (!boostNormal || !batteryWarnFlag);
        boolean batteryToolBarAction = DateUtils.isToday
                (PreferenceStore.getLong("toolbar_battery_action_time", 0));
        normal |= batteryToolBarAction;
        Bitmap battery = batteryBitmap;
        int batteryPercent = BatteryMonitor.availBatteryPercent();
        // Redraws only when the percent changed or nothing is cached yet; otherwise the previous
        // bitmap is reused.
        if (lastBatteryPercent != batteryPercent || battery == null)
        {
            View rel = notifyView.findViewById(R.id.rel_battery_view);
            PowerBoostProgressBar progressBar = (PowerBoostProgressBar) rel.findViewById(R.id.battery_progress);
            progressBar.setMaxProgress(100f);
            // Below 30 percent the bar turns red.
            if (batteryPercent < 30) {
                progressBar.setProgressColor(ResourceUtils.getColor(R.color.color_7AFD5B5B));
            } else {
                // A reading of exactly 30 already takes the green colour.
                progressBar.setProgressColor(ResourceUtils.getColor(R.color.color_7A00C858));
            }
            progressBar.setProgress(batteryPercent);
            // UNSPECIFIED in both directions lets the view take its own preferred size, which
            // layout then applies before the drawing cache is built.
            rel.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            rel.layout(0, 0, rel.getMeasuredWidth(), rel.getMeasuredHeight());
            rel.invalidate();
            rel.buildDrawingCache();
            // createBitmap copies the cache, as for the CPU ring, so RemoteViews never holds the
            // cache that the next rebuild draws into. Kept so later refreshes with the same
            // percent reuse this bitmap.
            battery = Bitmap.createBitmap(rel.getDrawingCache());
            rel.destroyDrawingCache();
            batteryBitmap = battery;
        }
        // Recorded after the check, so the next rebuild compares against this percent.
        lastBatteryPercent = batteryPercent;
        // Every rebuild is a new RemoteViews, so the icon is set each time: red below 30 percent.
        content.setImageViewResource(R.id.iv_toolbar_battery, batteryPercent < 30 ? R.drawable.ico_toolbar_battery_red
                : R.drawable.ico_toolbar_battery_normal);
        if (battery != null) {
            content.setImageViewBitmap(R.id.iv_battery_progress, battery);
        }
        // clean
        int curTempPercent = (int) ScreenUtils.storagePercent();
        // Normal when storage is under 30 or junk was cleaned within 7,200,000 ms, which is two
        // hours.
        normal = ScreenUtils.storagePercent() < 30 || System.currentTimeMillis() - PreferenceStore.getLong
                ("last_junk_clean", 0) < 7200000L;
        batteryWarnFlag = System.currentTimeMillis() - PreferenceStore.getLong
                ("toolbar_boost_action_time", 0) > 1800000L;
        // Clean can warn only while boost shows normal and the last toolbar boost tap is more than
        // 30 minutes old; for example, boost normal but tapped 10 minutes ago makes
        // batteryWarnFlag false, so clean stays normal.
        normal |= (!boostNormal || !batteryWarnFlag);
        boolean cleanToolBarAction = DateUtils.isToday(PreferenceStore.getLong("toolbar_clean_action_time", 0));
        // A clean tap from the toolbar earlier today forces the normal look.
        normal |= cleanToolBarAction;

        content.setImageViewResource(R.id.iv_toolbar_clean, normal ? R.drawable.ico_toolbar_clean_normal : R.drawable
                .ico_toolbar_clean_red);
        content.setImageViewResource(R.id.iv_toolbar_clean_warn, normal ? 0 : R.drawable.ico_toolbar_warn);
        storagePercent = curTempPercent;
        // cpu
        int cpuPercent = ProcessUtils.getRealTimeCpuInfoWithFilter();
        // Normal when CPU is under 70 percent; the ring, number and percent unit then use teal,
        // otherwise red with a warn badge.
        normal = cpuPercent < 70 || System.currentTimeMillis() - PreferenceStore.getLong
                ("last_cpu_much_usage_time", 0) < 70L;
        // reset drawCache flag to rebind image to bitmap
        Bitmap bitmap = buildCpuCircleBitmap(cpuPercent, normal, lastCpuPercent != cpuPercent);
        content.setImageViewBitmap(R.id.iv_toolbar_cpu_circle, bitmap);
        boolean isTr = LanguageManager.get().getLanguage().equals("tr");
        content.setTextViewText(R.id.tv_cpu_percent, FormatUtils.formatLocaleInteger(cpuPercent));
        content.setTextColor(R.id.tv_cpu_percent, getResources().getColor(normal ? R.color.color_FF00C8C3 : R.color.color_FFFD5B5B));
        content.setImageViewResource(R.id.iv_toolbar_cpu_warn, normal ? 0 : R.drawable.ico_toolbar_warn);

        // Only one of the two unit views gets the % sign, chosen by whether the language is tr;
        // the other is cleared with null.
        content.setTextViewText(R.id.tv_precent_unit_language_tr, isTr ? "%" : null);
        content.setTextViewText(R.id.tv_precent_unit_language_others, isTr ? null : "%");
        content.setTextColor(R.id.tv_precent_unit_language_tr, getResources().getColor(normal ? R.color.color_FF00C8C3 : R.color.color_FFFD5B5B));
        content.setTextColor(R.id.tv_precent_unit_language_others, getResources().getColor(normal ? R.color.color_FF00C8C3 : R.color.color_FFFD5B5B));
        lastCpuPercent = cpuPercent;

        // Element 0 feeds the download view and element 1 the upload view.
        String[] networkSpeedStr = NetworkSpeedMonitor.instance().getTotalNetworkSpeedString();
        content.setTextViewText(R.id.tv_toolbar_down_speed, networkSpeedStr[0]);
        content.setTextViewText(R.id.tv_toolbar_up_speed, networkSpeedStr[1]);

        // texts
        content.setTextViewText(R.id.tv_boost, ResourceUtils.getString(R.string.toolbar_boost));
        content.setTextViewText(R.id.tv_cpu, ResourceUtils.getString(R.string.toolbar_cpu));
        content.setTextViewText(R.id.tv_clean, ResourceUtils.getString(R.string.toolbar_clean));
        content.setTextViewText(R.id.tv_battery, ResourceUtils.getString(R.string.toolbar_battery));

        // Each tap area broadcasts its own action with its own request code, 1 to 6, so the six
        // PendingIntents stay separate; FLAG_UPDATE_CURRENT refreshes the extras of an existing
        // one.
        PendingIntent boostPendingIntent = PendingIntent.getBroadcast
                (this, 1, new Intent("com.obvivik.cleaner.security.applock.action.BOOST"), PendingIntent.FLAG_UPDATE_CURRENT);
        content.setOnClickPendingIntent(R.id.layout_boost, boostPendingIntent);

        Intent intentCpu = new Intent("com.obvivik.cleaner.security.applock.action.CPU");
        int temperature = BatteryUtils.getDeviceTemperature(this);
        // Because of FLAG_UPDATE_CURRENT, each rebuild replaces this extra with the current
        // reading, so a tap sends the temperature from the latest refresh.
        intentCpu.putExtra("org_temperature", temperature);
        PendingIntent cpuPendingIntent = PendingIntent.getBroadcast(this, 2, intentCpu, PendingIntent
                .FLAG_UPDATE_CURRENT);
        content.setOnClickPendingIntent(R.id.layout_cpu, cpuPendingIntent);

        PendingIntent cleanPendingIntent = PendingIntent.getBroadcast
                (this, 3, new Intent("com.obvivik.cleaner.security.applock.action.CLEAN"), PendingIntent.FLAG_UPDATE_CURRENT);
        content.setOnClickPendingIntent(R.id.layout_clean, cleanPendingIntent);

        PendingIntent securityPendingIntent = PendingIntent.getBroadcast(this, 4, new Intent(
                "com.obvivik.cleaner.security.applock.action.SECURITY_SCAN"), PendingIntent.FLAG_UPDATE_CURRENT);
        content.setOnClickPendingIntent(R.id.layout_security, securityPendingIntent);

        PendingIntent batteryPendingIntent = PendingIntent.getBroadcast
                (this, 5, new Intent("com.obvivik.cleaner.security.applock.action.BATTERY"), PendingIntent.FLAG_UPDATE_CURRENT);
        content.setOnClickPendingIntent(R.id.layout_battery, batteryPendingIntent);

        PendingIntent networkPendingIntent = PendingIntent.getBroadcast
                (this, 6, new Intent("com.obvivik.cleaner.security.applock.action.NETWORK"), PendingIntent
                        .FLAG_UPDATE_CURRENT);
        content.setOnClickPendingIntent(R.id.layout_network, networkPendingIntent);
        return content;
    }
}
