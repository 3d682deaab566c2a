/*
 * Tests the battery saver from the home card through to its result page, with one app planted as
 * the only running process. The saver receives the clean list as the "app_list" extra, lists the
 * app with its share, and after the stop button finishes and starts the result page with a level
 * in "intent_data". The result page is then built from that captured intent and must show a
 * nonzero time gained in minutes. plantRunningApp and sendBattery also serve
 * BatteryInstantActivityTest, and they leave the planted package, the process list and a sticky
 * battery broadcast in place for the rest of the test.
 */
package com.obvivik.cleaner.security.applock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;
import android.widget.ListView;
import android.widget.TextView;

import com.battery.core.PowerSaveManager;
import com.obvivik.cleaner.security.applock.R;
import com.obvivik.cleaner.security.applock.StandInTestApp;
import com.obvivik.cleaner.security.applock.app.ApplicationEx;
import com.obvivik.cleaner.security.applock.manager.CleanListManager;
import com.obvivik.cleaner.security.applock.manager.PreferenceStore;
import com.obvivik.cleaner.security.applock.model.pojo.AppLockItem;
import com.obvivik.cleaner.security.applock.util.FormatUtils;
import com.obvivik.cleaner.security.applock.util.IntentUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BatterySaveActivityTest {

    @Test
    public void stoppingTheListedAppOpensTheResultWithTheTimeGained() throws Exception {
        String pkg = plantRunningApp("com.obvivik.test.saver");
        // ignoredApps is a static list, so packages left in it by another test are cleared before
        // the planted one is listed.
        CleanListManager.ignoredApps.clear();
        // The stored time of the last save is zeroed here and again after the result, so neither
        // this test nor a later one sees an earlier save.
        PreferenceStore.setLong("last_battery_save", 0L);
        // As the home card builds it, with the clean list it counted.
        Intent intent = IntentUtils.createActivityStartIntent(ApplicationEx.getInstance(), BatterySaveActivity.class);
        intent.putExtra("parent_type", "省电页面-首页按钮");
        AppLockItem item = new AppLockItem();
        item.packageName = pkg;
        // The extra must be a serializable list; each item needs only its package name here.
        intent.putExtra("app_list", new ArrayList<>(Collections.singletonList(item)));
        ActivityController<BatterySaveActivity> controller = Robolectric.buildActivity(BatterySaveActivity.class, intent).setup();
        BatterySaveActivity activity = controller.get();
        ListView list = activity.findViewById(R.id.battery_list);

        // The adapter can hold the app before the list has drawn its row, so both counts are
        // awaited.
        StandInTestApp.await("the app listed", 5000, () -> list.getAdapter().getCount() == 1 && list.getChildCount() == 1);
        TextView share = list.getChildAt(0).findViewById(R.id.consume_value);
        // The shown text keeps a leading space; percentFormat(1) is the formatting of a share of
        // 1, the whole.
        assertEquals(" " + FormatUtils.percentFormat(1), share.getText().toString());
        assertEquals(pkg + " label", ((TextView) list.getChildAt(0).findViewById(R.id.app_item_name)).getText().toString());

        activity.findViewById(R.id.stop_btn).performClick();
        // The saver finishes itself when it starts the result page, so isFinishing marks the
        // moment the next intent is recorded.
        StandInTestApp.await("the result", 10000, () -> activity.isFinishing());
        Intent result = shadowOf(activity).getNextStartedActivity();
        assertEquals(BatterySaveResultActivity.class.getName(), result.getComponent().getClassName());
        long level = result.getLongExtra("intent_data", 0);
        // Only 1 or 2 passes; 0, the default for a missing extra, fails.
        assertTrue(level == 1 || level == 2);
        PreferenceStore.setLong("last_battery_save", 0L);

        ActivityController<BatterySaveResultActivity> resultController = Robolectric.buildActivity(BatterySaveResultActivity.class, result).setup();
        BatterySaveResultActivity resultPage = resultController.get();
        String gained = ((TextView) resultPage.findViewById(R.id.tv_extend_value)).getText().toString();
        // The message is the text itself, so a failure shows what was on screen.
        assertTrue(gained, gained.endsWith(resultPage.getString(R.string.minute)) && !gained.startsWith("0"));
        resultController.pause().stop().destroy();
    }

    /**
     * An installed app whose process is this JVM (its CPU time is real), the only one running
     * since the battery was last unplugged.
     */
    static String plantRunningApp(String pkg) {
        Context context = ApplicationEx.getInstance();
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // nonLocalizedLabel gives the package a fixed label, pkg + " label", that the tests
        // compare with the shown rows.
        info.applicationInfo.nonLocalizedLabel = pkg + " label";
        shadowOf(context.getPackageManager()).installPackage(info);
        // The pid is this JVM's own, narrowed from long to int, so the planted process has real
        // CPU time behind it.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                pkg, (int) ProcessHandle.current().pid(), new String[]{pkg});
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // setProcesses replaces the whole running list, leaving the planted process as the only
        // one.
        shadowOf(am).setProcesses(Collections.singletonList(process));
        // Plugging in, taking the stats, then unplugging sets the point the stats count from just
        // before this process is the only one running.
        sendBattery(BatteryManager.BATTERY_PLUGGED_AC);
        PowerSaveManager.getInstance(context).getStatsData();
        sendBattery(0);
        return pkg;
    }

    /**
     * Sticky, so a receiver registered later still gets this state at once; level 80 on a scale of
     * 100 is 80 percent.
     */
    private static void sendBattery(int plugged) {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, 80);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
        battery.putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
        ApplicationEx.getInstance().sendStickyBroadcast(battery);
    }
}
