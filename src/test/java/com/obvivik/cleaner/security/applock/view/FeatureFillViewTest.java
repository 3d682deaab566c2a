/*
 * Robolectric test of the feature fill view on BatterySaveResultActivity. It checks that the view
 * holds one card for each other feature, in a fixed order. It also checks that clicking a card's
 * second child starts that feature's screen with the expected scan_type and back_to_main true.
 * After the clicks the activity must be finishing, and the SmartLock card must have turned
 * quick_charging_enable on. That preference starts false and is reset to false at the end.
 */
package com.obvivik.cleaner.security.applock.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvivik.cleaner.security.applock.R;
import com.obvivik.cleaner.security.applock.activity.BatterySaveResultActivity;
import com.obvivik.cleaner.security.applock.activity.BoostResultActivity;
import com.obvivik.cleaner.security.applock.activity.ChildLockerActivity;
import com.obvivik.cleaner.security.applock.activity.CoolerActivity;
import com.obvivik.cleaner.security.applock.activity.JunkCleanActivity;
import com.obvivik.cleaner.security.applock.activity.SecurityScanActivity;
import com.obvivik.cleaner.security.applock.activity.SettingActivity;
import com.obvivik.cleaner.security.applock.app.ApplicationEx;
import com.obvivik.cleaner.security.applock.manager.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeatureFillViewTest {

    @Test
    public void batteryResultCardsOpenEachOtherFeature() {
        // Starting false lets the final assertion show that the SmartLock card switched it on.
        PreferenceStore.setBoolean("quick_charging_enable", false);
        BatterySaveResultActivity activity = Robolectric.buildActivity(BatterySaveResultActivity.class,
                new Intent(ApplicationEx.getInstance(), BatterySaveResultActivity.class)
                        .putExtra("intent_data", 0L).putExtra("back_to_main", true)).setup().get();
        ViewGroup cards = activity.findViewById(R.id.view_feature_fill_view);

        // battery saver, the current feature, is left out; {title, screen, scan_type}
        Object[][] expected = {
                {R.string.feature_card_junk_title, JunkCleanActivity.class, -1},
                {R.string.feature_card_boost_title, BoostResultActivity.class, -1},
                {R.string.feature_card_cooler_title, CoolerActivity.class, -1},
                {R.string.feature_card_wifi_title, SecurityScanActivity.class, 1},
                {R.string.feature_card_security_title, SecurityScanActivity.class, 4},
                {R.string.feature_card_locker_title, ChildLockerActivity.class, -1},
                {R.string.feature_card_smart_lock_title, SettingActivity.class, -1}};
        // Seven cards are expected, so the battery saver card must be absent.
        assertEquals(expected.length, cards.getChildCount());
        for (int i = 0; i < expected.length; i++) {
            ViewGroup card = (ViewGroup) cards.getChildAt(i);
            // Each card's title is the first child of its first child. Its click target is its
            // second child.
            TextView title = (TextView) ((ViewGroup) card.getChildAt(0)).getChildAt(0);
            assertEquals(activity.getString((Integer) expected[i][0]), title.getText().toString());
            card.getChildAt(1).performClick();
            // getNextStartedActivity removes the intent it returns, so each round sees only the
            // start caused by its own card.
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(((Class<?>) expected[i][1]).getName(), started.getComponent().getClassName());
            // -1 is also the default, so a -1 row means the intent carries no scan_type.
            assertEquals(expected[i][2], started.getIntExtra("scan_type", -1));
            assertTrue(started.getBooleanExtra("back_to_main", false));
        }
        // This is checked after all seven clicks have started their screens.
        assertTrue(activity.isFinishing());
        // the SmartLock card switches the quick charging screen on
        assertTrue(PreferenceStore.getBoolean("quick_charging_enable", false));
        PreferenceStore.setBoolean("quick_charging_enable", false);
    }
}
