/*
 * Checks the one-tap boost shortcut with DeviceProcesses installed as a shadow for the process
 * list. ShortcutActivity is started from the shortcut's intent, and the case waits until
 * last_boost_time is set and two apps are recorded as closed. The closed list must hold exactly
 * the two planted third-party apps in the order of the ps rows, leaving out init, the app itself
 * and the ps row. Three more seconds of looper time must then leave the screen finishing.
 */
package com.obvivik.cleaner.security.applock.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.obvivik.cleaner.security.applock.DeviceProcesses;
import com.obvivik.cleaner.security.applock.app.ApplicationEx;
import com.obvivik.cleaner.security.applock.manager.PreferenceStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Arrays;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceProcesses.class)
public class ShortcutActivityTest {

    @After
    public void clearBoost() throws Exception {
        DeviceProcesses.clear();
        PreferenceStore.setLong("last_boost_time", 0L);
    }

    @Test
    public void oneTapBoostShortcutClosesRunningAppsAndCloses() throws Exception {
        clearBoost();
        ApplicationEx app = ApplicationEx.getInstance();
        // Two running apps, the app itself and the row of the "ps" command.
        DeviceProcesses.plant("ps",
                "root      1     0     8904   788   SyS_epoll_ 0000000000 S /init",
                "u0_a57    4321  300   1234567 56789 SyS_epoll_ 0000000000 S com.example.maps",
                "u0_a88    5102  300   1234567 56789 SyS_epoll_ 0000000000 S com.example.game",
                "u0_a12    3001  300   1234567 56789 SyS_epoll_ 0000000000 S " + app.getPackageName(),
                "u0_a12    6120  3001  9056    1616  0          0000000000 R ps");
        // Gives both running apps a package entry that holds only a name.
        for (String pkg : new String[]{"com.example.maps", "com.example.game"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        // The intent of the home-screen shortcut (ShortcutUtils.createShortcut).
        Intent intent = new Intent(Intent.ACTION_MAIN)
                .setComponent(new ComponentName(app.getPackageName(), ShortcutActivity.class.getName()));

        ShortcutActivity screen = Robolectric.buildActivity(ShortcutActivity.class, intent).setup().get();
        // Waits up to 10 s of real time, stepping the looper 100 ms at a time with a 20 ms sleep
        // so other threads can progress. The loop stops early once the boost time is set and two
        // apps are closed.
        long end = System.currentTimeMillis() + 10_000;
        while ((PreferenceStore.getLong("last_boost_time", 0L) == 0 || DeviceProcesses.closed.size() < 2)
                && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }

        assertTrue(PreferenceStore.getLong("last_boost_time", 0L) > 0);
        assertEquals(Arrays.asList("com.example.maps", "com.example.game"), DeviceProcesses.closed);
        // Three more seconds of looper time run any delayed steps posted after the boost, which
        // the finishing check depends on.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(screen.isFinishing());
    }
}
