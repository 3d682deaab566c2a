package com.obvivik.cleaner.security.applock.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.widget.TextView;

import com.obvivik.cleaner.security.applock.R;
import com.obvivik.cleaner.security.applock.app.ApplicationEx;
import com.obvivik.cleaner.security.applock.manager.PreferenceStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShortcutActivityTest {

    @After
    public void clearBoost() {
        PreferenceStore.setLong("last_boost_time", 0L);
    }

    @Test
    public void oneTapBoostShortcutBoostsShowsResultAndCloses() throws Exception {
        clearBoost();
        ApplicationEx app = ApplicationEx.getInstance();
        // The intent of the home-screen shortcut (ShortcutUtils.createShortcut).
        Intent intent = new Intent(Intent.ACTION_MAIN)
                .setComponent(new ComponentName(app.getPackageName(), ShortcutActivity.class.getName()));

        ShortcutActivity screen = Robolectric.buildActivity(ShortcutActivity.class, intent).setup().get();
        long end = System.currentTimeMillis() + 10_000;
        while (PreferenceStore.getLong("last_boost_time", 0L) == 0 && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }

        assertTrue(PreferenceStore.getLong("last_boost_time", 0L) > 0);
        // The device's ps lists no cleanable app here, so the result is the best-performance text.
        assertEquals(app.getString(R.string.best_performance),
                ((TextView) screen.findViewById(R.id.tvAppOptimization)).getText().toString());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(screen.isFinishing());
    }
}
