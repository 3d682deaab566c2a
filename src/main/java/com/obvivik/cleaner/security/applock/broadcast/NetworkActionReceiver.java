/*
 * Opens NetworkStatusActivity on this broadcast, flagged to go back to the main screen and tagged
 * with a parent_type, then calls MemoryUtils.dismissSystemBar.
 */
package com.obvivik.cleaner.security.applock.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obvivik.cleaner.security.applock.activity.NetworkStatusActivity;
import com.obvivik.cleaner.security.applock.util.IntentUtils;
import com.obvivik.cleaner.security.applock.util.MemoryUtils;

public class NetworkActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent newIntent = IntentUtils.createActivityStartIntent(context, NetworkStatusActivity.class);
        // A receiver's Context is not an Activity, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        newIntent.putExtra("back_to_main", true);
        newIntent.putExtra("parent_type", "\u5b9e\u65f6\u7f51\u901f\u9875\u9762-\u5de5\u5177\u680f");
        context.startActivity(newIntent);
        MemoryUtils.dismissSystemBar();
    }
}
