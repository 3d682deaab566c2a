/*
 * Maps each toolbar broadcast to an activity intent by the end of its action string, so any prefix
 * before the suffix is accepted. Each branch picks the target screen and its parent_type tag, and
 * for every action but CPU it stores the current time under its own preference key. The shared
 * tail then starts the screen in a new task with back_to_main set and collapses the status bar. A
 * missing or unknown action returns before anything is written or started.
 */
package com.obvivik.cleaner.security.applock.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obvivik.cleaner.security.applock.activity.BatterySaveActivity;
import com.obvivik.cleaner.security.applock.activity.BoostResultActivity;
import com.obvivik.cleaner.security.applock.activity.CoolerActivity;
import com.obvivik.cleaner.security.applock.activity.JunkCleanActivity;
import com.obvivik.cleaner.security.applock.manager.PreferenceStore;
import com.obvivik.cleaner.security.applock.util.IntentUtils;
import com.obvivik.cleaner.security.applock.util.MemoryUtils;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The toolbar notification's boost, CPU, clean and battery buttons (ForegroundToolBarService). Each
 * opens its screen and collapses the status bar; boost, clean and battery also record the action
 * time the toolbar reads for their warning icons.
 */
public class ToolbarActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // A null action would throw on endsWith below, so it is dropped here.
        if (action == null) {
            return;
        }
        Intent newIntent;
        if (action.endsWith(".action.BOOST")) {
            newIntent = IntentUtils.createActivityStartIntent(context, BoostResultActivity.class);
            newIntent.putExtra("parent_type", "加速页面-工具栏");
            // The time is stored before startActivity runs, so it is recorded even if the start
            // then throws.
            PreferenceStore.setLong("toolbar_boost_action_time", System.currentTimeMillis());
        } else if (action.endsWith(".action.CPU")) {
            // This branch writes no action time, unlike the other three.
            newIntent = IntentUtils.createActivityStartIntent(context, CoolerActivity.class);
            newIntent.putExtra("parent_type", "降温页面-工具栏");
            // The cooler screen reads the temperature as the Serializable the main page passes.
            newIntent.putExtra("org_temperature", new AtomicInteger(intent.getIntExtra("org_temperature", 0)));
        } else if (action.endsWith(".action.CLEAN")) {
            newIntent = IntentUtils.createActivityStartIntent(context, JunkCleanActivity.class);
            newIntent.putExtra("parent_type", "清理页面-工具栏");
            PreferenceStore.setLong("toolbar_clean_action_time", System.currentTimeMillis());
        } else if (action.endsWith(".action.BATTERY")) {
            newIntent = IntentUtils.createActivityStartIntent(context, BatterySaveActivity.class);
            newIntent.putExtra("parent_type", "省电页面-工具栏");
            PreferenceStore.setLong("toolbar_battery_action_time", System.currentTimeMillis());
        } else {
            // An unknown action leaves without writing preferences or starting anything.
            return;
        }
        // A receiver's context is not an activity, so startActivity from here needs
        // FLAG_ACTIVITY_NEW_TASK.
        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        newIntent.putExtra("back_to_main", true);
        context.startActivity(newIntent);
        // Runs only after startActivity has returned without throwing.
        MemoryUtils.dismissSystemBar();
    }
}
