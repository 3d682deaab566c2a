package com.obvivik.cleaner.security.applock.activity;

import android.content.Intent;
import android.widget.TextView;

import com.obvivik.cleaner.security.applock.R;
import com.obvivik.cleaner.security.applock.app.ApplicationEx;
import com.obvivik.cleaner.security.applock.manager.PreferenceStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CoolerActivityTest {

    @After
    public void clearCooler() {
        PreferenceStore.setLong("last_cooler_time", 0L);
        PreferenceStore.setKeepTemperature(0);
    }

    @Test
    public void coolerFromHomeCardRecordsTemperatureAndOpensResultWithDegreesDropped() throws Exception {
        ApplicationEx app = ApplicationEx.getInstance();
        // As BoostCardPage starts it: the temperature as an AtomicInteger.
        Intent intent = new Intent(app, CoolerActivity.class);
        intent.putExtra("parent_type", "降温页面-主页");
        intent.putExtra("org_temperature", new AtomicInteger(45));
        long before = System.currentTimeMillis();

        CoolerActivity screen = Robolectric.buildActivity(CoolerActivity.class, intent).setup().get();
        Intent result = null;
        long end = System.currentTimeMillis() + 10_000;
        while (result == null && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            result = shadowOf(screen).getNextStartedActivity();
            Thread.sleep(20);
        }

        assertNotNull(result);
        assertEquals(CoolerResultActivity.class.getName(), result.getComponent().getClassName());
        // The device's ps lists no running app to close here, so no degree is dropped.
        long dropped = result.getLongExtra("intent_data", -1);
        assertEquals(0, dropped);
        assertTrue(PreferenceStore.getLong("last_cooler_time", 0L) >= before);
        assertEquals(45 - dropped, PreferenceStore.getKeepTemperature());
        assertTrue(screen.isFinishing());
        CoolerResultActivity resultScreen = Robolectric.buildActivity(CoolerResultActivity.class, result).setup().get();
        assertEquals(app.getString(R.string.optimal_upper),
                ((TextView) resultScreen.findViewById(R.id.tv_result_title)).getText().toString());
    }
}
