/*
 * Checks that NetworkStatusActivity builds its app list from traffic samples posted on the default
 * EventBus. The package stored under "network_high_use_package_name" must come first with its
 * warning tag shown, the network name must come from the intent extra, and a tapped row must open
 * AppDetailActivity. Two packages are installed in the shadow package manager so their labels can
 * be shown, then samples are posted until the adapter holds both rows. The preference is emptied
 * at the end so later cases start with no flagged package.
 */
package com.obvivik.cleaner.security.applock.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obvivik.cleaner.security.applock.R;
import com.obvivik.cleaner.security.applock.StandInTestApp;
import com.obvivik.cleaner.security.applock.app.ApplicationEx;
import com.obvivik.cleaner.security.applock.manager.PreferenceStore;
import com.obvivik.cleaner.security.applock.model.event.ItemHolder;
import com.obvivik.cleaner.security.applock.model.pojo.DataUsageItem;
import com.obvivik.cleaner.security.applock.model.pojo.TrafficSummary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import de.greenrobot.event.EventBus;

@RunWith(RobolectricTestRunner.class)
public class NetworkStatusActivityTest {

    /**
     * Registers a minimal package with only its name and a non-localized label, which the list is
     * expected to show as the app name; no APK file or icon is set.
     */
    private static void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(ApplicationEx.getInstance().getPackageManager()).installPackage(info);
    }

    @Test
    public void listsTheMonitoredAppsFlaggedFirstAndOpensTheirDetail() throws Exception {
        // an earlier test's application may have ended with a main-thread event queued: Robolectric
        // drops the message and EventBus's main-thread poster then waits for it forever
        ReflectionHelpers.setField(ReflectionHelpers.getField(EventBus.getDefault(), "mainThreadPoster"), "handlerActive", false);
        install("com.example.fast", "Fast App");
        install("com.example.hog", "Hog App");
        // Flags the hog package, which the assertions below expect in row 0 even though its byte
        // counts are half the fast app's.
        PreferenceStore.setString("network_high_use_package_name", "com.example.hog");
        ActivityController<NetworkStatusActivity> controller = Robolectric.buildActivity(NetworkStatusActivity.class,
                new Intent(ApplicationEx.getInstance(), NetworkStatusActivity.class)
                        .putExtra("network_currnet_status", "HomeWifi")).setup();
        NetworkStatusActivity activity = controller.get();
        ListView list = activity.findViewById(R.id.lv_network_apps);

        // samples as the sampler posts them, every counter growing; speeds come from the second on
        final long[] tick = {0};
        StandInTestApp.await("the apps listed", 8000, () -> {
            tick[0]++;
            TrafficSummary summary = new TrafficSummary();
            // Counters grow linearly. At tick 3 the totals are 900000 and 90000 bytes, the fast
            // app has 600000 and 60000, and the hog has 300000 and 30000, so each step between
            // samples is the same and is split 2:1 between the apps.
            summary.setTotalBytes(tick[0] * 300000, tick[0] * 30000);
            summary.add(new DataUsageItem("com.example.fast", tick[0] * 200000, tick[0] * 20000));
            summary.add(new DataUsageItem("com.example.hog", tick[0] * 100000, tick[0] * 10000));
            EventBus.getDefault().post(new ItemHolder(summary));
            // True only once both installed apps show in the list, which ends the wait.
            return list.getAdapter().getCount() == 2;
        });

        assertEquals("HomeWifi", ((TextView) activity.findViewById(R.id.tv_network_name)).getText().toString());
        // getView with a null convertView inflates a fresh row, so the assertions see how the
        // adapter binds that position, independent of what the ListView has laid out.
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Hog App", ((TextView) first.findViewById(R.id.tv_app_name)).getText().toString());
        assertEquals(View.VISIBLE, first.findViewById(R.id.layout_warning_tag).getVisibility());
        View second = list.getAdapter().getView(1, null, list);
        assertEquals("Fast App", ((TextView) second.findViewById(R.id.tv_app_name)).getText().toString());
        assertEquals(View.GONE, second.findViewById(R.id.layout_warning_tag).getVisibility());
        assertEquals(true, ((TextView) activity.findViewById(R.id.tv_total_down_speed)).getText().length() > 0);

        // Clicks row 1, the fast app, passing 1 as both position and id; the started intent must
        // carry the NETWORK detail type and that row's package.
        list.performItemClick(second, 1, 1);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(AppDetailActivity.NETWORK, detail.getIntExtra("detail_type", -1));
        assertEquals("com.example.fast", detail.getStringExtra("package_name"));

        // Empties the flagged-package preference before teardown so it does not carry into other
        // cases.
        PreferenceStore.setString("network_high_use_package_name", "");
        controller.pause().stop().destroy();
    }
}
