/*
 * Robolectric tests of ForegroundToolBarService's ongoing foreground notification: a RemoteViews
 * toolbar showing memory, battery, storage, CPU and network speed. The toolbar refreshes every 8 s
 * and is rebuilt when the screen comes on. Readings are faked through shadows (memory info,
 * StatFs, a sticky battery broadcast). startToolbar then creates the service, and apply inflates
 * the last foreground notification so icons can be compared by drawable resource id. A refresh is
 * detected by a new RemoteViews instance replacing the one captured before. setUp resets
 * preferences and ReceiverManager; tearDown turns the screen off and destroys any service still in
 * controller.
 */
package com.obvivik.cleaner.security.applock.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Environment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.obvivik.cleaner.security.applock.R;
import com.obvivik.cleaner.security.applock.StandInTestApp;
import com.obvivik.cleaner.security.applock.activity.BatterySaveActivity;
import com.obvivik.cleaner.security.applock.activity.BoostResultActivity;
import com.obvivik.cleaner.security.applock.activity.CoolerActivity;
import com.obvivik.cleaner.security.applock.activity.JunkCleanActivity;
import com.obvivik.cleaner.security.applock.activity.MainActivity;
import com.obvivik.cleaner.security.applock.activity.NetworkStatusActivity;
import com.obvivik.cleaner.security.applock.activity.SecurityScanActivity;
import com.obvivik.cleaner.security.applock.app.ApplicationEx;
import com.obvivik.cleaner.security.applock.broadcast.ScreenStateReceiver;
import com.obvivik.cleaner.security.applock.manager.BatteryMonitor;
import com.obvivik.cleaner.security.applock.manager.NetworkSpeedMonitor;
import com.obvivik.cleaner.security.applock.manager.PreferenceStore;
import com.obvivik.cleaner.security.applock.manager.ReceiverManager;
import com.obvivik.cleaner.security.applock.model.dao.SecurityProblemDao;
import com.obvivik.cleaner.security.applock.task.TaskScheduler;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ForegroundToolBarServiceTest {
    private ApplicationEx app;
    /**
     * Set by startToolbar. Null means there is nothing for tearDown to destroy;
     * destroyStopsTheRefresh clears it after destroying the service itself.
     */
    private ServiceController<ForegroundToolBarService> controller;

    @Before
    public void setUp() {
        app = ApplicationEx.getInstance();
        // The singleton may hold receivers registered on an earlier test's application.
        if (shadowOf(app).getRegisteredReceivers().stream()
                .noneMatch(w -> w.getBroadcastReceiver() instanceof ScreenStateReceiver)) {
            // getInstance() then builds a new manager against the current application. The screen
            // on and off broadcasts these tests send rely on a ScreenStateReceiver being
            // registered there.
            ReflectionHelpers.setStaticField(ReceiverManager.class, "instance", null);
            ReceiverManager.getInstance();
        }
        PreferenceStore.setKeepBoostPromotion(0);
        // The toolbar_*_action_time keys are written by toolbar clicks. Zeroing them keeps the ">
        // 0" checks in toolbarActionsOpenTheirScreens meaningful and stops one test's clicks from
        // carrying over to another.
        for (String key : new String[]{"last_boost_time", "last_junk_clean", "last_battery_save",
                "toolbar_boost_action_time", "toolbar_clean_action_time", "toolbar_battery_action_time"}) {
            PreferenceStore.setLong(key, 0L);
        }
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // Screen off stops the 8 s refresh; destroy takes the service off the bus.
            app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
            // Idling runs the screen-off receiver before destroy, so the refresh is stopped first.
            shadowOf(app.getMainLooper()).idle();
            controller.destroy();
        }
    }

    @Test
    public void toolbarShowsMemoryBatteryStorageCpuAndSpeed() throws Exception {
        // 80 % of memory used, storage 10 % used, battery at 20 %.
        setMemory(100, 20);
        setStorage(10);
        sendBattery(20);
        // BatteryMonitor takes up the sticky broadcast asynchronously, so the test waits for 20 %
        // before starting the toolbar.
        StandInTestApp.await("the battery level", 5000, () -> BatteryMonitor.availBatteryPercent() == 20);

        View bar = startToolbar();
        // 80 % memory used gives the red boost icon plus the warning badge. 20 % battery gives
        // red, and 10 % storage leaves the clean icon normal.
        assertEquals(R.drawable.ico_toolbar_boost_red, imageRes(bar, R.id.iv_toolbar_boost));
        assertEquals(R.drawable.ico_toolbar_warn, imageRes(bar, R.id.iv_toolbar_boost_warn));
        assertEquals(R.drawable.ico_toolbar_battery_red, imageRes(bar, R.id.iv_toolbar_battery));
        assertNotNull(((ImageView) bar.findViewById(R.id.iv_battery_progress)).getDrawable());
        assertEquals(R.drawable.ico_toolbar_clean_normal, imageRes(bar, R.id.iv_toolbar_clean));
        assertTrue(text(bar, R.id.tv_cpu_percent).matches("\\d+"));
        assertEquals("%", text(bar, R.id.tv_precent_unit_language_others));
        assertNotNull(((ImageView) bar.findViewById(R.id.iv_toolbar_cpu_circle)).getDrawable());
        // The speeds are compared with what NetworkSpeedMonitor reports now: index 0 is down,
        // index 1 is up.
        String[] speed = NetworkSpeedMonitor.instance().getTotalNetworkSpeedString();
        assertEquals(speed[0], text(bar, R.id.tv_toolbar_down_speed));
        assertEquals(speed[1], text(bar, R.id.tv_toolbar_up_speed));

        // Memory drops to 30 % and storage fills to 90 %: after screen off and on the bar shows
        // the storage warning instead.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        setMemory(100, 70);
        setStorage(90);
        // A refresh builds a new RemoteViews, so an identity change (!=) against this captured one
        // signals that the toolbar was rebuilt.
        RemoteViews before = foreground().contentView;
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        StandInTestApp.await("the refreshed toolbar", 5000, () -> foreground().contentView != before);
        bar = apply(foreground());
        // Memory at 30 % turns the boost icon normal. Battery is still 20 %, so it stays red, and
        // 90 % storage makes the clean icon red with a warning.
        assertEquals(R.drawable.ico_toolbar_boost_normal, imageRes(bar, R.id.iv_toolbar_boost));
        assertEquals(R.drawable.ico_toolbar_battery_red, imageRes(bar, R.id.iv_toolbar_battery));
        assertEquals(R.drawable.ico_toolbar_clean_red, imageRes(bar, R.id.iv_toolbar_clean));
        assertEquals(R.drawable.ico_toolbar_warn, imageRes(bar, R.id.iv_toolbar_clean_warn));
    }

    @Test
    public void toolbarKeepsRefreshingAcrossBatteryLevelChanges() throws Exception {
        sendBattery(37);
        StandInTestApp.await("the battery level", 5000, () -> BatteryMonitor.availBatteryPercent() == 37);
        View bar = startToolbar();
        assertEquals(R.drawable.ico_toolbar_battery_normal, imageRes(bar, R.id.iv_toolbar_battery));

        // Each new level is posted by the 8 s refresh: red below 30 %, normal again above it.
        bar = refreshedAtBatteryLevel(18);
        assertEquals(R.drawable.ico_toolbar_battery_red, imageRes(bar, R.id.iv_toolbar_battery));
        bar = refreshedAtBatteryLevel(52);
        assertEquals(R.drawable.ico_toolbar_battery_normal, imageRes(bar, R.id.iv_toolbar_battery));
    }

    @Test
    public void toolbarActionsOpenTheirScreens() throws Exception {
        // The stored security problems are read once before the toolbar starts.
        SecurityProblemDao.getUnHandleProblem();
        View bar = startToolbar();

        // send() fires the notification's own PendingIntent. assertOpened then idles and takes the
        // activity that was started.
        foreground().contentIntent.send();
        assertOpened(MainActivity.class);
        // The views come from RemoteViews.apply, so performClick sends the pending intents the
        // service set on each layout.
        bar.findViewById(R.id.layout_boost).performClick();
        assertOpened(BoostResultActivity.class);
        // Boost, clean and battery record their click time. These keys were zeroed in setUp, so ">
        // 0" shows the click wrote them.
        assertTrue(PreferenceStore.getLong("toolbar_boost_action_time", 0) > 0);
        bar.findViewById(R.id.layout_cpu).performClick();
        assertOpened(CoolerActivity.class);
        bar.findViewById(R.id.layout_clean).performClick();
        assertOpened(JunkCleanActivity.class);
        assertTrue(PreferenceStore.getLong("toolbar_clean_action_time", 0) > 0);
        bar.findViewById(R.id.layout_security).performClick();
        assertOpened(SecurityScanActivity.class);
        bar.findViewById(R.id.layout_battery).performClick();
        assertOpened(BatterySaveActivity.class);
        assertTrue(PreferenceStore.getLong("toolbar_battery_action_time", 0) > 0);
        bar.findViewById(R.id.layout_network).performClick();
        assertOpened(NetworkStatusActivity.class);
    }

    @Test
    public void destroyStopsTheRefresh() throws Exception {
        startToolbar();
        ForegroundToolBarService service = controller.get();
        controller.destroy();
        // Clearing controller stops tearDown from destroying the service a second time.
        controller = null;
        // The destroyed instance's 8 s refresh is no longer scheduled.
        Runnable refresh = ReflectionHelpers.getField(service, "refreshTask");
        // False from removeScheduledTask means the destroyed instance's refreshTask was no longer
        // queued.
        assertFalse(TaskScheduler.removeScheduledTask(refresh));
    }

    /**
     * Waits for both a foreground notification and the service's EventBus registration, so events
     * posted afterwards reach the service.
     */
    private View startToolbar() throws Exception {
        controller = Robolectric.buildService(ForegroundToolBarService.class).create();
        StandInTestApp.await("the toolbar notification", 5000,
                () -> foreground() != null && EventBus.getDefault().isRegistered(controller.get()));
        return apply(foreground());
    }

    private View refreshedAtBatteryLevel(int level) throws Exception {
        sendBattery(level);
        // The battery level must be taken up first. Otherwise the captured RemoteViews could
        // already be replaced by a refresh that still shows the old level.
        StandInTestApp.await("the battery level", 5000, () -> BatteryMonitor.availBatteryPercent() == level);
        RemoteViews before = foreground().contentView;
        // The 10 s wait exceeds one 8 s refresh period.
        StandInTestApp.await("the toolbar at " + level + " %", 10000, () -> foreground().contentView != before);
        return apply(foreground());
    }

    private Notification foreground() {
        // Null until the service has called startForeground.
        return shadowOf(controller.get()).getLastForegroundNotification();
    }

    private View apply(Notification notification) {
        // A toolbar must be an ongoing notification. Its views are inflated into a throwaway
        // FrameLayout parent.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        return notification.contentView.apply(app, new FrameLayout(app));
    }

    private void assertOpened(Class<?> screen) {
        shadowOf(app.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull("nothing opened for " + screen.getSimpleName(), started);
        assertEquals(screen.getName(), started.getComponent().getClassName());
    }

    private static int imageRes(View root, int id) {
        ImageView view = root.findViewById(id);
        // Returns 0 when there is no drawable. Otherwise it returns the resource id the drawable
        // was created from, which the shadow records.
        return view.getDrawable() == null ? 0 : shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static String text(View root, int id) {
        return String.valueOf(((TextView) root.findViewById(id)).getText());
    }

    /**
     * Only the ratio matters: setMemory(100, 20) means 80 % used.
     */
    private void setMemory(long total, long available) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.totalMem = total;
        info.availMem = available;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
    }

    private static void setStorage(int usedPercent) {
        // Registers 100 blocks for the data directory, with free and available both set to 100 -
        // usedPercent. For example, 90 gives 10 free blocks.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 100 - usedPercent, 100 - usedPercent);
    }

    private void sendBattery(int level) {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, level);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
        battery.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING);
        // Sent as sticky so a monitor registering later still receives it. With a scale of 100,
        // the percentage equals level; the status is discharging.
        app.sendStickyBroadcast(battery);
    }
}
