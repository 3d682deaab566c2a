/*
 * Drives a cooling run end to end: it plants a `ps` listing, installs two outside packages and
 * starts `CoolerActivity` with a starting temperature of 45. It then pumps the main looper until
 * the screen launches `CoolerResultActivity`. It checks which processes were closed, the drop
 * carried in the result intent, the stored time and temperature, and what the result screen shows.
 * The after-hook wipes the planted processes and the stored values, so each run starts from the
 * same state.
 */
package com.obvivik.cleaner.security.applock.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import com.obvivik.cleaner.security.applock.DeviceProcesses;
import com.obvivik.cleaner.security.applock.R;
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
import java.util.concurrent.atomic.AtomicInteger;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceProcesses.class)
public class CoolerActivityTest {

    /**
     * Resets the shadowed process table, the last-cooling time and the kept temperature so a later
     * test doesn't start from this run's values.
     */
    @After
    public void clearCooler() throws Exception {
        DeviceProcesses.clear();
        PreferenceStore.setLong("last_cooler_time", 0L);
        PreferenceStore.setKeepTemperature(0);
    }

    @Test
    public void coolerFromHomeCardClosesRunningAppsAndOpensResultWithDegreesDropped() throws Exception {
        ApplicationEx app = ApplicationEx.getInstance();
        // Three running apps; the app itself is on its own skip list.
        DeviceProcesses.plant("ps",
                "u0_a57    4321  300   1234567 56789 SyS_epoll_ 0000000000 S com.example.maps",
                "u0_a88    5102  300   1234567 56789 SyS_epoll_ 0000000000 S com.example.game",
                "u0_a12    3001  300   1234567 56789 SyS_epoll_ 0000000000 S " + app.getPackageName());
        // The two outside apps are registered with the shadow package manager so each has a
        // PackageInfo; the app's own package is planted in `ps` but not installed here.
        for (String pkg : new String[]{"com.example.maps", "com.example.game"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        // As BoostCardPage starts it: the temperature as an AtomicInteger.
        Intent intent = new Intent(app, CoolerActivity.class);
        intent.putExtra("parent_type", "降温页面-主页");
        intent.putExtra("org_temperature", new AtomicInteger(45));
        // Taken before the activity starts, so the stored last-cooling time can be shown to have
        // been written during this run.
        long before = System.currentTimeMillis();

        CoolerActivity screen = Robolectric.buildActivity(CoolerActivity.class, intent).setup().get();
        Intent result = null;
        // Polls for up to 10 s of real time: `idleFor` moves the fake clock 100 ms so delayed
        // main-thread posts run, and the short sleep gives background work real time to finish.
        long end = System.currentTimeMillis() + 10_000;
        while (result == null && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            result = shadowOf(screen).getNextStartedActivity();
            Thread.sleep(20);
        }

        assertNotNull(result);
        assertEquals(CoolerResultActivity.class.getName(), result.getComponent().getClassName());
        // One degree for each of the two apps closed.
        assertEquals(Arrays.asList("com.example.maps", "com.example.game"), DeviceProcesses.closed);
        // Two apps closed gives a drop of 2, so the kept temperature is 45 - 2 = 43.
        assertEquals(2, result.getLongExtra("intent_data", -1));
        assertTrue(PreferenceStore.getLong("last_cooler_time", 0L) >= before);
        assertEquals(43, PreferenceStore.getKeepTemperature());
        assertTrue(screen.isFinishing());
        // The result screen is built from the very intent the cooler started, so its title and
        // description reflect the extras set above.
        CoolerResultActivity resultScreen = Robolectric.buildActivity(CoolerResultActivity.class, result).setup().get();
        assertEquals("2℃", ((TextView) resultScreen.findViewById(R.id.tv_result_title)).getText().toString());
        assertEquals(app.getString(R.string.cooler_result_reduce),
                ((TextView) resultScreen.findViewById(R.id.tv_result_des)).getText().toString());
    }
}
