/*
 * Runs the CPU cooling screen: it shows the starting temperature, has MemoryCleaner close the apps
 * it lists as cleanable while showing each app's name, and then opens CoolerResultActivity with
 * the degrees dropped. TogglePair events on the EventBus mark the start and the end of the run for
 * the feature passed in the intent. The time of the run and the resulting temperature are saved in
 * PreferenceStore.
 */
package com.obvivik.cleaner.security.applock.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.obvivik.cleaner.security.applock.R;
import com.obvivik.cleaner.security.applock.manager.HotDotManager;
import com.obvivik.cleaner.security.applock.manager.MemoryCleaner;
import com.obvivik.cleaner.security.applock.manager.PreferenceStore;
import com.obvivik.cleaner.security.applock.model.event.TogglePair;
import com.obvivik.cleaner.security.applock.model.pojo.AppLockItem;
import com.obvivik.cleaner.security.applock.util.BatteryUtils;
import com.obvivik.cleaner.security.applock.util.PackageUtils;
import com.obvivik.cleaner.security.applock.view.FeatureFillView;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import de.greenrobot.event.EventBus;

/**
 * CPU cooler: closes the running apps that heat the CPU, then opens the cooler result with the
 * degrees dropped.
 */
public class CoolerActivity extends BaseActivity {
    /**
     * Closing one running app counts as one degree, down to room temperature at the lowest.
     */
    private static final int ROOM_TEMPERATURE = 25;

    private int orgTemperature;
    private int closedCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cooler);
        EventBus.getDefault().post(new TogglePair(true, getIntent().getIntExtra(FeatureFillView.EXTRA_FEATURE, 0)));

        // The caller may pass the temperature to show; without it the device reading from
        // BatteryUtils is used.
        AtomicInteger temperature = (AtomicInteger) getIntent().getSerializableExtra("org_temperature");
        orgTemperature = temperature != null ? temperature.get() : BatteryUtils.getDeviceTemperature(this);
        final TextView statusText = findViewById(TextView.class, R.id.tv_cooler_status);
        statusText.setText(getString(R.string.cooler_temperature, orgTemperature));

        ArrayList<AppLockItem> heatingApps = MemoryCleaner.getInstance().getCanCleanList(true, true);
        MemoryCleaner.getInstance().doMemoryClean(new MemoryCleaner.CleanCallback() {
            @Override
            public void onCleanStart() {
            }

            @Override
            public void onClean(String pkgName, long lastTime) {
                // Each closed app adds one to the count that showResult turns into degrees.
                closedCount++;
                statusText.setText(PackageUtils.getNameByPackage(pkgName));
            }

            @Override
            public void onCleanFinish() {
                showResult();
            }
        }, heatingApps, 200);
    }

    private void showResult() {
        // When the activity is already finishing, for example after back was pressed, nothing is
        // saved and no result screen opens.
        if (isFinishing()) {
            return;
        }
        // The drop is the closed count capped at the distance to room temperature and never
        // negative: at 31 degrees with 9 apps closed, min(9, 6) gives 6; at 23 degrees, min(9, -2)
        // is raised to 0.
        long dropped = Math.max(0, Math.min(closedCount, orgTemperature - ROOM_TEMPERATURE));
        PreferenceStore.setLong("last_cooler_time", System.currentTimeMillis());
        PreferenceStore.setKeepTemperature((int) (orgTemperature - dropped));
        EventBus.getDefault().post(new TogglePair(false, getIntent().getIntExtra(FeatureFillView.EXTRA_FEATURE, 0)));

        Intent intent = new Intent(this, CoolerResultActivity.class);
        intent.putExtra("intent_data", dropped);
        intent.putExtra("back_to_main", getIntent().getBooleanExtra("back_to_main", false));
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Reopens the main screen only when it is not in front and the caller asked to return
        // there.
        if (!MainActivity.isForeground && getIntent().getBooleanExtra("back_to_main", false)) {
            startActivity(HotDotManager.getBackDestIntent(this));
        }
        finish();
    }
}
