/*
 * Opens the security-scan flow on this broadcast. If SecurityProblemDao reports unhandled
 * problems, it goes straight to SecurityScanResultActivity with them; otherwise it opens
 * SecurityScanActivity. Both intents carry the same parent_type tag and back_to_main flag, and
 * dismissSystemBar is called after either start.
 */
package com.obvivik.cleaner.security.applock.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obvivik.cleaner.security.applock.activity.SecurityScanActivity;
import com.obvivik.cleaner.security.applock.activity.SecurityScanResultActivity;
import com.obvivik.cleaner.security.applock.model.dao.SecurityProblemDao;
import com.obvivik.cleaner.security.applock.util.IntentUtils;
import com.obvivik.cleaner.security.applock.util.MemoryUtils;

import java.util.ArrayList;
import java.util.List;

public class SecurityScanActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        List problemList = SecurityProblemDao.getUnHandleProblem();
        // An empty list picks the scan screen, and any non-empty list picks the result screen.
        if (problemList.size() > 0) {
            Intent newIntent = IntentUtils.createActivityStartIntent(context, SecurityScanResultActivity.class);
            // The list is copied into an ArrayList so it can go in as a Serializable extra; its
            // elements must also be Serializable for the Intent to be passed on.
            newIntent.putExtra("unHandle_problem", new ArrayList(problemList));
            // NEW_TASK is needed because a receiver's Context is not an Activity.
            newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            newIntent.putExtra("parent_type", "\u5b89\u5168\u626b\u63cf-\u5de5\u5177\u680f");
            newIntent.putExtra("back_to_main", true);
            context.startActivity(newIntent);
        } else {
            Intent newIntent = IntentUtils.createActivityStartIntent(context, SecurityScanActivity.class);
            newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            newIntent.putExtra("parent_type", "\u5b89\u5168\u626b\u63cf-\u5de5\u5177\u680f");
            newIntent.putExtra("back_to_main", true);
            context.startActivity(newIntent);
        }
        MemoryUtils.dismissSystemBar();


    }
}
