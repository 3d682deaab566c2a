/*
 * Tests the boost result screen when the home card hands it a clean list holding one installed
 * app. The screen closes that app's background processes, stores a boost time, and shows the size
 * held in the item's lastTime as the memory freed. The test polls the stored time as its signal
 * that the boost has ended, then checks the closed package, the description, the title and, after
 * the result animations, a percentage. The shared state, the boost time and PreferenceStore's
 * pending items, is reset before and after the test.
 */
package com.obvivik.cleaner.security.applock.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import com.obvivik.cleaner.security.applock.R;
import com.obvivik.cleaner.security.applock.app.ApplicationEx;
import com.obvivik.cleaner.security.applock.manager.PreferenceStore;
import com.obvivik.cleaner.security.applock.model.pojo.AppLockItem;
import com.obvivik.cleaner.security.applock.util.FormatUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BoostResultActivityTest {

    /**
     * Runs after each test, and the test also calls it first, so a value left by an earlier run
     * cannot end the wait at once.
     */
    @After
    public void clearBoost() {
        // Zero means no boost recorded, which is what the test waits to see change.
        PreferenceStore.setLong("last_boost_time", 0L);
        PreferenceStore.pendingItems.clear();
    }

    @Test
    public void boostFromHomeCardClosesTheListedAppAndShowsWhatWasFreed() throws Exception {
        clearBoost();
        ApplicationEx app = ApplicationEx.getInstance();
        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.game";
        shadowOf(app.getPackageManager()).installPackage(game);
        AppLockItem running = new AppLockItem();
        running.packageName = "com.example.game";
        running.count = 4242;
        // 50L << 20 is 52,428,800 bytes, 50 MiB; the description asserted below must be this same
        // number formatted, while count is not checked.
        running.lastTime = 50L << 20;
        ArrayList<AppLockItem> cleanList = new ArrayList<>();
        cleanList.add(running);
        // As BoostCardPage starts it.
        Intent intent = new Intent(app, BoostResultActivity.class);
        // The source tag that the home card passes.
        intent.putExtra("parent_type", "加速页面-主页");
        intent.putExtra("intent_data", cleanList);

        BoostResultActivity screen = Robolectric.buildActivity(BoostResultActivity.class, intent).setup().get();
        // The loop advances the main looper 100 ms at a time and sleeps 20 real milliseconds for
        // background work, and it simply stops at the 10 s deadline, leaving the assert below to
        // fail.
        long end = System.currentTimeMillis() + 10_000;
        while (PreferenceStore.getLong("last_boost_time", 0L) == 0 && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }

        assertTrue(PreferenceStore.getLong("last_boost_time", 0L) > 0);
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // The shadow records the package last passed to killBackgroundProcesses.
        assertEquals("com.example.game", shadowOf(am).getBackgroundPackage());
        assertEquals(FormatUtils.formatFileSize(app, 50L << 20, true, "0B"),
                ((TextView) screen.findViewById(R.id.tv_result_des)).getText().toString());
        assertEquals(app.getString(R.string.boost_result_promote),
                ((TextView) screen.findViewById(R.id.tv_result_title)).getText().toString());
        // The result animations end with the share of memory freed on screen.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(((TextView) screen.findViewById(R.id.clean_text)).getText().toString().contains("%"));
    }
}
