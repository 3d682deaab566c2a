/*
 * Posts one notification announcing a found update, using the context and notification manager of
 * the given NotificationHelper. Tapping it fires a broadcast carrying the update URL and whether
 * the update comes from Google Play. Each run also records the notify time in preferences and logs
 * one analytics event.
 */
package com.obvivik.cleaner.security.applock.manager;

import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.obvivik.cleaner.security.applock.R;
import com.obvivik.cleaner.security.applock.app.ApplicationEx;
import com.obvivik.cleaner.security.applock.util.Analytics;
import com.obvivik.cleaner.security.applock.util.ResourceUtils;
import com.update.client.model.UpdateInfo;

class UpdateNotifyRunnable implements Runnable {
    final NotificationHelper helper;
    final UpdateInfo updateInfo;

    UpdateNotifyRunnable(NotificationHelper helper, UpdateInfo updateInfo) {
        this.helper = helper;
        this.updateInfo = updateInfo;
    }

    @Override
    public void run() {
        // Stored first, so the time is recorded even if building or showing the notification
        // fails.
        PreferenceStore.setLong("last_check_notify_time", System.currentTimeMillis());

        Intent intent = new Intent("com.obvivik.cleaner.security.applock.action.update");
        String downloadUrl = updateInfo.getUrl();

        intent.putExtra("isGooglePlay", updateInfo.isGooglePlay());
        intent.putExtra("updateUrl", downloadUrl);

        // The request code is the current time cut to int, so each run makes a distinct
        // PendingIntent instead of reusing an earlier one; FLAG_ONE_SHOT lets it fire once.
        PendingIntent contentIntent = PendingIntent.getBroadcast(helper.context, (int) System.currentTimeMillis(), intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        RemoteViews view = new RemoteViews(ApplicationEx.getInstance().getPackageName(), R.layout.layout_notify_common_one_line);
        view.setTextViewText(R.id.tv_notification_content, ResourceUtils.getString(R.string.notify_update_found_title));
        view.setTextViewText(R.id.tv_action, ResourceUtils.getString(R.string.notification_update));

        view.setImageViewResource(R.id.iv_icon, R.drawable.ic_security_center);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                helper.context).setSmallIcon(R.drawable.ico_notify_small)
                .setAutoCancel(true)
                .setContent(view)
                .setContentIntent(contentIntent);

        // Opens and closes an analytics session around the single event.
        Analytics.onStartSession(ApplicationEx.getInstance());
        Analytics.logEvent("升级提示-通知栏");
        Analytics.onEndSession(ApplicationEx.getInstance());

        // Fixed id 256, so a newer update notice replaces any earlier one still shown instead of
        // stacking.
        helper.notificationManager.notify(256, builder.build());
    }
}
