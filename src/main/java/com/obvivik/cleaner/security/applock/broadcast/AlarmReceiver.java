package com.obvivik.cleaner.security.applock.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obvivik.cleaner.security.applock.manager.NotificationHelper;

/**
 * The reminder alarms ReminderScheduler sets: alarm_type 16 posts the boost reminder, 32 the
 * one-tap battery save reminder, 64 the high CPU reminder.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (intent.getIntExtra("alarm_type", 0)) {
            case 16:
                NotificationHelper.getInstance().sendBoostNotification();
                break;
            case 32:
                NotificationHelper.getInstance().sendOneTapSaveBattery();
                break;
            case 64:
                NotificationHelper.getInstance().responseHighCpuAlarm();
                break;
            default:
                break;
        }
    }
}
