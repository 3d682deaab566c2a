/*
 * Robolectric tests for ElbeLor.treatPushMessage, with the SDK started before each test. push
 * builds the payload: a vp string holding the campaign JSON and an empty aps object. The tests
 * check four cases. A Notification type is posted under the campaign id, and a Popup_Normal type
 * starts VPPopupActivity, whose Open button sends exactly one push_open. Nothing is shown while
 * push is disabled, and a second popup for the same push finishes at once.
 */
package com.elbelor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.elbelor.sdk.push.NotificationOpenedReceiver;
import com.elbelor.sdk.push.PushHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = android.app.Application.class)
public class ElbeLorPushTest {
	private SdkTestSupport sdk;
	private Application app;

	@Before
	public void setUp() throws Exception {
		sdk = new SdkTestSupport();
		app = RuntimeEnvironment.getApplication();
		sdk.startSdk();
	}

	@After
	public void tearDown() {
		sdk.stop();
	}

	/**
	 * Only type and campaignId vary; the title, message and button texts are fixed values that the
	 * tests look for.
	 */
	private static Bundle push(String type, String campaignId) throws Exception {
		JSONObject vp = new JSONObject()
				.put("positiveAction", "elbelor://open").put("negativeAction", "elbelor://close")
				.put("title", "Sale today").put("type", type).put("message", "Everything half price")
				.put("positiveText", "Open").put("negativeText", "Close")
				.put("campaignId", campaignId).put("targetCampaignId", "77")
				.put("timestamp", String.valueOf(System.currentTimeMillis())).put("custom", false)
				.put("action", "").put("url1", "").put("url2", "").put("imageUrl", "")
				.put("imageWidth", 0).put("imageHeight", 0);
		Bundle payload = new Bundle();
		// vp travels as a JSON string, not as a nested Bundle.
		payload.putString("vp", vp.toString());
		payload.putString("aps", "{}");
		return payload;
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void notificationTypePostsANotification() throws Exception {
		// The notification is posted under the campaign id, 1234, which the lookup below relies
		// on.
		assertTrue(ElbeLor.treatPushMessage(app, push("Notification", "1234")));

		Notification notification = shadowOf(notifications()).getNotification(1234);
		assertNotNull(notification);
		assertEquals("Sale today", shadowOf(notification).getContentTitle().toString());
		assertEquals("Everything half price", shadowOf(notification).getContentText().toString());
	}

	@Test
	public void popupOpenButtonSendsOnePushOpen() throws Exception {
		Intent opened = new Intent(PushHelper.ACTION_NOTIFICATION_OPENED);
		// Registers the receiver only when the package manager finds none for the action, so a
		// declared receiver is not doubled.
		if (app.getPackageManager().queryBroadcastReceivers(opened, 0).isEmpty()) {
			// the host app's manifest declares this receiver; without a manifest it is registered here
			app.registerReceiver(new NotificationOpenedReceiver(), new IntentFilter(PushHelper.ACTION_NOTIFICATION_OPENED));
		}
		assertTrue(ElbeLor.treatPushMessage(app, push("Popup_Normal", "555")));

		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(VPPopupActivity.class.getName(), started.getComponent().getClassName());
		VPPopupActivity popup = Robolectric.buildActivity(VPPopupActivity.class, started).setup().get();
		// The button is found by its text, Open, which is the positiveText of the payload.
		findButton(popup.getWindow().getDecorView(), "Open").performClick();

		SdkTestSupport.await("push_open", () -> sdk.events("push_open").size() == 1);
		// dspCampaignId carries the payload's campaign id, 555.
		assertEquals("555", sdk.events("push_open").get(0).getString("dspCampaignId"));
		// Sleeps, then runs the main looper's pending work so that a late second push_open would
		// show up before the count is checked again.
		Thread.sleep(300);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(1, sdk.events("push_open").size());
	}

	@Test
	public void nothingIsShownWithPushDisabled() throws Exception {
		ElbeLor.setPushEnable(app, false);

		// While push is disabled treatPushMessage returns false for both types, and neither a
		// notification nor an activity results.
		assertFalse(ElbeLor.treatPushMessage(app, push("Notification", "1")));
		assertFalse(ElbeLor.treatPushMessage(app, push("Popup_Normal", "2")));
		assertEquals(0, shadowOf(notifications()).size());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void aPopupForAPushAlreadyShownClosesItself() throws Exception {
		// The first popup is built and set up from the started intent; a second one built from the
		// same intent must finish during setup.
		assertTrue(ElbeLor.treatPushMessage(app, push("Popup_Normal", "556")));
		Intent started = shadowOf(app).getNextStartedActivity();
		Robolectric.buildActivity(VPPopupActivity.class, started).setup();

		VPPopupActivity repeat = Robolectric.buildActivity(VPPopupActivity.class, started).setup().get();
		assertTrue(repeat.isFinishing());
	}

	/**
	 * Depth-first search of the view tree for the first Button whose text equals text; returns
	 * null when none matches.
	 */
	private static Button findButton(View view, String text) {
		if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
			return (Button) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button found = findButton(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
