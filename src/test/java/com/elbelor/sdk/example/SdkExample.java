/*
 * Runs the example activity end to end in one test and prints what happened. It builds
 * ExampleHostActivity against a local test server, waits for two callbacks, launches the
 * interstitial from the intent the host started, and closes it through the close URL. It then
 * waits for the close callback and for the tracked event to reach the server, and prints the
 * callbacks, the visible text of both ad pages and every event received. The finally block stops
 * the SDK and server even when a wait fails.
 */
package com.elbelor.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.elbelor.sdk.SdkTestSupport;
import com.elbelor.sdk.VPInterstitialActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.SdkAdDocuments;

/**
 * Runs the SDK's example (ExampleHostActivity) against the stand-in server and prints what came back:
 * mvn -q -B test -Dtest=SdkExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SdkExample {
	@Test
	public void run() throws Exception {
		SdkTestSupport sdk = new SdkTestSupport(); // the stand-in server, and the SDK's hosts pointed at it
		SdkAdDocuments.install(sdk.server);
		// Both activities must be known to the package manager: the host so Robolectric can build
		// it, the interstitial so the SDK can start it.
		declare(ExampleHostActivity.class, VPInterstitialActivity.class);
		try {
			ExampleHostActivity host = Robolectric.buildActivity(ExampleHostActivity.class).setup().get();
			// Two results are expected from onStart's two requests, the interstitial and the
			// banner; the order they arrive in is not checked.
			SdkTestSupport.await("the interstitial and the banner", () -> host.results.size() >= 2);

			// Taken as the interstitial's intent, the only activity the host starts here.
			Intent started = shadowOf(host).getNextStartedActivity();
			Activity interstitial = Robolectric.buildActivity(VPInterstitialActivity.class, started).setup().get();
			WebView page = awaitPage(interstitial.getWindow().getDecorView());
			// The banner's page sits in the host's own window, because adPrepared made its
			// VPAdView the content view.
			WebView banner = awaitPage(host.getWindow().getDecorView());
			shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mraid://close"); // the ad's Close link
			// A third result is expected from closing the interstitial.
			SdkTestSupport.await("onClosedInterstitial", () -> host.results.size() >= 3);
			// The event tracked as level_up is looked for under the name u_level_up in the
			// server's log.
			SdkTestSupport.await("the tracked event", () -> names(sdk).contains("u_level_up"));

			System.out.println("== SDK example: what came back ==");
			for (String result : host.results) {
				System.out.println("callback: " + result);
			}
			System.out.println("interstitial shown: " + interstitial.getClass().getSimpleName() + ", page " + text(page));
			System.out.println("banner shown: VPAdView, page " + text(banner));
			for (JSONObject event : sdk.events()) {
				JSONObject values = event.optJSONObject("eventValues");
				System.out.println("stand-in got event: " + event.optString("eventName") + (values == null ? "" : " " + values));
			}
		} finally {
			sdk.stop();
		}
	}

	/** The host app's manifest declares its activity and the SDK's interstitial activity. */
	private static void declare(Class<?>... activities) {
		Application app = RuntimeEnvironment.getApplication();
		for (Class<?> activity : activities) {
			ActivityInfo info = new ActivityInfo();
			info.packageName = app.getPackageName();
			info.name = activity.getName();
			shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
		}
	}

	/**
	 * All received event names joined with spaces; a contains check on it is a substring test, not
	 * an exact name match.
	 */
	private static String names(SdkTestSupport sdk) {
		StringBuilder names = new StringBuilder();
		for (JSONObject event : sdk.events()) {
			names.append(event.optString("eventName")).append(' ');
		}
		return names.toString();
	}

	private static WebView awaitPage(View root) throws InterruptedException {
		WebView[] found = new WebView[1];
		// The assignment inside the condition keeps the found view for the return after the wait
		// ends.
		SdkTestSupport.await("an ad page", () -> (found[0] = findWebView(root)) != null && shadowOf(found[0]).getLastLoadDataWithBaseURL() != null);
		return found[0];
	}

	private static WebView findWebView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		// The instanceof check in the loop condition ends it at once for views that are not
		// groups.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView found = findWebView(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The visible words of an ad page. */
	private static String text(WebView page) {
		String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
		String body = html.substring(html.indexOf("<body"));
		return "\"" + body.replaceAll("(?s)<[^>]*>", " ").replaceAll("\\s+", " ").trim() + "\"";
	}
}
