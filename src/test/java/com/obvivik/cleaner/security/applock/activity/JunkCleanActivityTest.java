/*
 * Runs `JunkCleanActivity` over four files planted in external storage, one each for the cache,
 * APK, residual and ad sections. It starts a scan, pumps the main looper until the scan manager
 * reports a valid cache, and then cleans. Across three visits it checks that only ticked sections
 * are deleted, that the freed size reaches the result screen, and that a revisit soon after
 * cleaning jumps straight to the result. The second test seeds a kept result with every section
 * empty and expects the screen to still reach the result. The after-hook resets both clean times
 * and the scan cache so runs don't leak state.
 */
package com.obvivik.cleaner.security.applock.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.garbage.api.JunkScanManager;
import com.obvivik.cleaner.security.applock.R;
import com.obvivik.cleaner.security.applock.app.ApplicationEx;
import com.obvivik.cleaner.security.applock.manager.PreferenceStore;
import com.obvivik.cleaner.security.applock.util.FormatUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class JunkCleanActivityTest {

    /**
     * Resets both stored clean times and the scan manager's kept result so the next screen really
     * scans instead of replaying or skipping to the result.
     */
    @After
    public void clearCleanTimes() {
        PreferenceStore.setLong("last_junk_clean", 0L);
        PreferenceStore.setLong("last_half_junk_clean", 0L);
        JunkScanManager.getInstance(ApplicationEx.getInstance()).clearJunkCacheInfo();
    }

    @Test
    public void scanFindsJunkBySectionCleansOnlySelectedAndRevisitGoesStraightToResult() throws Exception {
        // Also run at the start so state left by any earlier test can't skip the scan.
        clearCleanTimes();
        ApplicationEx app = ApplicationEx.getInstance();
        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.game";
        // The game is installed, so its cache file counts as cache junk; `com.gone.app` isn't
        // installed, so its data folder is residual.
        shadowOf(app.getPackageManager()).installPackage(game);
        File root = Environment.getExternalStorageDirectory();
        File cache = plant(new File(root, "Android/data/com.example.game/cache/img.tmp"), 10_000);
        File apk = plant(new File(root, "Download/old.apk"), 20_000);
        File residual = plant(new File(root, "Android/data/com.gone.app/files/x.dat"), 30_000);
        File ad = plant(new File(root, "ads/banner.jpg"), 40_000);

        // First visit: the scan fills the sections; the user unticks the ad section and cleans.
        JunkCleanActivity screen = waitForScanEnd(Robolectric.buildActivity(JunkCleanActivity.class).setup().get());
        // Each section header shows the size of its one planted file: 20 000, 30 000 and 40 000
        // bytes.
        assertEquals(size(20_000), headerSize(screen, R.id.lv_apk_junk));
        assertEquals(size(30_000), headerSize(screen, R.id.lv_residual_junk));
        assertEquals(size(40_000), headerSize(screen, R.id.lv_ad_junk));
        ((ListView) screen.findViewById(R.id.lv_ad_junk)).findViewById(R.id.check_junk_section).performClick();
        // Cleans with the ad section unticked, so only the cache, APK and residual files go.
        screen.findViewById(R.id.btn_action).performClick();
        Intent result = waitForStarted(screen);
        assertFalse(cache.exists() || apk.exists() || residual.exists());
        assertTrue(ad.exists());
        long cleaned = result.getLongExtra("intent_data", 0);
        // The three deleted files total 60 000 bytes; under 100 000 shows the 40 000-byte ad file
        // wasn't counted.
        assertTrue(cleaned >= 60_000 && cleaned < 100_000);

        Activity resultScreen = Robolectric.buildActivity(JunkCleanResultActivity.class, result).setup().get();
        assertTrue(((TextView) resultScreen.findViewById(R.id.tv_clean_result_status)).getText().toString()
                .endsWith(FormatUtils.formatFileSize(app, cleaned, true, "0B")));

        // Second visit: the junk left behind is offered again; ticking it and cleaning removes it.
        screen = waitForScanEnd(Robolectric.buildActivity(JunkCleanActivity.class).setup().get());
        ((ListView) screen.findViewById(R.id.lv_ad_junk)).findViewById(R.id.check_junk_section).performClick();
        // On this visit the click ticks the ad section, so cleaning removes the file left behind.
        screen.findViewById(R.id.btn_action).performClick();
        waitForStarted(screen);
        assertFalse(ad.exists());

        // Third visit within 2 h: straight to the result page.
        ActivityController<JunkCleanActivity> third = Robolectric.buildActivity(JunkCleanActivity.class).create();
        // Only `create` is called: right after a clean, the screen starts the result page and
        // finishes during creation without scanning.
        Intent straight = shadowOf(third.get()).getNextStartedActivity();
        assertEquals(JunkCleanResultActivity.class.getName(), straight.getComponent().getClassName());
        // -1 marks the result as shown without a fresh clean.
        assertEquals(-1, straight.getLongExtra("intent_data", 0));
        assertTrue(third.get().isFinishing());
    }

    @Test
    public void keptResultWithoutMemorySectionReplaysToTheResult() throws Exception {
        clearCleanTimes();
        // As a stop before any section was found leaves the kept result: every section empty.
        for (int section = 1; section <= 5; section++) {
            // Five empty sections are written as the kept result, so the screen replays it instead
            // of scanning.
            JunkScanManager.getInstance(ApplicationEx.getInstance()).setSectionData(section, new ArrayList<>());
        }
        waitForStarted(waitForScanEnd(Robolectric.buildActivity(JunkCleanActivity.class).setup().get()));
    }

    private static File plant(File file, int bytes) throws IOException {
        // Creates missing folders, then writes the given number of zero bytes so the file has
        // exactly that size.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
        return file;
    }

    private static String size(long bytes) {
        return FormatUtils.formatFileSize(ApplicationEx.getInstance(), bytes, true, "0B");
    }

    private static String headerSize(Activity screen, int listId) {
        // Child 0 of each section's list is its header row, which holds the size text.
        return ((TextView) ((ListView) screen.findViewById(listId)).getChildAt(0)
                .findViewById(R.id.tv_junk_size)).getText().toString();
    }

    /** Waits until the scan (or the replay of its kept result, 1 s) has ended. */
    private static JunkCleanActivity waitForScanEnd(JunkCleanActivity screen) throws InterruptedException {
        // Waits up to 10 s for the scan manager to hold a valid result, then idles 1.5 s of fake
        // time so the 1 s replay finishes too.
        long end = System.currentTimeMillis() + 10_000;
        while (!JunkScanManager.getInstance(screen).hasValidCache() && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
        return screen;
    }

    private static Intent waitForStarted(Activity screen) throws InterruptedException {
        Intent started = null;
        long end = System.currentTimeMillis() + 10_000;
        // Polls up to 10 s for the next started activity, then requires it to be the junk-clean
        // result screen.
        while (started == null && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            started = shadowOf(screen).getNextStartedActivity();
            Thread.sleep(20);
        }
        assertNotNull(started);
        assertEquals(JunkCleanResultActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }
}
