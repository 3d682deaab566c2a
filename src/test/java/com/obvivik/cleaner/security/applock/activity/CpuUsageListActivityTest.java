/*
 * Exercises the CPU-usage list and the process helpers behind it against shadowed `top` and `ps`
 * output. The main test opens the list the way the high-CPU notification does and waits for rows
 * in CPU order. It then routes through `CpuMenuActivity` three times, checking each time that the
 * list re-sorts by PID, memory and CPU. The other two tests call `ProcessUtils` directly: one on
 * `ps` output too large to buffer, run under a timeout, and one parsing a `top` row under a
 * Turkish default locale. The helpers poll the list's adapter for the PIDs it holds.
 */
package com.obvivik.cleaner.security.applock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obvivik.cleaner.security.applock.DeviceProcesses;
import com.obvivik.cleaner.security.applock.R;
import com.obvivik.cleaner.security.applock.StandInTestApp;
import com.obvivik.cleaner.security.applock.app.ApplicationEx;
import com.obvivik.cleaner.security.applock.manager.PreferenceStore;
import com.obvivik.cleaner.security.applock.model.pojo.AppDisplayInfo;
import com.obvivik.cleaner.security.applock.util.IntentUtils;
import com.obvivik.cleaner.security.applock.util.ProcessUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceProcesses.class)
public class CpuUsageListActivityTest {

    /**
     * Clears the planted processes and puts the sort choice back to 0 so the next test starts with
     * CPU ordering.
     */
    @After
    public void clearDevice() throws Exception {
        DeviceProcesses.clear();
        PreferenceStore.setInt("cpu_sort_type", 0);
    }

    @Test
    public void listShowsTopRowsAndEachMenuChoiceReordersThem() throws Exception {
        PreferenceStore.setInt("cpu_sort_type", 0);
        String self = ApplicationEx.getInstance().getPackageName();
        // top's rows by CPU; the app's own row and top itself are left out.
        DeviceProcesses.plant("top",
                " 4321  0  31% S    30 1234567K  56789K  fg u0_a57   com.example.maps",
                " 3001  1  14% S    25 1234567K  56789K  fg u0_a12   " + self,
                " 5102  0  12% S    12 1234567K  56789K  bg u0_a88   com.example.game",
                "  987  0   7% S     9 1234567K  56789K  bg u0_a31   com.example.mail:sync",
                " 6120  0   2% R     1    9056K   1616K  fg shell    top");
        // Memory per PID, 40, 120 and 80 times 1024, chosen so that sorting by memory gives a
        // different order from CPU and PID.
        DeviceProcesses.setMemory(4321, 40 * 1024);
        DeviceProcesses.setMemory(5102, 120 * 1024);
        DeviceProcesses.setMemory(987, 80 * 1024);
        // As the high-CPU notification builds it.
        Intent intent = IntentUtils.createActivityStartIntent(ApplicationEx.getInstance(), CpuUsageListActivity.class);
        intent.putExtra("parent_type", "实时cpu-cpu高耗通知点击");
        intent.putExtra("back_to_main", true);
        ActivityController<CpuUsageListActivity> controller = Robolectric.buildActivity(CpuUsageListActivity.class, intent).setup();
        CpuUsageListActivity activity = controller.get();

        // 31%, 12% and 7% give the CPU order 4321, 5102, 987.
        awaitShown(activity, 4321, 5102, 987);
        // The expected 50% is 31 + 12 + 7, the three listed rows, without the app's own 14% or
        // top's 2%.
        assertEquals("50%", ((TextView) activity.findViewById(R.id.tv_cpu_status)).getText().toString());
        // Row 2 is PID 987, whose process name `com.example.mail:sync` must appear without its
        // `:sync` suffix.
        assertEquals("com.example.mail", ((AppDisplayInfo) list(activity).getItem(2)).label);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.img_right_titile).getVisibility());
        // Ascending PID: 987, 4321, 5102.
        chooseFromMenu(controller, R.id.menu_pid);
        awaitShown(activity, 987, 4321, 5102);
        // Descending memory: 120, 80 and 40 times 1024.
        chooseFromMenu(controller, R.id.menu_memory);
        awaitShown(activity, 5102, 987, 4321);
        // Choosing CPU again must bring back the first order.
        chooseFromMenu(controller, R.id.menu_cpu);
        awaitShown(activity, 4321, 5102, 987);
        // Tears the activity down so its periodic refresh stops before the after-hook clears the
        // data.
        controller.pause().stop().destroy();
    }

    @Test
    public void psOutputLargerThanAPipeIsReadWhole() throws Exception {
        // 1500 rows of `ps` output are larger than a pipe's buffer, so the output must be drained
        // while the process runs; `within` turns a stall into a timeout failure instead of a hung
        // test.
        String[] rows = new String[1500];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = "u0_a" + i + "    " + (10000 + i) + "  300   1234567 56789 SyS_epoll_ 0000000000 S com.example.app" + i;
        }
        DeviceProcesses.plant("ps", rows);
        // The last row's PID is 10000 + 1499 = 11499.
        assertEquals(11499, (int) within(10, () -> ProcessUtils.getPid("com.example.app1499")));
        assertEquals(1500, (int) within(20, () -> ProcessUtils.getRunningAppList(true).size()));
    }

    @Test
    public void cpuOfOneAppIsReadInTurkishToo() throws Exception {
        DeviceProcesses.plant("top", " 4321  0  31% S    30 1234567K  56789K  fg u0_a57   com.example.maps");
        Locale locale = Locale.getDefault();
        // Under the Turkish locale, upper and lower case of i map to other letters, so any
        // case-dependent parsing of the `top` row would fail here; the old locale is restored in
        // finally.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            AppDisplayInfo info = ProcessUtils.getRealTimeCpuInfoForName("com.example.maps");
            // The test expects the PID in `uid` and the CPU percentage in `versionCode`.
            assertEquals(4321, info.uid);
            assertEquals(31, info.versionCode);
        } finally {
            Locale.setDefault(locale);
        }
    }

    /** Runs the call on its own thread, failing with a timeout where it hangs. */
    private static <T> T within(int seconds, Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        Thread thread = new Thread(task);
        // A daemon thread so a call that never returns doesn't keep the JVM alive after `get`
        // times out.
        thread.setDaemon(true);
        thread.start();
        // Throws TimeoutException once the given seconds pass, failing the test.
        return task.get(seconds, TimeUnit.SECONDS);
    }

    /** Picks a menu entry and returns to the list, as the user does. */
    private static void chooseFromMenu(ActivityController<CpuUsageListActivity> controller, int menuItem) {
        CpuUsageListActivity activity = controller.get();
        activity.findViewById(R.id.img_right_titile).performClick();
        Intent menuIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CpuMenuActivity.class.getName(), menuIntent.getComponent().getClassName());
        // The list is paused while the menu is in front and resumed after the menu finishes, the
        // same lifecycle a user's trip to the menu produces.
        controller.pause();
        CpuMenuActivity menu = Robolectric.buildActivity(CpuMenuActivity.class, menuIntent).setup().get();
        menu.findViewById(menuItem).performClick();
        assertTrue(menu.isFinishing());
        controller.resume();
    }

    /** Waits for a 4 s refresh to show the rows with these PIDs, in this order. */
    private static void awaitShown(CpuUsageListActivity activity, Integer... pids) throws InterruptedException {
        // Passes only once loading has ended and the adapter holds exactly these PIDs in this
        // order, waiting up to 10 s.
        StandInTestApp.await("the rows " + Arrays.toString(pids), 10000,
                () -> activity.findViewById(R.id.loading_view).getVisibility() == View.GONE
                        && shownPids(activity).equals(Arrays.asList(pids)));
    }

    private static List<Integer> shownPids(CpuUsageListActivity activity) {
        List<Integer> pids = new ArrayList<>();
        for (int i = 0; i < list(activity).getCount(); i++) {
            // The adapter items carry the PID in `uid`, so this lists PIDs in display order.
            pids.add(((AppDisplayInfo) list(activity).getItem(i)).uid);
        }
        return pids;
    }

    private static ListAdapter list(CpuUsageListActivity activity) {
        return ((ListView) activity.findViewById(R.id.lv_cpu_usage_list)).getAdapter();
    }
}
