/*
 * Drives MainActivity through Robolectric's lifecycle. It checks that the pager has three pages,
 * that the "jump_target" extra picks the opening page, that the static isForeground flag follows
 * pause, and that the clean button starts JunkCleanActivity. Every case builds the activity
 * through start, which runs setup and then drains the main looper, so work the pages post during
 * creation has run before any assertion reads their views.
 */
package com.obvivik.cleaner.security.applock.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.obvivik.cleaner.security.applock.R;
import com.obvivik.cleaner.security.applock.app.ApplicationEx;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Builds the activity and runs setup (create, start, resume) with the given intent, then idles
     * the main looper so posted tasks finish. The caller owns the returned controller and tears it
     * down where the case needs it.
     */
    private static ActivityController<MainActivity> start(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(getMainLooper()).idle();
        return controller;
    }

    @Test
    public void launcherIntentStartsMainWithThreePagesInFront() {
        // Resolves the launcher intent through the package manager, so the activity starts with
        // the component the manifest declares for the launcher category rather than a class named
        // directly; a null resolveActivity would throw here and fail the case.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(ApplicationEx.getInstance().getPackageName());
        Intent resolved = new Intent(launcher).setComponent(ApplicationEx.getInstance().getPackageManager()
                .resolveActivity(launcher, 0).activityInfo.getComponentName());
        ActivityController<MainActivity> controller = start(resolved);
        MainActivity activity = controller.get();

        assertEquals(3, ((ViewPager) activity.findViewById(R.id.main_view_pager)).getAdapter().getCount());
        // each page is in the window and did its init
        assertTrue(((TextView) activity.findViewById(R.id.tv_clean_junk_size)).getText().length() > 0);
        assertTrue(((TextView) activity.findViewById(R.id.tv_memory_percent)).getText().length() > 0);
        assertNotNull(activity.findViewById(R.id.layout_security_scan));
        // isForeground is static and is read on the class; pause must clear it, as the next
        // assertion checks.
        assertTrue(MainActivity.isForeground);
        controller.pause();
        assertFalse(MainActivity.isForeground);
        controller.stop().destroy();
    }

    @Test
    public void jumpTargetOpensTheAskedPage() {
        // Pages 0, 1 and 2 each get a fresh activity, checked through both the pager's current
        // item and getCurrentPage. Each is destroyed before the next starts, so no two are alive
        // at once.
        for (int page = 0; page < 3; page++) {
            Intent intent = new Intent(ApplicationEx.getInstance(), MainActivity.class).putExtra("jump_target", page);
            ActivityController<MainActivity> controller = start(intent);
            assertEquals(page, ((ViewPager) controller.get().findViewById(R.id.main_view_pager)).getCurrentItem());
            assertEquals(page, controller.get().getCurrentPage());
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void cleanPageOpensJunkClean() {
        MainActivity activity = start(new Intent(ApplicationEx.getInstance(), MainActivity.class)
                .putExtra("jump_target", 0)).get();
        // performClick runs the listener at once. Robolectric records the started intent instead
        // of launching it, and getNextStartedActivity pops it from that record.
        activity.findViewById(R.id.btn_clean_junk).performClick();
        assertEquals(JunkCleanActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
