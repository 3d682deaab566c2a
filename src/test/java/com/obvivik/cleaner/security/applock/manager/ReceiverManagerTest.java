/*
 * Checks that battery-changed broadcasts, handled by the receiver ReceiverManager registers, drive
 * the low-battery reminder. A level at half the scale posts nothing, while 30 % posts notification
 * 128, whose content intent opens BatterySaveActivity. The reminder's last-shown and last-save
 * times are reset to 0 first.
 */
package com.obvivik.cleaner.security.applock.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;

import com.obvivik.cleaner.security.applock.StandInTestApp;
import com.obvivik.cleaner.security.applock.activity.BatterySaveActivity;
import com.obvivik.cleaner.security.applock.app.ApplicationEx;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ReceiverManagerTest {

    private static final int LOW_BATTERY_ID = 128;

    @Test
    public void batteryAtThirtyPercentOfItsScaleDrivesTheLowBatteryReminder() throws Exception {
        // The singleton may hold a receiver registered on an earlier test's application.
        ReflectionHelpers.setStaticField(ReceiverManager.class, "instance", null);
        // Rebuilding the singleton registers its receiver on this test's application.
        // ReminderScheduler is created as well before any battery intent is sent.
        ReceiverManager.getInstance();
        ReminderScheduler.getInstance();
        PreferenceStore.setLong("notification_time_low_power", 0L);
        PreferenceStore.setLong("last_battery_save", 0L);
        NotificationHelper helper = NotificationHelper.getInstance();
        // Cancels any low-battery notification left from earlier, so the absence check below means
        // something.
        helper.notificationManager.cancel(LOW_BATTERY_ID);

        // Level 25 of scale 50 is 50 %: no reminder.
        sendBattery(25);
        StandInTestApp.await("the battery level", 5000, () -> BatteryMonitor.availBatteryPercent() == 50);
        // Once the level has been read, a short pause gives a notification, if one were posted,
        // time to appear before its absence is checked.
        Thread.sleep(300);
        assertNull(shadowOf(helper.notificationManager).getNotification(LOW_BATTERY_ID));

        // Level 15 of scale 50 is 30 %: the reminder opens the battery saver.
        sendBattery(15);
        StandInTestApp.await("the low-battery notification", 5000,
                () -> shadowOf(helper.notificationManager).getNotification(LOW_BATTERY_ID) != null);
        // Reads the intent saved in the notification's PendingIntent through its shadow.
        Intent opens = shadowOf(shadowOf(helper.notificationManager).getNotification(LOW_BATTERY_ID).contentIntent).getSavedIntent();
        assertEquals(BatterySaveActivity.class.getName(), opens.getComponent().getClassName());
    }

    /**
     * Sends a sticky, discharging battery intent at the given level out of a scale of 50. For
     * example, level 15 gives 15 * 100 / 50 = 30 %.
     */
    private static void sendBattery(int level) {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, level);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 50);
        battery.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING);
        ApplicationEx.getInstance().sendStickyBroadcast(battery);
    }
}
