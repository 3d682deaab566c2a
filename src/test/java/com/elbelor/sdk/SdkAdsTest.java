/*
 * Robolectric tests that drive the ad SDK through its public singleton against a local HTTP server
 * answering with prepared ad documents. Each test checks one or more of these: callbacks on a
 * recording listener, requests the server logged, intents the host activity started, and the HTML
 * loaded into ad web views. setUp builds a fresh server and SDK, declares the SDK activities and
 * registers the listener, and tearDown stops both so one test's session does not leak into the
 * next. Asynchronous work is waited on through SdkTestSupport.await, which idles the main looper
 * and polls a condition for up to 10 seconds. A few tests call lower layers directly: VAST parsing
 * and tracking, HTML generation, screen orientation, embedded drawables and view construction.
 */
package com.elbelor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.MutableContextWrapper;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.elbelor.sdk.ad.Ad;
import com.elbelor.sdk.ad.AdRequestOptions;
import com.elbelor.sdk.ad.Asset;
import com.elbelor.sdk.ad.Impression;
import com.elbelor.sdk.ad.vast.CompanionAd;
import com.elbelor.sdk.ad.vast.Creative;
import com.elbelor.sdk.ad.vast.LinearAd;
import com.elbelor.sdk.ad.vast.Tracking;
import com.elbelor.sdk.ad.vast.Vast;
import com.elbelor.sdk.ad.vast.VastAd;
import com.elbelor.sdk.ad.vast.VastUtils;
import com.elbelor.sdk.ad.vast.VideoAd;
import com.elbelor.sdk.system.ScreenInfo;
import com.elbelor.sdk.ui.view.MraidView;
import com.elbelor.sdk.ui.view.PlayerView;
import com.elbelor.sdk.ui.view.drawable.EmbededBitmapDrawableUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.SdkAdDocuments;
import standin.SdkStandInServer;

/** Ads served by the stand-in ad server (stubs/standin/ads), shown through the public ElbeLor API. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = android.app.Application.class)
public class SdkAdsTest {
	/**
	 * Replaced in setUp for every test; it owns the server whose request log the assertions read.
	 */
	private SdkTestSupport sdk;
	/**
	 * The activity from startSdk, used as the context for SDK calls and as the activity whose
	 * started intents awaitStarted drains.
	 */
	private Activity host;
	/**
	 * JUnit 4 makes a new instance of the class for each test method, so the recorded lists start
	 * empty in every test.
	 */
	private final RecordingListener listener = new RecordingListener();

	@Before
	public void setUp() throws Exception {
		sdk = new SdkTestSupport();
		// Loads the ad documents the placements below are answered from into this test's server.
		SdkAdDocuments.install(sdk.server);
		// The host app declares the SDK's activities (video ads are dropped when VPVideoActivity is not declared).
		Application app = RuntimeEnvironment.getApplication();
		// Robolectric only resolves activities the package manager knows, so each SDK activity is
		// registered as if declared in the host manifest.
		for (Class<?> activity : new Class<?>[] { VPInterstitialActivity.class, VPNativeInterstitialActivity.class, VPVideoActivity.class }) {
			ActivityInfo info = new ActivityInfo();
			info.packageName = app.getPackageName();
			info.name = activity.getName();
			shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
		}
		// Runs init and onStart on a new host activity.
		host = sdk.startSdk();
		// Set after startSdk because SdkTestSupport's constructor swapped in a new singleton; a
		// listener set on an earlier instance would never be called.
		ElbeLor.getInstance().setListener(listener);
	}

	@After
	public void tearDown() {
		// Ends the SDK session before the server goes down, so no request of this test reaches a
		// stopped server or the next test's one.
		sdk.stop();
	}

	@Test
	public void openInterstitialShowsTheServedHtmlAdAndCloseCallsBack() throws Exception {
		// openInterstitial does not build the activity itself; it starts an intent, which
		// awaitStarted picks from the host's started-activity queue.
		ElbeLor.getInstance().openInterstitial(host, "html");
		Intent intent = awaitStarted(VPInterstitialActivity.class);
		assertEquals(Collections.singletonList("html"), listener.ready);
		// The first ad request must carry the placement as its query parameter.
		assertEquals("html", sdk.server.requests("/mimp").get(0).queryParams().get("placement"));

		// Robolectric never launches a started activity on its own, so the test builds one from
		// the captured intent to see what it shows.
		ActivityController<VPInterstitialActivity> controller = Robolectric.buildActivity(VPInterstitialActivity.class, intent).setup();
		final VPInterstitialActivity activity = controller.get();
		final MraidView mraidView = awaitLoadedMraidView(activity.getWindow().getDecorView());
		// The HTML the ad page was given through loadDataWithBaseURL.
		String html = shadowOf(mraidView).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("Stand-in interstitial ad"));
		// Impression.generateHtml must have replaced the template's asset placeholders with the
		// ad's asset addresses.
		assertFalse("asset placeholders are filled in", html.contains("${logo}") || html.contains("${banner}"));

		// Simulates the page navigating to the close URL, as the ad's own close link would.
		shadowOf(mraidView).getWebViewClient().shouldOverrideUrlLoading(mraidView, "mraid://close");
		SdkTestSupport.await("onClosedInterstitial", () -> listener.closed.contains("html"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void cachedInterstitialIsReportedAndOpensAfterValidation() throws Exception {
		// Caching fetches the ad without opening anything; the cached callback is the signal that
		// it is stored.
		ElbeLor.getInstance().cacheInterstitial(host, "html");
		SdkTestSupport.await("onCachedInterstitial", () -> listener.cached.contains("html"));
		assertTrue(ElbeLor.getInstance().hasCachedInterstitial("html"));

		ElbeLor.getInstance().openInterstitial(host, "html");
		awaitStarted(VPInterstitialActivity.class);
		// A second request would mean the open ignored the cache; exactly one proves the stored ad
		// was used.
		assertEquals("served from the cache", 1, sdk.server.requests("/mimp").size());
		// Opening a cached ad must first check it with the validation endpoint, once.
		assertEquals(1, sdk.server.requests("/aim-api/liveAdList/validate/S1001").size());
	}

	@Test
	public void cachedVastInterstitialIsReportedAndFound() throws Exception {
		ElbeLor.getInstance().cacheInterstitial(host, "video");
		SdkTestSupport.await("onCachedInterstitial", () -> listener.cached.contains("video"));
		assertTrue(ElbeLor.getInstance().hasCachedInterstitial("video"));
	}

	@Test
	public void requestAdWithoutListenerDoesNotCrash() throws Exception {
		// Listener-less request first; it must finish without throwing.
		ElbeLor.getInstance().requestAd(new AdRequestOptions.Builder(host, "empty", AdDimension.BANNER, null).build());
		RecordingAdListener adListener = new RecordingAdListener();
		ElbeLor.getInstance().requestAd(new AdRequestOptions.Builder(host, "empty", AdDimension.BANNER, adListener).build());
		// Waiting on the second request's adNotFound gives the first one time to go through the
		// same path.
		SdkTestSupport.await("adNotFound", () -> adListener.notFound);
	}

	@Test
	public void nativeInterstitialAdOpensTheNativeActivity() throws Exception {
		ElbeLor.getInstance().openInterstitial(host, "native");
		Intent intent = awaitStarted(VPNativeInterstitialActivity.class);

		final VPNativeInterstitialActivity activity = Robolectric.buildActivity(VPNativeInterstitialActivity.class, intent).setup().get();
		final ViewGroup content = activity.findViewById(android.R.id.content);
		// Stops on either outcome, a built layout or a finished activity, so a failed image lookup
		// ends the wait instead of timing out.
		SdkTestSupport.await("the image layout", () -> content.getChildCount() > 0 || activity.isFinishing());
		// Tells the two outcomes apart: the activity finishes only when the image is missing.
		assertFalse("the ad's image was found in the asset cache", activity.isFinishing());
	}

	@Test
	public void backBeforeTheNativeImageIsDecodedBuildsNoLayoutAndClosesOnce() throws Exception {
		ElbeLor.getInstance().openInterstitial(host, "native");
		Intent intent = awaitStarted(VPNativeInterstitialActivity.class);
		// the decode waits in the AsyncTask queue until the user has pressed back
		CountDownLatch backPressed = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs its tasks one at a time, so this blocking task keeps the image
		// decode queued by the activity from starting until the latch is released.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				backPressed.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		VPNativeInterstitialActivity activity = Robolectric.buildActivity(VPNativeInterstitialActivity.class, intent).setup().get();
		// Finishing here means back was pressed while the decode was still queued.
		activity.finish(); // back: the ad sits above its host, so back finishes it
		backPressed.countDown();
		CountDownLatch decoded = new CountDownLatch(1);
		// Queued after everything before it, so when this latch opens the decode has also run.
		AsyncTask.SERIAL_EXECUTOR.execute(decoded::countDown);
		assertTrue(decoded.await(10, TimeUnit.SECONDS));
		// Runs the decode's result handler on the main thread; it must see the finished activity
		// and add no views.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(0, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
		// Exactly one close callback: back and the decode result must not each report a close.
		assertEquals(Collections.singletonList("native"), listener.closed);
	}

	@Test
	public void requestAdDeliversAnAdThatLoadsIntoAVPAdView() throws Exception {
		RecordingAdListener adListener = new RecordingAdListener();
		ElbeLor.getInstance().requestAd(new AdRequestOptions.Builder(host, "banner", AdDimension.BANNER, adListener).build());
		SdkTestSupport.await("adPrepared", () -> adListener.container != null);
		// One ad per container for this placement.
		assertEquals(1, adListener.container.size());

		VPAdView adView = new VPAdView(host);
		host.setContentView(adView);
		// The container is only data; loading it into a VPAdView is what creates the MraidView and
		// its page.
		adView.load(adListener.container.get(0));
		MraidView mraidView = awaitLoadedMraidView(adView);
		assertTrue(shadowOf(mraidView).getLastLoadDataWithBaseURL().data.contains("Stand-in interstitial ad"));
	}

	@Test
	public void aSecondAdLoadedIntoAVPAdViewReplacesTheFirst() throws Exception {
		// Maps banner2 to a different document, so the two ads' pages can be told apart.
		SdkAdDocuments.servePlacement("banner2", "native.xml");
		RecordingAdListener first = new RecordingAdListener();
		RecordingAdListener second = new RecordingAdListener();
		ElbeLor.getInstance().requestAd(new AdRequestOptions.Builder(host, "banner", AdDimension.BANNER, first).build());
		ElbeLor.getInstance().requestAd(new AdRequestOptions.Builder(host, "banner2", AdDimension.BANNER, second).build());
		SdkTestSupport.await("adPrepared", () -> first.container != null && second.container != null);

		VPAdView adView = new VPAdView(host);
		host.setContentView(adView);
		adView.load(first.container.get(0));
		// The first page must be fully loaded before the second load, so the test checks
		// replacement rather than a race between two loads.
		awaitLoadedMraidView(adView);
		adView.load(second.container.get(0));
		MraidView mraidView = awaitLoadedMraidView(adView);
		// The view found after the second load must not still show the first ad's page.
		assertFalse(shadowOf(mraidView).getLastLoadDataWithBaseURL().data.contains("Stand-in interstitial ad"));
	}

	@Test
	public void vastAdParsesAndItsTrackingReachesTheServer() throws Exception {
		LinearAd linear = requestVastLinear("video");
		// Duration is in milliseconds, so 2000 is a 2 s video.
		assertEquals(2000, linear.duration);
		assertEquals("creative-linear-1", linear.getCreativeAdId());
		assertTrue(linear.getFirstMediaFile().src.endsWith("/ads/video.mp4"));

		// Start is sent twice, here and after the progress calls, to check that only one start
		// request goes out.
		VastUtils.sendTrackingEvent(host, linear, Tracking.Event.Start, 0);
		// Positions 500, 1000 and 1600 of 2000 ms are 25 %, 50 % and 80 % of the video; with the
		// Start calls they are expected to produce the six tracker requests the loop waits for.
		linear.checkVideoPlayingRate(host, 500, 2000);
		linear.checkVideoPlayingRate(host, 1000, 2000);
		linear.checkVideoPlayingRate(host, 1600, 2000);
		linear.checkVideoPlayingRate(host, 0, 0);
		VastUtils.sendTrackingEvent(host, linear, Tracking.Event.Start, 0);
		for (String event : new String[] { "start", "firstQuartile", "midpoint", "progress1s", "thirdQuartile", "complete" }) {
			awaitRequest("/track/" + event);
		}
		// Lets any duplicate tracker request reach the server before counting.
		Thread.sleep(200);
		assertEquals("start is sent once", 1, sdk.server.requests("/track/start").size());
		// The quartile tracker also goes out once, even though later positions are past 25 %.
		assertEquals(1, sdk.server.requests("/track/firstQuartile").size());
	}

	@Test
	public void vastInterstitialPlaysInThePlayerAndSendsItsTracking() throws Exception {
		// ShadowMediaPlayer needs media info registered for a data source before it can play it:
		// here a 2000 ms duration and no preparation delay, under the same address the VAST
		// document gives.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sdk.server.baseUrl() + "/ads/video.mp4"), new ShadowMediaPlayer.MediaInfo(2000, 0));
		ElbeLor.getInstance().openInterstitial(host, "video");
		Intent intent = awaitStarted(VPInterstitialActivity.class);
		// Building and showing the activity starts the player; the trackers below come from that
		// playback.
		Robolectric.buildActivity(VPInterstitialActivity.class, intent).setup();
		awaitRequest("/track/creativeView");
		awaitRequest("/track/impression");
	}

	@Test
	public void vastWrapperIsFollowedAndItsTrackersSentToo() throws Exception {
		LinearAd linear = requestVastLinear("video_wrapper");
		// The wrapper's inner VAST document must have been fetched from the server.
		awaitRequest("/ads/vast.xml");
		VastUtils.sendTrackingEvent(host, linear, Tracking.Event.Start, 0);
		awaitRequest("/track/start");
		// A wrapped ad sends its own tracker and the wrapper's for the same event.
		awaitRequest("/track/wrapper/start");
	}

	@Test
	public void noFillFallsThroughThePassbacksToFailure() throws Exception {
		ElbeLor.getInstance().openInterstitial(host, "nofill");
		// The failure callback is the end of the passback chain, reached only after every
		// placement came back empty.
		SdkTestSupport.await("onFailedToOpenInterstitial", () -> listener.failed.contains("nofill"));
		List<String> placements = new ArrayList<String>();
		for (SdkStandInServer.Request request : sdk.server.requests("/mimp")) {
			placements.add(request.queryParams().get("placement"));
		}
		// Requests in order: the placement asked for, then its passback, each requested once.
		assertEquals(java.util.Arrays.asList("nofill", "nofill_passback"), placements);
		// No ready callback may fire on any step of a failed chain.
		assertTrue(listener.ready.isEmpty());
	}

	@Test
	public void playerAndPushImagesAreEmbedded() {
		for (String name : new String[] { "sdk_video_launch", "sdk_video_getapp", "sdk_video_replay_small", "sdk_video_play_small",
				"sdk_video_pause_small", "sdk_video_volume_on", "sdk_video_volume_off", "sdk_video_fullscreen",
				"sdk_video_fullscreen_exit", "sdk_push_frame", "sdk_button" }) {
			// Each name must resolve to an embedded image; a positive intrinsic width shows it was
			// decoded, not only found.
			Drawable drawable = EmbededBitmapDrawableUtil.getEmbededDrawable(host, name);
			assertNotNull(name, drawable);
			assertTrue(name, drawable.getIntrinsicWidth() > 0);
		}
		// A name ending in .9 must come back as a nine-patch drawable, not a plain bitmap.
		Drawable button = EmbededBitmapDrawableUtil.getEmbededDrawable(host, "sdk_video_button.9");
		assertTrue(button instanceof NinePatchDrawable);
	}

	@Test
	public void aSecondInterstitialIntentShowsItsAd() throws Exception {
		ElbeLor.getInstance().openInterstitial(host, "html");
		ActivityController<VPInterstitialActivity> controller = Robolectric.buildActivity(VPInterstitialActivity.class, awaitStarted(VPInterstitialActivity.class)).setup();
		View decor = controller.get().getWindow().getDecorView();
		// The page of the first ad, kept to compare with the view shown after the new intent.
		MraidView first = awaitLoadedMraidView(decor);

		ElbeLor.getInstance().openInterstitial(host, "html");
		// Delivers the second intent to the running activity through onNewIntent instead of
		// building a new activity.
		controller.newIntent(awaitStarted(VPInterstitialActivity.class));
		// The view found after the new intent must be a different MraidView; the same instance
		// would mean the old ad is still shown.
		assertNotSame("the new ad is shown, not the old one", first, awaitLoadedMraidView(decor));
	}

	@Test
	public void aVideoRejectedByValidationCanBeTriedAgain() throws Exception {
		// Validation answers false, so each video attempt below is rejected and canceled.
		sdk.server.respond("/aim-api/liveAdList/validate/", 200, "text/plain", "false");
		final List<Integer> canceled = Collections.synchronizedList(new ArrayList<Integer>());
		VideoAdListener videoListener = new VideoAdListener() {
			@Override public void onAborted(String event, int reason, int code) { }
			@Override public void onCanceled(String event, Activity activity, int reason) { canceled.add(reason); }
			@Override public void onCompletedWatching(String event, String seq) { }
		};
		// The second round checks that a rejected attempt leaves nothing behind that stops a later
		// attempt from reaching onCanceled.
		for (int i = 1; i <= 2; i++) {
			VPVideoActivity.validateAndInvoke(null, host, "html", sdk.server.baseUrl() + "/ads/video.mp4", "watch-S1001", "S1001", 0, true, false, false, videoListener);
			// A final copy of the loop count for the lambda.
			final int expected = i;
			SdkTestSupport.await("onCanceled #" + i, () -> canceled.size() == expected);
		}
	}

	@Test
	public void anAssetAddressWithADollarSignIsInsertedAsIs() {
		Ad ad = new Ad("html", AdDimension.INTERSTITIAL);
		// The template references the asset by its id, which must match the asset's setId value.
		ad.setTemplate("<img src=\"${banner}\"/>");
		Asset asset = new Asset();
		asset.setId("banner");
		asset.setSrc("http://example.invalid/a$1.png");
		ad.getAssetList().add(asset);
		// As a replacement string in String.replaceAll, $1 would be read as a group reference; the
		// expected output keeps the address exactly as given.
		assertEquals("<img src=\"http://example.invalid/a$1.png\"/>", Impression.generateHtml(ad));
	}

	@Test
	public void vastWithADoctypeStillParses() throws Exception {
		// A DOCTYPE declaration before the root element must not stop the parser.
		Vast vast = new Vast(new StringReader("<?xml version=\"1.0\"?><!DOCTYPE VAST><VAST version=\"3.0\"><Ad id=\"1\"><InLine><AdTitle>t</AdTitle></InLine></Ad></VAST>"), "video", AdDimension.MEDIUM_RECTANGLE);
		assertEquals("t", vast.adList.get(0).adTitle);
	}

	@Test
	public void theShownOrientationIsRequestedBack() {
		// Reverse landscape on a phone; plain portrait on a tablet, whose portrait is rotation 270.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, orientationAt("land", Surface.ROTATION_180));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, orientationAt("port", Surface.ROTATION_270));
	}

	@Test
	public void customActionParamWithoutValueDoesNotCrash() {
		// The null arguments are enough to build the view for a URL check; no page is loaded.
		MraidView view = new MraidView(null, host, "html", 0, null);
		// A params value without an equals sign must still be handled, shown by the client
		// returning true.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "mraid://customAction?action=a&params=flag"));
	}

	@Test
	public void playerBuildsOverAHardwareAcceleratedActivity() {
		// The flag goes on the host window before the player is built over a context wrapper
		// around that host.
		host.getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		// Passes as long as the constructor does not throw.
		new PlayerView(new MutableContextWrapper(host));
	}

	/**
	 * Builds a fresh activity under the given resource qualifiers, sets the display's rotation,
	 * and returns what ScreenInfo derives from both; qualifiers are set first because a built
	 * activity keeps the configuration it was created with.
	 */
	private static int orientationAt(String qualifiers, int rotation) {
		RuntimeEnvironment.setQualifiers(qualifiers);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ShadowDisplay display = Shadow.extract(activity.getWindowManager().getDefaultDisplay());
		display.setRotation(rotation);
		return ScreenInfo.getScreenOrientation(activity);
	}

	/**
	 * Requests a VAST ad as a medium rectangle and checks its shape on the way: exactly one ad
	 * with one creative list, holding a linear ad and a 320 by 480 companion. In the loop the last
	 * creative with a linear ad wins, and the first companion of the last creative that has
	 * companions; the linear ad is returned for tracking tests.
	 */
	private LinearAd requestVastLinear(String placement) throws Exception {
		RecordingAdListener adListener = new RecordingAdListener();
		ElbeLor.getInstance().requestAd(new AdRequestOptions.Builder(host, placement, AdDimension.MEDIUM_RECTANGLE, adListener).build());
		SdkTestSupport.await("adPrepared", () -> adListener.container != null);
		Ad ad = adListener.container.get(0);
		assertTrue(ad instanceof VastAd);
		Vast vast = ((VastAd) ad).getVastObject();
		assertEquals(1, vast.adList.size());
		VideoAd videoAd = vast.adList.get(0);
		assertEquals("Stand-in video", videoAd.adTitle);
		assertEquals(1, videoAd.creativeList.size());
		LinearAd linear = null;
		CompanionAd companion = null;
		for (Creative creative : videoAd.creativeList.get(0)) {
			if (creative.linearAd != null) {
				linear = creative.linearAd;
			}
			if (!creative.companionAds.isEmpty()) {
				companion = creative.companionAds.get(0);
			}
		}
		assertNotNull(linear);
		assertNotNull(companion);
		assertEquals(320, companion.width);
		assertEquals(480, companion.height);
		return linear;
	}

	/**
	 * Drains the host's started-activity queue on every poll, keeping the last intent whose
	 * component is the given class. Intents for other activities are taken off the queue and
	 * dropped, so a later call does not see them again. Returns only once a match was seen, or
	 * fails after the await timeout.
	 */
	private Intent awaitStarted(Class<?> activity) throws InterruptedException {
		final Intent[] found = new Intent[1];
		final String name = new ComponentName(host, activity).getClassName();
		SdkTestSupport.await(activity.getSimpleName() + " started", () -> {
			Intent next;
			// getNextStartedActivity removes each intent it returns, so the loop ends when the
			// queue is empty.
			while ((next = shadowOf(host).getNextStartedActivity()) != null) {
				if (next.getComponent() != null && name.equals(next.getComponent().getClassName())) {
					found[0] = next;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	private void awaitRequest(final String path) throws InterruptedException {
		// Passes as soon as the server has logged at least one request on exactly this path.
		SdkTestSupport.await(path, () -> !sdk.server.requests(path).isEmpty());
	}

	/**
	 * Polls until a MraidView exists under the root and has been given HTML; a view that exists
	 * but has loaded nothing yet does not count.
	 */
	private static MraidView awaitLoadedMraidView(final View root) throws InterruptedException {
		final MraidView[] found = new MraidView[1];
		SdkTestSupport.await("the ad page", () -> {
			found[0] = findMraidView(root);
			return found[0] != null && shadowOf(found[0]).getLastLoadDataWithBaseURL() != null;
		});
		return found[0];
	}

	/**
	 * Depth-first in child order, returning the first MraidView met, or null if none.
	 */
	private static MraidView findMraidView(View view) {
		if (view instanceof MraidView) {
			return (MraidView) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				MraidView found = findMraidView(group.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Fields are volatile because the SDK sets them from its callbacks while the test thread reads
	 * them in await polls.
	 */
	static final class RecordingAdListener implements AdListener {
		volatile AdContainer container;
		volatile boolean notFound;

		@Override
		public void adPrepared(AdContainer adContainer) {
			container = adContainer;
		}

		@Override
		public void adNotFound() {
			notFound = true;
		}
	}

	/**
	 * Lists are synchronized because callbacks may add while the test thread reads.
	 */
	static final class RecordingListener implements ElbeLor.ElbeLorListener {
		final List<String> ready = Collections.synchronizedList(new ArrayList<String>());
		final List<String> cached = Collections.synchronizedList(new ArrayList<String>());
		final List<String> closed = Collections.synchronizedList(new ArrayList<String>());
		final List<String> failed = Collections.synchronizedList(new ArrayList<String>());

		@Override public void onReadyToOpenInterstitial(ElbeLor sdk, String placement) { ready.add(placement); }
		@Override public void onRequestedOpen(ElbeLor sdk, String placement, String url) { }
		@Override public void onRequestedReward(ElbeLor sdk, String placement, ArrayList<VPReward> rewards) { }
		@Override public void onRequestedPurchase(ElbeLor sdk, String placement, VPPurchase purchase) { }
		@Override public void onCachedInterstitial(ElbeLor sdk, String placement) { cached.add(placement); }
		/**
		 * Failures to cache and to open share one list, so a test cannot tell them apart by this
		 * list alone.
		 */
		@Override public void onFailedToCacheInterstitial(ElbeLor sdk, String placement, String message) { failed.add(placement); }
		@Override public void onClosedInterstitial(ElbeLor sdk, String placement) { closed.add(placement); }
		@Override public void onFailedToOpenInterstitial(ElbeLor sdk, String placement, String message) { failed.add(placement); }
		@Override public void onCompleteConversion(ElbeLor sdk, String placement) { }
	}
}
