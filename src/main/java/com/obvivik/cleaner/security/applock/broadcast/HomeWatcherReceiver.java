/*
 * Reads the reason extra of each close-system-dialogs broadcast and posts a TouchState on the
 * default EventBus for the two reasons it knows. Subscribers tell the two apart by the long-press
 * flag. Register it with the filter from getHomeWatcherFilter.
 */
package com.obvivik.cleaner.security.applock.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.obvivik.cleaner.security.applock.model.event.TouchState;

import de.greenrobot.event.EventBus;

/**
 * Watches the system-dialog close broadcast: the home key posts a TouchState, the recent-apps key
 * posts one marked as a long press.
 */
public class HomeWatcherReceiver extends BroadcastReceiver {

    private static final String SYSTEM_DIALOG_REASON_KEY = "reason";
    private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
    private static final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";

    /**
     * Registrants need this filter, because onReceive drops every other action.
     */
    public static IntentFilter getHomeWatcherFilter() {
        return new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broader filter or a direct call with another action reaches this check and does
        // nothing.
        if (!Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) {
            return;
        }
        String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
        // equals is called on the constant, so a missing reason extra (null) matches neither
        // branch and nothing is posted; any other reason is ignored too.
        if (SYSTEM_DIALOG_REASON_HOME_KEY.equals(reason)) {
            EventBus.getDefault().post(new TouchState());
        } else if (SYSTEM_DIALOG_REASON_RECENT_APPS.equals(reason)) {
            EventBus.getDefault().post(new TouchState().setLongPress(true));
        }
    }
}
