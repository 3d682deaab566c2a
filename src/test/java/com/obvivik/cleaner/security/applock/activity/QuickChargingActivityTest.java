/*
 * Starts QuickChargingActivity with FLAG_ACTIVITY_NEW_TASK and checks two reactions. The
 * "action_finish_quick_charging" broadcast must make it finish, and a BatteryInfo posted on the
 * default EventBus must hide the time-left text. The main looper is idled after setup and after
 * each signal, so anything the activity posts to the main thread has run before the assertion
 * reads its state.
 */
package com.obvivik.cleaner.security.applock.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.obvivik.cleaner.security.applock.R;
import com.obvivik.cleaner.security.applock.app.ApplicationEx;
import com.obvivik.cleaner.security.applock.model.event.BatteryInfo;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuickChargingActivityTest {

    @Test
    public void finishesOnTheFinishBroadcast() {
        QuickChargingActivity activity = Robolectric.buildActivity(QuickChargingActivity.class,
                new Intent(ApplicationEx.getInstance(), QuickChargingActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup().get();
        shadowOf(getMainLooper()).idle();
        // Shows the screen is still open after setup, so the finish below can only come from the
        // broadcast.
        assertFalse(activity.isFinishing());

        // Sent through the application, so the activity sees it only if it registered a receiver
        // for this action.
        ApplicationEx.getInstance().sendBroadcast(new Intent("action_finish_quick_charging"));
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fullBatteryHidesTheTimeLeftDescription() {
        QuickChargingActivity activity = Robolectric.buildActivity(QuickChargingActivity.class,
                new Intent(ApplicationEx.getInstance(), QuickChargingActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup().get();
        shadowOf(getMainLooper()).idle();

        // The event is posted with 100, true and 100; with these values the time-left description
        // must end up GONE.
        EventBus.getDefault().post(new BatteryInfo(100, true, 100));
        shadowOf(getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.tv_left_time_desc).getVisibility());
    }
}
