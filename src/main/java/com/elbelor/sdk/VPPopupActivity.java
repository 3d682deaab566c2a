/*
 * Shows a received push message as a popup dialog over a dimmed background and posts a matching
 * status-bar notification. onCreate and onNewIntent both hand the intent to treatIntent, which
 * reads the PushModel and skips pushes whose unique key matches the last one stored in shared
 * preferences. Otherwise it records the key, builds the dialog and notifies. The dialog's buttons
 * carry action URIs: the SDK's own scheme either broadcasts the opened event or just closes, and
 * any other URI is opened with a view intent. The notification uses the campaign id as its id,
 * which onDestroy cancels.
 */
package com.elbelor.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elbelor.sdk.push.PushModel;
import com.elbelor.sdk.system.PreferenceHelper;
import com.elbelor.sdk.ui.view.drawable.EmbededBitmapDrawableUtil;
import com.elbelor.sdk.util.DipUtils;
import com.elbelor.sdk.util.SdkUtils;
import com.elbelor.sdk.util.VPLog;

public final class VPPopupActivity extends Activity {

	private static final String TAG = "VPPopupActivity";

	/**
	 * Filled and shown only by createPushPromotionView, which clears it first so a new intent
	 * replaces the previous dialog.
	 */
	private RelativeLayout contentLayout;
	
	/**
	 * The push currently handled; stays null when the first intent had none, so onDestroy then
	 * cancels nothing.
	 */
	private PushModel data;
	
	@SuppressLint("CommitPrefEdits")
	private void treatIntent(Intent inIntent) {
		PushModel data = inIntent.getParcelableExtra("vp_push_data");
		if (data == null) {
			this.finish();
			return;
		} else {
			// Stored before the repeat check because startMainActivity reads this field, not the
			// local.
			this.data = data;
		}
		
		RelativeLayout globalLayout = new RelativeLayout(this);
		globalLayout.setBackgroundColor(Color.parseColor("#99000000"));
		this.contentLayout = new RelativeLayout(this);
		// Content stays hidden until createPushPromotionView fills it, so the repeat-push path
		// shows no popup before it closes.
		this.contentLayout.setVisibility(View.GONE);
		globalLayout.addView(contentLayout, -1, -1);
		setContentView(globalLayout);
		SharedPreferences pref = PreferenceHelper.getSharedPreferences(this);
		String lastTimestamp = pref.getString("last_timestamp", "");
		VPLog.v(TAG, "lastTimestamp:" + lastTimestamp + ", PushTimestamp:" + data.getUniqueKey());
		// last_timestamp holds the unique key of the latest push shown; a repeat sends the
		// opened broadcast and closes.
		if (lastTimestamp.equals(data.getUniqueKey())){
			// This push was already shown
			this.startMainActivity();
			this.finish();
			return;
		} else {
			// commit writes synchronously, so the key is persisted before the dialog and
			// notification appear and a re-delivered copy is seen as a repeat.
			pref.edit().putString("last_timestamp", data.getUniqueKey()).commit();
			this.createPushPromotionView(this, data);
			showNotification(data);
		}
	}
	
	/**
	 * Broadcasts the opened action with the push and this package's name; it is the same intent
	 * the notification fires.
	 */
	private void startMainActivity() {
		Intent intent = new Intent("com.elbelor.sdk.push.NOTIFICATION_OPENED");
		intent.putExtra("vp_push_data", this.data);
		intent.putExtra("vp_package_name", this.getPackageName());
		this.sendBroadcast(intent);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		VPLog.v(TAG, "onNewIntent");
		this.treatIntent(intent);	
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		VPLog.v(TAG, "onCreate");
		Intent inIntent = getIntent();
		this.treatIntent(inIntent);	
	}
	
	private void showNotification(PushModel data) {
		Context appContext = this.getApplicationContext();
		NotificationManager notiman = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		Intent mainIntent = new Intent("com.elbelor.sdk.push.NOTIFICATION_OPENED");
		mainIntent.putExtra("vp_push_data", data);
		mainIntent.putExtra("vp_package_name", appContext.getPackageName());
		// The unique key is parsed as a long and narrowed to int for the request code, so separate
		// pushes keep separate PendingIntents; where codes match, FLAG_UPDATE_CURRENT replaces the
		// extras. A non-numeric key throws NumberFormatException, which is not caught here.
		PendingIntent contentIntent = PendingIntent.getBroadcast(appContext, (int)Long.parseLong(data.getUniqueKey()), mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		ApplicationInfo appInfo = SdkUtils.getApplicationIcon(appContext);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
		.setTicker(data.getTitle() + " - " + data.getMessage())
		.setSmallIcon(appInfo.icon)
		.setDefaults(NotificationCompat.DEFAULT_ALL)
		.setAutoCancel(true)
		.setContentTitle(data.getTitle())
		.setContentText(data.getMessage())
		.setContentIntent(contentIntent);

		Notification noti = builder.build();
		// The campaign id is the notification id, so a later push of the same campaign replaces
		// this notification and onDestroy cancels it by the same id.
		notiman.notify(Integer.parseInt(data.getCampaignId()), noti);
	}

	/**
	 * Sizes in this dialog are given as extra-high-density pixels and converted here for the
	 * current screen.
	 */
	private int SCALED(int px) {
		return DipUtils.fromXHighDensityPixel(px);
	}

	
	@SuppressLint("NewApi")
	private View createPushPromotionView(final Activity activity, final PushModel data){
		// Runs before any SCALED call in this method.
		DipUtils.init(activity);
		
		// Clear contents
		this.contentLayout.removeAllViews();

		Drawable frame = EmbededBitmapDrawableUtil.getEmbededDrawable(activity, "sdk_push_frame");
		LinearLayout layout2 = new LinearLayout(activity);
		layout2.setOrientation(LinearLayout.VERTICAL);
        if (Build.VERSION.SDK_INT < 16) {
            layout2.setBackgroundDrawable(frame);
        } else {
            layout2.setBackground(frame);
        }
		int layout2Padding = SCALED(39);
		layout2.setPadding(layout2Padding, layout2Padding, layout2Padding, layout2Padding);
		RelativeLayout titleLayout = new RelativeLayout(activity);
		// Fixed ids give the relative-layout rules an anchor: the title is placed right of, and
		// vertically aligned with, icon 1003.
		titleLayout.setId(1002);
		ImageView icon = new ImageView(activity);
		icon.setImageResource(SdkUtils.getApplicationIcon(activity).icon);
		icon.setId(1003);
		titleLayout.addView(icon, SCALED(96), SCALED(96));
		TextView titleView = new TextView(activity);
		titleView.setText(data.getTitle());
		titleView.setTextSize(20);
		titleView.setTextColor(Color.parseColor("#ffffff"));
		titleView.setGravity(Gravity.CENTER_VERTICAL);
		RelativeLayout.LayoutParams titleViewLP = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		titleViewLP.addRule(RelativeLayout.RIGHT_OF, 1003);
		titleViewLP.addRule(RelativeLayout.ALIGN_TOP, 1003);
		titleViewLP.addRule(RelativeLayout.ALIGN_BOTTOM, 1003);
		titleViewLP.setMargins(SCALED(26), 0, 0, 0);
		titleLayout.addView(titleView, titleViewLP);
		// -1 is MATCH_PARENT; the title row is 122 scaled pixels high, enough for the 96-pixel
		// icon.
		layout2.addView(titleLayout, -1, SCALED(122));
		
		// message
		TextView messageView = new TextView(activity);
		messageView.setText(data.getMessage());
		messageView.setTextSize(16);
		messageView.setTextColor(Color.parseColor("#ffffff"));
		LinearLayout.LayoutParams messageViewLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		int messageViewMargin = SCALED(24);
		messageViewLP.setMargins(0, messageViewMargin, 0, messageViewMargin);
		layout2.addView(messageView, messageViewLP);
		
		// buttons
		RelativeLayout buttonLayout = new RelativeLayout(activity);
		Drawable btn = EmbededBitmapDrawableUtil.getEmbededDrawable(activity, "sdk_button");
		Button positiveButton = new Button(activity);
		positiveButton.setTextSize(16);
		positiveButton.setTextColor(Color.parseColor("#dddddd"));
        if (Build.VERSION.SDK_INT < 16) {
            positiveButton.setBackgroundDrawable(btn);
        } else {
            positiveButton.setBackground(btn);
        }
		positiveButton.setText(data.getPositiveText());
		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				VPPopupActivity.this.executePushAction(data.getPositiveAction());	
			}
		});
		// Worked sizing: the 640-wide frame minus 39 padding on each side leaves 562, so the two
		// 270-wide buttons pinned left and right leave a 22-pixel gap, all before scaling.
		RelativeLayout.LayoutParams positiveButtonLP = new RelativeLayout.LayoutParams(SCALED(270), SCALED(80));
		positiveButtonLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		buttonLayout.addView(positiveButton, positiveButtonLP);

		Button negativeButton = new Button(activity);
		negativeButton.setTextSize(16);
		negativeButton.setTextColor(Color.parseColor("#dddddd"));
        if (Build.VERSION.SDK_INT < 16) {
            negativeButton.setBackgroundDrawable(btn);
        } else {
            negativeButton.setBackground(btn);
        }
		negativeButton.setText(data.getNegativeText());
		negativeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				VPPopupActivity.this.executePushAction(data.getNegativeAction());	
			}
		});
		RelativeLayout.LayoutParams negativeButtonLP = new RelativeLayout.LayoutParams(SCALED(270), SCALED(80));
		negativeButtonLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		buttonLayout.addView(negativeButton, negativeButtonLP);

		layout2.addView(buttonLayout, -1, -2);

		// -2 is WRAP_CONTENT, so the frame's height follows the title, message and buttons.
		RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams(SCALED(640), -2);
		param2.addRule(RelativeLayout.CENTER_IN_PARENT);
		layout2.setId(1001);
		this.contentLayout.addView(layout2, param2);
		this.contentLayout.setVisibility(View.VISIBLE);

		return this.contentLayout;
	}
	
	/**
	 * Hosts other than open and close under the SDK scheme do nothing and leave the popup showing.
	 * Any other URI goes to ACTION_VIEW and the popup then finishes.
	 */
	private void executePushAction(String action) {
		Uri uri = Uri.parse(action);
		if ("elbelor".equals(uri.getScheme())) {
			if ("open".equals(uri.getHost())) {
				this.startMainActivity();
				this.finish();
			} else if ("close".equals(uri.getHost())) {
				this.finish();
			}
		} else {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(browserIntent);
			this.finish();
		}
	}
	
	/**
	 * Cancelling here removes the notification when the popup goes away, whether through a button
	 * or back.
	 */
	@Override
	protected void onDestroy() {
		if (data != null){
			NotificationManager notiman = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
			notiman.cancel(Integer.parseInt(data.getCampaignId()));
		}		
		super.onDestroy();
	}
}
