/*
 * Tests the real-time battery list, its detail page and the battery ranking, each with one app
 * planted as the only running process. The first test waits for the list's sampled reading, opens
 * the detail page from the row through the captured intent, and checks that its stop and uninstall
 * buttons start the system pages for that package. The second checks that the ranking shows that
 * single app with the whole share. The planting is the shared helper of BatterySaveActivityTest,
 * so both test classes see the same device state.
 */
package com.obvivik.cleaner.security.applock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import com.obvivik.cleaner.security.applock.R;
import com.obvivik.cleaner.security.applock.StandInTestApp;
import com.obvivik.cleaner.security.applock.app.ApplicationEx;
import com.obvivik.cleaner.security.applock.manager.PreferenceStore;
import com.obvivik.cleaner.security.applock.util.FormatUtils;
import com.obvivik.cleaner.security.applock.util.IntentUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BatteryInstantActivityTest {

    @Test
    public void realTimeRowOpensBatteryDetailWhoseButtonsOpenTheSystemPages() throws Exception {
        // Installs the package with the label pkg + " label", makes it the only running process,
        // and takes a stats snapshot with the charger plugged and then unplugged.
        String pkg = BatterySaveActivityTest.plantRunningApp("com.obvivik.test.instant");
        // No app flagged as draining fast (it would be pinned first).
        PreferenceStore.setString("draining_fast_package_name", "");
        // The last argument is the source tag the screen is opened with.
        Intent intent = IntentUtils.createActivityStartIntentWithFrom(ApplicationEx.getInstance(), BatteryInstantActivity.class, "实时耗电-主页");
        ActivityController<BatteryInstantActivity> controller = Robolectric.buildActivity(BatteryInstantActivity.class, intent).setup();
        BatteryInstantActivity activity = controller.get();
        ListView list = activity.findViewById(R.id.battery_power_list);

        // The stats sample every 3 s; the second sample gives the first reading.
        StandInTestApp.await("the app listed", 10000, () -> list.getChildCount() > 0);
        // The total is read only after the row appears; a value other than the zero reading shows
        // that the planted process's real CPU time was counted.
        TextView total = activity.findViewById(R.id.instant_total_power_value);
        assertNotEquals(FormatUtils.powerFormat(0), total.getText().toString());
        // The title is the nonLocalizedLabel set when the package was planted.
        assertEquals(pkg + " label", ((TextView) list.getChildAt(0).findViewById(R.id.id_battery_usage_title)).getText().toString());

        // The click is recorded, not performed: getNextStartedActivity takes the intent the list
        // started and removes it from the shadow's record.
        list.getChildAt(0).findViewById(R.id.layout_battery_instant_item).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The default of -1 makes a missing detail type fail.
        assertEquals(AppDetailActivity.BATTERY, detail.getIntExtra(AppDetailActivity.DETAIL_TYPE, -1));
        // The list screen goes through its full lifecycle before the detail screen is built from
        // the captured intent.
        controller.pause().stop().destroy();

        ActivityController<AppDetailActivity> detailController = Robolectric.buildActivity(AppDetailActivity.class, detail).setup();
        AppDetailActivity page = detailController.get();
        TextView power = page.findViewById(R.id.tv_power);
        StandInTestApp.await("the app's power", 10000, () -> power.getText().toString().endsWith("mW"));
        page.findViewById(R.id.tv_stop).performClick();
        // The detail page's starts are read from the application's record of started activities.
        Intent stop = shadowOf(ApplicationEx.getInstance()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, stop.getAction());
        // Both buttons must address the planted package through a "package:" URI.
        assertEquals("package:" + pkg, stop.getDataString());
        page.findViewById(R.id.tv_uninstall).performClick();
        Intent uninstall = shadowOf(ApplicationEx.getInstance()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:" + pkg, uninstall.getDataString());
        detailController.pause().stop().destroy();
    }

    @Test
    public void rankListsAppsByTheirBatteryShare() {
        String pkg = BatterySaveActivityTest.plantRunningApp("com.obvivik.test.ranked");
        Intent intent = IntentUtils.createActivityStartIntent(ApplicationEx.getInstance(), BatteryRankActivity.class);
        BatteryRankActivity activity = Robolectric.buildActivity(BatteryRankActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.lv_battery_rank);
        // Runs the tasks queued on the main looper so the ranking's adapter has filled the list
        // before it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals(1, list.getChildCount());
        assertEquals(pkg + " label", ((TextView) list.getChildAt(0).findViewById(R.id.tv_app_name)).getText().toString());
        // With one app in the stats its share is the whole, shown as "100%".
        assertEquals("100%", ((TextView) list.getChildAt(0).findViewById(R.id.tv_battery_percent)).getText().toString());
    }
}
