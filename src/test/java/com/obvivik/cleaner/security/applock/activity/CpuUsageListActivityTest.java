package com.obvivik.cleaner.security.applock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obvivik.cleaner.security.applock.R;
import com.obvivik.cleaner.security.applock.StandInTestApp;
import com.obvivik.cleaner.security.applock.app.ApplicationEx;
import com.obvivik.cleaner.security.applock.manager.PreferenceStore;
import com.obvivik.cleaner.security.applock.model.pojo.AppDisplayInfo;
import com.obvivik.cleaner.security.applock.util.IntentUtils2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CpuUsageListActivityTest {

    @Test
    public void menuChoiceSortsTheProcessList() throws Exception {
        PreferenceStore.setInt("cpu_sort_type", 0);
        // As the high-CPU notification builds it.
        Intent intent = IntentUtils2.createActivityStartIntent(ApplicationEx.getInstance(), CpuUsageListActivity.class);
        intent.putExtra("parent_type", "实时cpu-cpu高耗通知点击");
        intent.putExtra("back_to_main", true);
        ActivityController<CpuUsageListActivity> controller = Robolectric.buildActivity(CpuUsageListActivity.class, intent).setup();
        CpuUsageListActivity activity = controller.get();

        // Here "top" gives no rows: the first refresh shows an empty list at 0 %.
        StandInTestApp.await("the first refresh", 10000, () -> activity.findViewById(R.id.loading_view).getVisibility() == View.GONE);
        assertEquals("0%", ((TextView) activity.findViewById(R.id.tv_cpu_status)).getText().toString());
        assertEquals(0, ((ListView) activity.findViewById(R.id.lv_cpu_usage_list)).getAdapter().getCount());

        assertEquals(View.VISIBLE, activity.findViewById(R.id.img_right_titile).getVisibility());
        assertEquals(Arrays.asList(300, 100, 200), pidsSorted(controller, R.id.menu_cpu));
        assertEquals(Arrays.asList(100, 200, 300), pidsSorted(controller, R.id.menu_pid));
        assertEquals(Arrays.asList(200, 300, 100), pidsSorted(controller, R.id.menu_memory));
        PreferenceStore.setInt("cpu_sort_type", 0);
        controller.pause().stop().destroy();
    }

    /** Picks a menu entry, returns to the list and sorts rows (in top's CPU order) as its refresh does. */
    private static List<Integer> pidsSorted(ActivityController<CpuUsageListActivity> controller, int menuItem) {
        CpuUsageListActivity activity = controller.get();
        activity.findViewById(R.id.img_right_titile).performClick();
        Intent menuIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CpuMenuActivity.class.getName(), menuIntent.getComponent().getClassName());
        controller.pause();
        CpuMenuActivity menu = Robolectric.buildActivity(CpuMenuActivity.class, menuIntent).setup().get();
        menu.findViewById(menuItem).performClick();
        assertTrue(menu.isFinishing());
        controller.resume();

        ArrayList<AppDisplayInfo> rows = new ArrayList<>(Arrays.asList(row(300, 20), row(100, 10), row(200, 30)));
        Collections.sort(rows, activity.new ProcessComparator());
        List<Integer> pids = new ArrayList<>();
        for (AppDisplayInfo row : rows) {
            pids.add(row.uid);
        }
        return pids;
    }

    private static AppDisplayInfo row(int pid, long memory) {
        AppDisplayInfo row = new AppDisplayInfo();
        row.uid = pid;
        row.installTime = memory;
        return row;
    }
}
