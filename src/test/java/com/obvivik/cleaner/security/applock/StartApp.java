/*
 * Launches whatever activity answers MAIN/LAUNCHER in the app's own package, under StandInTestApp,
 * and prints the texts its window shows. The window's texts outside any ViewPager come first, then
 * each pager page in turn, each found as the child that is scrolled into view. findPager and texts
 * both walk the view tree recursively, and texts takes the pager as a view to skip so that no page
 * is printed twice. Apart from the launcher having to resolve, nothing is asserted: the output is
 * for reading.
 */
package com.obvivik.cleaner.security.applock;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

/**
 * The start command (README): the Application from the manifest with the stand-in server, then the
 * activity that answers MAIN/LAUNCHER, and what its window shows, page by page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInTestApp.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // setPackage limits resolution to this app, so a launcher activity of another installed
        // package cannot answer.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(StandInTestApp.getInstance().getPackageName());
        // resolveActivity returns the best match or null, and null fails the assert below.
        ResolveInfo info = StandInTestApp.getInstance().getPackageManager().resolveActivity(launcher, 0);
        assertNotNull("nothing answers MAIN/LAUNCHER", info);
        // Naming the component makes the intent explicit, so the activity receives an intent that
        // carries its own component.
        launcher.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
        launcher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // The cast is unchecked because the class named in the manifest is taken to be an
        // Activity; a missing class throws ClassNotFoundException and fails the test.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        Activity activity = Robolectric.buildActivity(type, launcher).setup().get();
        // Advances the main looper's clock by one second, so tasks the activity posted with delays
        // up to that long have run before the views are read.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));

        View root = activity.getWindow().getDecorView();
        ViewPager pager = findPager(root);
        System.out.println("== " + info.activityInfo.name);
        StringBuilder out = new StringBuilder();
        // Passing the pager as skip keeps its pages out of this first block; they are printed one
        // by one below.
        texts(root, pager, out);
        System.out.println(out);
        // A window without a pager leaves pager null and skips the loop; a pager is expected to
        // have an adapter.
        for (int i = 0; pager != null && i < pager.getAdapter().getCount(); i++) {
            // Switching without smooth scrolling puts the page in place at once, and idling lets
            // the adapter create it.
            pager.setCurrentItem(i, false);
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
            out.setLength(0);
            for (int c = 0; c < pager.getChildCount(); c++) {
                View page = pager.getChildAt(c);
                // ViewPager keeps the neighbouring pages as children too; the shown page is the
                // one whose left edge equals the scroll offset, e.g. 2160 for item 2 with
                // 1080-pixel pages and no margin.
                if (page.getLeft() == pager.getScrollX()) {
                    texts(page, null, out);
                }
            }
            System.out.println("-- page " + i + "\n" + out);
        }
    }

    /**
     * Depth first in child order, it returns the first ViewPager met, or null if the tree has
     * none; a pager nested in another is never returned.
     */
    private static ViewPager findPager(View view) {
        if (view instanceof ViewPager) {
            return (ViewPager) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ViewPager found = findPager(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The non-empty texts of the shown views under view, leaving out skip. */
    private static void texts(View view, View skip, StringBuilder out) {
        // skip is compared by identity, and a null skip matches nothing; an invisible or gone view
        // hides its whole subtree.
        if (view == skip || view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Texts are trimmed and their newlines become spaces, so each one prints as a single
        // indented line; button labels count, since buttons are TextViews.
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0) {
            out.append("  ").append(((TextView) view).getText().toString().trim().replace('\n', ' ')).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), skip, out);
            }
        }
    }
}
