/*
 * Robolectric tests that start the SDK against a local server and check the event requests it
 * receives. They cover install and session_start on init, custom and purchase events with their
 * fields, float formatting, and retries after failed replies. Each test gets a new SdkTestSupport,
 * stops it afterwards, and waits with SdkTestSupport.await before asserting.
 */
package com.elbelor.sdk;

import static org.junit.Assert.assertEquals;

import com.elbelor.sdk.system.PreferenceHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import standin.SdkStandInServer;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = android.app.Application.class)
public class ElbeLorEventsTest {
	private SdkTestSupport sdk;

	@Before
	public void setUp() throws Exception {
		sdk = new SdkTestSupport();
	}

	@After
	public void tearDown() {
		sdk.stop();
	}

	@Test
	public void initSendsInstallOnceAndSessionStart() throws Exception {
		sdk.startSdk();
		SdkTestSupport.await("install and session_start", () -> sdk.events("install").size() == 1
				&& sdk.events("session_start").size() == 1 && PreferenceHelper.hasSavedInstalled());

		// A second start after freshSdk must add a session_start but leave install at one, with
		// the install state saved by the first start still in place.
		SdkTestSupport.freshSdk();
		sdk.startSdk();
		SdkTestSupport.await("second session_start", () -> sdk.events("session_start").size() == 2);
		assertEquals(1, sdk.events("install").size());
		assertEquals(SdkTestSupport.CLIENT_ID, sdk.events("session_start").get(1).getString("clientId"));
	}

	@Test
	public void trackedEventsReachTheServerWithTheirFields() throws Exception {
		sdk.startSdk();
		Map<String, String> values = new HashMap<String, String>();
		values.put("level", "5");
		values.put("stage", "forest");
		// Custom event names arrive with a u_ prefix, as the awaited names show.
		ElbeLor.getInstance().trackEvent("level_up", values);
		ElbeLor.getInstance().trackPurchaseEvent("buy_gems", 1.99, "USD", "order-1", "gems-100");
		SdkTestSupport.await("both events", () -> sdk.events("u_level_up").size() == 1 && sdk.events("u_buy_gems").size() == 1);

		JSONObject levelUp = sdk.events("u_level_up").get(0);
		assertEquals("5", levelUp.getJSONObject("eventValues").getString("level"));
		assertEquals("forest", levelUp.getJSONObject("eventValues").getString("stage"));
		JSONObject purchase = sdk.events("u_buy_gems").get(0);
		assertEquals(1.99, purchase.getDouble("revenueAmount"), 0.0001);
		assertEquals("USD", purchase.getString("currency"));
		assertEquals("order-1", purchase.getString("orderId"));
		assertEquals("gems-100", purchase.getString("productId"));
	}

	@Test
	public void aFloatValueIsSentAsGiven() throws Exception {
		sdk.startSdk();
		ElbeLor.getInstance().trackEvent("score", 1.1f);
		SdkTestSupport.await("u_score", () -> sdk.events("u_score").size() == 1);
		// The string must be 1.1; widening 1.1f to double before formatting would give
		// 1.100000023841858.
		assertEquals("1.1", sdk.events("u_score").get(0).getString("eventValue"));
	}

	@Test
	public void aFailedEventIsRetriedThenSent() throws Exception {
		final AtomicInteger tries = new AtomicInteger();
		// The contains check comes first, so tries counts only requests carrying u_retried: the
		// first two get 503 and later ones 200.
		sdk.server.handle(SdkStandInServer.EVENT_PATH, request -> request.form().get("events").contains("u_retried") && tries.incrementAndGet() <= 2
				? new SdkStandInServer.Reply(503, "text/plain", "busy")
				: new SdkStandInServer.Reply(200, "text/plain", "OK"));
		sdk.startSdk();
		// Set after startSdk and before trackEvent, so this event's retries use the 100 ms
		// interval.
		ElbeLor.getInstance().getCore().getConfig().putEventRetryInterval(100);
		ElbeLor.getInstance().trackEvent("retried");

		SdkTestSupport.await("the third try", () -> sdk.events("u_retried").size() == 3);
		// Waits several retry intervals to show that the 200 reply ended the retries; the server
		// saw three requests, two refused and one accepted.
		Thread.sleep(500);
		assertEquals("no more tries after it was sent", 3, sdk.events("u_retried").size());
		assertEquals(3, tries.get());
	}
}
