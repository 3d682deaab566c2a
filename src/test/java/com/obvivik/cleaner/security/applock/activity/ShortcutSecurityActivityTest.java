/*
 * Launches ShortcutSecurityActivity with the same ACTION_MAIN intent the home-screen shortcut
 * carries, and checks that its quick scan ends on the safe-result layout when this app is the only
 * one installed.
 */
package com.obvivik.cleaner.security.applock.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.view.View;

import com.obvivik.cleaner.security.applock.R;
import com.obvivik.cleaner.security.applock.app.ApplicationEx;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ShortcutSecurityActivityTest {

    /** Only this app is installed, and the quick scan leaves it out: no app icon to cycle through. */
    @Test
    public void quickScanShortcutWithNoOtherAppInstalledEndsSafe() throws Exception {
        // the home-screen shortcut's intent (ShortcutUtils.createShortcut)
        Intent shortcut = new Intent(Intent.ACTION_MAIN)
                .setComponent(new ComponentName(ApplicationEx.getInstance(), ShortcutSecurityActivity.class));

        ShortcutSecurityActivity scan = Robolectric.buildActivity(ShortcutSecurityActivity.class, shortcut).setup().get();
        View safe = scan.findViewById(R.id.layout_result_safe);
        // Polls up to 400 times. Each pass advances the main looper's clock by 250 ms, so up to
        // 100 s of simulated time in all, and sleeps 10 ms of real time so work off the main
        // thread can post its result. The loop stops as soon as the safe layout is visible.
        for (int i = 0; i < 400 && safe.getVisibility() != View.VISIBLE; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(10);
        }
        assertEquals(View.VISIBLE, safe.getVisibility());
    }
}
