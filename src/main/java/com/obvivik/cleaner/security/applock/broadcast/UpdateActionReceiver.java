package com.obvivik.cleaner.security.applock.broadcast;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.obvivik.cleaner.security.applock.log.Logger;
import com.obvivik.cleaner.security.applock.util.MemoryUtils;
import com.obvivik.cleaner.security.applock.util.PlayStoreUtils;
import com.obvivik.cleaner.security.applock.util.StringUtils;

/**
 * The update notification's tap (UpdateNotifyRunnable): opens the update URL, or this app's store
 * page when the update is on Google Play and no URL came with it.
 */
public class UpdateActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean isGooglePlay = intent.getBooleanExtra("isGooglePlay", false);
        String updateUrl = intent.getStringExtra("updateUrl");
        Uri uri;
        if (!StringUtils.isEmpty(updateUrl)) {
            uri = Uri.parse(updateUrl);
        } else if (isGooglePlay) {
            uri = PlayStoreUtils.getGooglePlay(context.getPackageName());
        } else {
            return;
        }
        Intent view = new Intent(Intent.ACTION_VIEW, uri);
        view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(view);
        } catch (ActivityNotFoundException e) {
            Logger.error(e);
        }
        MemoryUtils.dismissSystemBar();
    }
}
