package com.elbelor.sdk.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elbelor.sdk.system.PreferenceHelper;

/**
 * Receives com.elbelor.sdk.push.NOTIFICATION_OPENED (a push notification or popup was opened):
 * stores the push and marks it as opened, brings the host app up and tells PushOpenSender, which
 * has the SDK send the push_open event.
 */
public class NotificationOpenedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		PushModel data = intent.getParcelableExtra(PushHelper.EXTRA_PUSH_DATA);
		if (data == null) {
			return;
		}
		PreferenceHelper.setPushData(context, data.toJson());
		PreferenceHelper.setPushOpenRequested(context);

		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (launch != null) {
			launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(launch);
		}
		context.sendBroadcast(new Intent(PushOpenSender.ACTION_NAME).setPackage(context.getPackageName()));
	}
}
