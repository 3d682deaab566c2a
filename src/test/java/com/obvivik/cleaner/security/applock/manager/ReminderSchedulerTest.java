/*
 * Exercises the reminder notifications posted by ReminderScheduler and the helpers around it,
 * checking that each auto-cancels, has a custom content view and opens the expected activity.
 * Screen-on is sent through the application to trigger a junk pre-scan reminder with the badge
 * dot, and to schedule three daily alarms whose broadcasts post reminders. Package install,
 * battery drain, bandwidth use and low battery each post their own reminder. setUp pins the time
 * zone to mid-afternoon, rebuilds singletons bound to an earlier test's application, and waits for
 * the start-up tasks to end.
 */
package com.obvivik.cleaner.security.applock.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;

import com.battery.core.PowerSaveManager;
import com.battery.core.BatteryUsageListener;
import com.battery.model.DrainFastInfo;
import com.garbage.api.JunkScanManager;
import com.obvivik.cleaner.security.applock.StandInTestApp;
import com.obvivik.cleaner.security.applock.activity.BatteryInstantActivity;
import com.obvivik.cleaner.security.applock.activity.BatterySaveActivity;
import com.obvivik.cleaner.security.applock.activity.BoostResultActivity;
import com.obvivik.cleaner.security.applock.activity.JunkCleanActivity;
import com.obvivik.cleaner.security.applock.activity.MainActivity;
import com.obvivik.cleaner.security.applock.activity.NetworkStatusActivity;
import com.obvivik.cleaner.security.applock.activity.SecurityScanActivity;
import com.obvivik.cleaner.security.applock.app.ApplicationEx;
import com.obvivik.cleaner.security.applock.broadcast.ScreenStateReceiver;
import com.obvivik.cleaner.security.applock.model.event.ItemCopy;
import com.obvivik.cleaner.security.applock.model.pojo.TimedEntry;
import com.obvivik.cleaner.security.applock.task.TaskScheduler;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Delayed;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import thirdparty.badge.HotDotReporter;

/** Screen on talks to the config and report server: the app starts with the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInTestApp.class)
public class ReminderSchedulerTest {
    /**
     * Package installed into the shadow package manager and reported as the new, draining and
     * bandwidth-heavy app.
     */
    private static final String HOG = "com.example.hog";

    private ApplicationEx app;
    private NotificationManager notifications;
    private TimeZone savedZone;

    @Before
    public void setUp() throws Exception {
        app = ApplicationEx.getInstance();
        savedZone = TimeZone.getDefault();
        // A zone where it is now 15:xx: the badge dot shows 13:00-22:00, the day's alarms are
        // set before 21:00.
        int offset = Math.floorMod(15 - Instant.now().atZone(ZoneOffset.UTC).getHour() + 12, 24) - 12;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
        // The singletons may hold receivers and a notification manager of an earlier test's app.
        if (shadowOf(app).getRegisteredReceivers().stream()
                .noneMatch(w -> w.getBroadcastReceiver() instanceof ScreenStateReceiver)) {
            ReflectionHelpers.setStaticField(ReceiverManager.class, "instance", null);
            ReceiverManager.getInstance();
        }
        // An earlier test's application ended with onTerminate, which took the scheduler off the bus.
        if (!EventBus.getDefault().isRegistered(ReminderScheduler.getInstance())) {
            ReflectionHelpers.setStaticField(ReminderScheduler.class, "instance", null);
            ReminderScheduler.getInstance();
        }
        notifications = NotificationHelper.getInstance().notificationManager;
        notifications.cancelAll();
        settle();
        MainActivity.isForeground = false;
        JunkCleanActivity.isActive = false;
    }

    @After
    public void tearDown() {
        // The default time zone is JVM-wide, so it is restored to keep it from carrying into later
        // tests.
        TimeZone.setDefault(savedZone);
    }

    @Test
    public void screenOnPreScansJunkIntoAReminderAndShowsTheBadgeDot() throws Exception {
        for (String key : new String[]{"last_junk_clean", "last_half_junk_clean", "last_pre_scan_junk_notify_time",
                "last_show_hot_dot_time"}) {
            PreferenceStore.setLong(key, 0L);
        }
        // Cached junk results are cleared so the pre-scan has to find the file written below.
        JunkScanManager.getInstance(app).clearJunkCacheInfo();
        JunkPreScanManager.getInstance().setPreScanDataSize(0);
        // A 20,000-byte apk under Download gives the pre-scan at least that much junk, as checked
        // after the reminder appears.
        File apk = new File(Environment.getExternalStorageDirectory(), "Download/old.apk");
        apk.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(new byte[20_000]);
        }

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertOpens(await(8192), JunkCleanActivity.class);
        assertTrue(JunkPreScanManager.getInstance().getLastPreScanJunkSize() >= 20_000);
        // No junk clean today: the badge points at the junk page.
        StandInTestApp.await("the badge", 5000, () -> badgeCount() == 1);
        assertEquals(0, HotDotManager.getHotDotFeaturePageInfo());
    }

    @Test
    public void screenOnSetsTheDailyAlarmsAndTheirBroadcastsPostReminders() throws Exception {
        PreferenceStore.setLong("passive_base_time", 0L);
        PreferenceStore.setLong("last_battery_save", 0L);
        PreferenceStore.setLong("last_cpu_much_usage_time", 0L);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        StandInTestApp.await("three alarms", 5000, () -> alarms.getScheduledAlarms().size() == 3);
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        // Read after screen-on, which is expected to have replaced the 0 stored above with the
        // base the alarms count from.
        long base = PreferenceStore.getLong("passive_base_time", 0);
        for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
            int type = shadowOf(alarm.operation).getSavedIntent().getIntExtra("alarm_type", 0);
            // Whole hours after the base, by integer division. For example, 7,200,000 ms gives 2,
            // which must belong to alarm_type 32. Type 16 must give 1, and any other type 4.
            long hours = (alarm.triggerAtTime - base) / 3_600_000L;
            assertEquals("alarm " + type, type == 16 ? 1 : type == 32 ? 2 : 4, hours);
            // Firing delivers each alarm's saved broadcast, which is expected to post the
            // reminders awaited below.
            alarms.fireAlarm(alarm);
        }
        assertOpens(await(16), BoostResultActivity.class);
        assertOpens(await(32), BatterySaveActivity.class);
    }

    @Test
    public void newAppDrainFastAppNetworkHogAndLowBatteryPostRemindersThatOpenTheirScreens() throws Exception {
        PackageInfo hog = new PackageInfo();
        hog.packageName = HOG;
        hog.applicationInfo = new android.content.pm.ApplicationInfo();
        hog.applicationInfo.packageName = HOG;
        hog.applicationInfo.name = "Hog";
        hog.applicationInfo.nonLocalizedLabel = "Hog";
        shadowOf(app.getPackageManager()).installPackage(hog);
        PreferenceStore.setInt("notification_battery_drain_count", 0);
        PreferenceStore.setInt("notification_network_high_count", 0);

        // The system reports the install.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + HOG)));
        Notification newApp = await(2048);
        assertOpens(newApp, SecurityScanActivity.class);
        assertEquals(16, shadowOf(newApp.contentIntent).getSavedIntent().getIntExtra("scan_type", 0));
        assertEquals(HOG, shadowOf(newApp.contentIntent).getSavedIntent().getStringExtra("package_name"));

        // The battery stats report the app draining fast to the listener the real-time stats set.
        Object screen = new Object();
        BatteryInstantManager.getInstance().startRealTimeStats(screen);
        // The listener is read from PowerSaveManager's private field while the stats run, then
        // called directly after they stop.
        BatteryUsageListener drain = ReflectionHelpers.getField(PowerSaveManager.getInstance(app), "usageListener");
        BatteryInstantManager.getInstance().stopRealTimeStats(screen);
        drain.onBatteryDrainFast(new DrainFastInfo(HOG));
        assertOpens(await(512), BatteryInstantActivity.class);

        // The speed monitor reports the app using much bandwidth.
        EventBus.getDefault().post(new ItemCopy(new TimedEntry(HOG, 900_000L, 10_000L)));
        assertOpens(await(1024), NetworkStatusActivity.class);

        // ReceiverManagerTest drives the low-battery reminder from the battery broadcast.
        NotificationHelper.getInstance().sendBatteryLowPowerNotification();
        assertOpens(await(128), BatterySaveActivity.class);
    }

    /**
     * Polls for up to 8 s until a notification with this id is posted, then returns it.
     */
    private Notification await(int id) throws InterruptedException {
        StandInTestApp.await("notification " + id, 8000, () -> shadowOf(notifications).getNotification(id) != null);
        return shadowOf(notifications).getNotification(id);
    }

    private static void assertOpens(Notification notification, Class<?> screen) {
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertNotNull(notification.contentView);
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertTrue(shadowOf(notification.contentIntent).isActivity());
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    private int badgeCount() {
        // Reads the badge count from HotDotReporter's own shared preferences; 0 when nothing is
        // stored.
        return app.getSharedPreferences(HotDotReporter.PREFS_NAME, Context.MODE_PRIVATE).getInt(HotDotReporter.KEY_COUNT, 0);
    }

    /**
     * The app's start-up tasks (a junk pre-scan among them) run on the task pool: let them end
     * before the test sets the day's reminder preferences.
     */
    private static void settle() throws InterruptedException {
        // Reaches the pool inside TaskScheduler's static executor by reflection, and the
        // pre-scan's scanning flag the same way.
        ScheduledThreadPoolExecutor pool = ReflectionHelpers.getField(
                ReflectionHelpers.getStaticField(TaskScheduler.class, "executor"), "scheduledExecutor");
        AtomicBoolean scanning = ReflectionHelpers.getField(JunkPreScanManager.getInstance(), "scanning");
        // The app counts as settled when no task is running, no pre-scan is in progress and every
        // queued task is delayed into the future. Periodic tasks waiting for their next run
        // therefore don't hold the wait up.
        StandInTestApp.await("the start-up tasks", 10000, () -> pool.getActiveCount() == 0 && !scanning.get()
                && pool.getQueue().stream().allMatch(r -> ((Delayed) r).getDelay(TimeUnit.MILLISECONDS) > 0));
    }
}
