/*
 * Turns an SDK push payload into what the user sees: a system notification when the type is
 * Notification, otherwise VPPopupActivity. Both carry the PushModel under EXTRA_PUSH_DATA. A
 * tapped notification reaches NotificationOpenedReceiver, which stores the push and sets the open
 * mark. handlePushOpenIfExists, called later with the SDK core, consumes that mark once: it sends
 * push_open, hands the target campaign to AdManager and opens the push's URLs when its action asks
 * for it.
 */
package com.elbelor.sdk.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.elbelor.sdk.AdManager;
import com.elbelor.sdk.ElbeLorCore;
import com.elbelor.sdk.LocaleMap;
import com.elbelor.sdk.VPPopupActivity;
import com.elbelor.sdk.request.PushOpenRequest;
import com.elbelor.sdk.system.PreferenceHelper;
import com.elbelor.sdk.util.SdkUtils;
import com.elbelor.sdk.util.StringUtils;
import com.elbelor.sdk.util.UrlUtils;
import com.elbelor.sdk.util.VPLog;

/**
 * Shows the SDK's push messages: a system notification for type Notification, VPPopupActivity
 * for the popup types. Opening one (NotificationOpenedReceiver) marks the push as opened;
 * handlePushOpenIfExists then sends one push_open event for it.
 */
public final class PushHelper {
	private static final String TAG = "PushHelper";
	public static final String ACTION_NOTIFICATION_OPENED = "com.elbelor.sdk.push.NOTIFICATION_OPENED";
	/**
	 * Extra key shared with NotificationOpenedReceiver and VPPopupActivity, which read the
	 * PushModel back from it.
	 */
	public static final String EXTRA_PUSH_DATA = "vp_push_data";
	public static final String EXTRA_PACKAGE_NAME = "vp_package_name";
	private static final String CHANNEL_ID = "elbelor_push";

	/**
	 * payload: "vp" = the PushModel JSON, "aps" = unused here. Returns false when the payload is
	 * not an SDK push or push is disabled; nothing is shown then.
	 */
	public static boolean treatPushMessage(Context context, Bundle payload) {
		// Only the "vp" entry matters; a null bundle or a missing entry counts as not an SDK push.
		String vp = payload == null ? null : payload.getString("vp");
		if (StringUtils.isEmpty(vp) || !PreferenceHelper.isPushEnabled(context)) {
			VPLog.v(TAG, "push not treated (no data or push disabled)");
			return false;
		}
		PushModel model = PushModel.fromJson(vp);
		// The host's message callback gets the raw JSON before anything is stored or shown.
		PushManager.callOnMessage(vp);
		PreferenceHelper.setPushData(context, model.toJson());
		// With showing turned off the push is still stored and the method still returns true.
		if (PushManager.getShowingNotificationEnabled()) {
			show(context, model);
		}
		return true;
	}

	/** Shows a message built by the host app: id is the notification id, type a PushModel.TYPE_*. */
	public static void showNotification(Context context, int id, String title, String body, String type) {
		// The campaign id is the given id as text, so notificationId turns it back into the same
		// number and a second call with that id replaces the first notification.
		PushModel model = new PushModel();
		model.setCampaignId(String.valueOf(id));
		model.setTargetCampaignId("");
		model.setTitle(title);
		model.setMessage(body);
		model.setType(type);
		model.setPositiveText(LocaleMap.OPEN.getLocalizedMessage(context));
		model.setPositiveAction("elbelor://open");
		model.setNegativeText(LocaleMap.CLOSE.getLocalizedMessage(context));
		model.setNegativeAction("elbelor://close");
		model.setAction("");
		model.setUrl1("");
		model.setUrl2("");
		model.setImageUrl("");
		show(context, model);
	}

	private static void show(Context context, PushModel model) {
		// Any type other than TYPE_NOTIFICATION, null included, opens the popup activity.
		if (PushModel.TYPE_NOTIFICATION.equals(model.getType())) {
			postNotification(context, model);
		} else {
			Intent popup = new Intent(context, VPPopupActivity.class);
			popup.putExtra(EXTRA_PUSH_DATA, model);
			// Needed because the context may be an application context, which cannot start an
			// activity in an existing task.
			popup.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(popup);
		}
	}

	private static void postNotification(Context context, PushModel model) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Made explicit with setClass so that only the SDK's own receiver gets the broadcast.
		Intent opened = new Intent(ACTION_NOTIFICATION_OPENED);
		opened.setClass(context, NotificationOpenedReceiver.class);
		opened.putExtra(EXTRA_PUSH_DATA, model);
		opened.putExtra(EXTRA_PACKAGE_NAME, context.getPackageName());
		int id = notificationId(model);
		// The notification id is also the request code, so each campaign keeps its own
		// PendingIntent, and FLAG_UPDATE_CURRENT swaps in the newest extras when the id repeats.
		PendingIntent contentIntent = PendingIntent.getBroadcast(context, id, opened, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			// Needed from API 26, where a notification without a channel is not shown; creating a
			// channel whose id already exists adds no second one.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Push", NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		// Sound always uses the default; lights and vibration use the defaults only when the app
		// has no custom setting for them.
		int defaults = Notification.DEFAULT_SOUND;
		if (PreferenceHelper.showNotificationLights(context)) {
			builder.setLights(PreferenceHelper.getNotificationLightsColor(context), PreferenceHelper.getNotificationLightsOnMs(context), PreferenceHelper.getNotificationLightsOffMs(context));
		} else {
			defaults |= Notification.DEFAULT_LIGHTS;
		}
		if (PreferenceHelper.useNotificationVibrate(context)) {
			builder.setVibrate(PreferenceHelper.getNotificationVibratePattern(context));
		} else {
			defaults |= Notification.DEFAULT_VIBRATE;
		}
		builder.setDefaults(defaults)
				.setSmallIcon(SdkUtils.getApplicationIcon(context).icon)
				.setTicker(model.getTitle() + " - " + model.getMessage())
				.setContentTitle(model.getTitle())
				.setContentText(model.getMessage())
				.setAutoCancel(true)
				.setContentIntent(contentIntent);
		// Posting with an id already shown replaces that notification.
		manager.notify(id, builder.build());
	}

	/**
	 * A numeric campaign id is used as it is, for example "1234" gives 1234. Other text uses its
	 * hashCode, and a null id uses the hashCode of "null", because parseInt(null) also throws
	 * NumberFormatException.
	 */
	private static int notificationId(PushModel model) {
		try {
			return Integer.parseInt(model.getCampaignId());
		} catch (NumberFormatException e) {
			return String.valueOf(model.getCampaignId()).hashCode();
		}
	}

	/** Sends push_open once for a push the user opened, then clears the mark. */
	public static void handlePushOpenIfExists(Context context, ElbeLorCore core) {
		if (!PreferenceHelper.isPushOpenRequested(context)) {
			return;
		}
		// The mark is cleared before the stored push is read, so a missing or unreadable push is
		// not tried again on the next call.
		PreferenceHelper.setPushOpenRequestHandled(context);
		PushModel model = PushModel.fromJson(PreferenceHelper.getPushData(context));
		if (model == null) {
			return;
		}
		new PushOpenRequest(model.getCampaignId()).send();
		if (AdManager.getInstance() != null) {
			AdManager.getInstance().setTargetCampaignId(model.getTargetCampaignId());
		}
		// URLs are opened only for a URL-open action; url2 is the fallback when url1 cannot be
		// handled.
		if (model.isUrlOpenAction()) {
			UrlUtils.openUrls(context, model.getUrl1(), model.getUrl2());
		}
	}
}
