/*
 * Drives ChargingMonitor and the singletons around it with system broadcasts for power, battery,
 * screen-off and call state, and checks when QuickChargingActivity is started. The singletons'
 * static instance fields are reset by reflection and rebuilt, so their receivers register on the
 * current test's application. With quick_charging_enable on and the screen off, plugging in must
 * open the charging screen with the level and time to full. With the preference off, or during a
 * call, nothing may open.
 */
package com.obvivik.cleaner.security.applock.manager;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.widget.TextView;

import com.obvivik.cleaner.security.applock.R;
import com.obvivik.cleaner.security.applock.StandInTestApp;
import com.obvivik.cleaner.security.applock.activity.QuickChargingActivity;
import com.obvivik.cleaner.security.applock.app.ApplicationEx;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ChargingMonitorTest {

    /** What the system sends when the charger is plugged in (status 2) or pulled (status 3). */
    private static void power(boolean connected) {
        Context app = ApplicationEx.getInstance();
        // Each call sends the power broadcast together with a sticky battery-changed intent whose
        // extras agree with it, so code reading either one sees the same plug state.
        app.sendBroadcast(new Intent(connected ? Intent.ACTION_POWER_CONNECTED : Intent.ACTION_POWER_DISCONNECTED));
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, connected ? BatteryManager.BATTERY_STATUS_CHARGING
                        : BatteryManager.BATTERY_STATUS_NOT_CHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, connected ? BatteryManager.BATTERY_PLUGGED_AC : 0)
                .putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // Idles the main looper so the receivers have handled both intents before the caller
        // checks what was started.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void powerOnTheLockScreenOpensQuickChargingWithLevelAndTimeToFull() throws Exception {
        Context app = ApplicationEx.getInstance();
        BatteryManager battery = (BatteryManager) app.getSystemService(Context.BATTERY_SERVICE);
        // The shadow BatteryManager supplies the capacity and charge time the charging screen is
        // expected to show.
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 50);
        shadowOf(battery).setChargeTimeRemaining(9000000L); // 2 h 30 min
        // the singletons that register on the application (statics outlive an earlier test's
        // application), made again for this one; LionWorkService creates the last two
        ReflectionHelpers.setStaticField(ReceiverManager.class, "instance", null);
        ReflectionHelpers.setStaticField(ChargingMonitor.class, "instance", null);
        ReflectionHelpers.setStaticField(BatteryChangeManager.class, "instance", null);
        // Clears any lastChargeStatus left by an earlier test before the first plug-in.
        PreferenceStore.setInt("lastChargeStatus", 0);
        ReceiverManager.getInstance();
        ChargingMonitor.getInstance();
        BatteryChangeManager.getInstance();
        // The screen goes off before any plug-in, matching the lock-screen case the test name
        // describes.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(getMainLooper()).idle();

        // switch off: nothing opens
        PreferenceStore.setBoolean("quick_charging_enable", false);
        power(true);
        assertNull(shadowOf(ApplicationEx.getInstance()).getNextStartedActivity());
        // Unplugs before the next plug-in, so that plug-in arrives as a new connection.
        power(false);

        PreferenceStore.setBoolean("quick_charging_enable", true);
        power(true);
        Intent started = shadowOf(ApplicationEx.getInstance()).getNextStartedActivity();
        assertEquals(QuickChargingActivity.class.getName(), started.getComponent().getClassName());

        QuickChargingActivity activity = Robolectric.buildActivity(QuickChargingActivity.class, started).setup().get();
        TextView level = activity.findViewById(R.id.tv_battery_percent);
        // Polled for up to 5 s instead of read once, as the level text may be filled in after
        // setup returns.
        StandInTestApp.await("the level shown", 5000, () -> "50".equals(level.getText().toString()));
        // The 9,000,000 ms set above splits into 2 full hours (7,200,000 ms) and 1,800,000 ms,
        // that is 30 min, shown zero-padded as 02h 30m.
        assertEquals("02h 30m", ((TextView) activity.findViewById(R.id.tv_charging_time_left)).getText().toString());

        PreferenceStore.setBoolean("quick_charging_enable", false);
        power(false);
    }

    @Test
    public void chargingIntentWithoutScaleTakesTheLevelAsPercent() {
        ReflectionHelpers.setStaticField(ChargingMonitor.class, "instance", null);
        ChargingMonitor monitor = ChargingMonitor.getInstance();
        // No EXTRA_SCALE is sent, so the monitor must take level 40 as 40 %, which its
        // acStartLevel field shows.
        ApplicationEx.getInstance().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC)
                .putExtra(BatteryManager.EXTRA_LEVEL, 40));
        shadowOf(getMainLooper()).idle();
        assertEquals(40, monitor.acStartLevel);
    }

    @Test
    public void screenOffWhileChargingDuringACallOpensNoChargingScreen() {
        Context app = ApplicationEx.getInstance();
        ReflectionHelpers.setStaticField(ChargingMonitor.class, "instance", null);
        ReflectionHelpers.setStaticField(BatteryChangeManager.class, "instance", null);
        ChargingMonitor.getInstance();
        BatteryChangeManager.getInstance();
        PreferenceStore.setBoolean("quick_charging_enable", true);
        power(true);
        // Drops whatever the plug-in started, so the check below sees only what screen-off starts.
        shadowOf(ApplicationEx.getInstance()).clearNextStartedActivities();

        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_IN_CALL);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(getMainLooper()).idle();
        assertNull(shadowOf(ApplicationEx.getInstance()).getNextStartedActivity());

        PreferenceStore.setBoolean("quick_charging_enable", false);
        power(false);
    }
}
