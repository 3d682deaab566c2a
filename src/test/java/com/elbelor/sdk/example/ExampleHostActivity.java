/*
 * An example host activity: onCreate initializes the SDK and registers itself as listener; onStart
 * reports the start to the SDK, tracks a level_up event with one value, opens the html
 * interstitial and requests a banner; onStop reports the stop. Every callback appends a line to
 * results in arrival order, which SdkExample polls from the test thread. When a banner arrives,
 * adPrepared replaces the content view with a VPAdView showing the container's first ad.
 */
package com.elbelor.sdk.example;

import android.app.Activity;
import android.os.Bundle;

import com.elbelor.sdk.AdContainer;
import com.elbelor.sdk.AdDimension;
import com.elbelor.sdk.AdListener;
import com.elbelor.sdk.ElbeLor;
import com.elbelor.sdk.VPAdView;
import com.elbelor.sdk.VPPurchase;
import com.elbelor.sdk.VPReward;
import com.elbelor.sdk.ad.AdRequestOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The SDK's example: a host app's activity that uses the ad SDK and notes what comes back. */
public class ExampleHostActivity extends Activity implements ElbeLor.ElbeLorListener, AdListener {
	private static final String CLIENT_ID = "example-client";
	private static final String SECRET_KEY = "0123456789abcdef";

	/** What came back from the SDK, in order. */
	final List<String> results = Collections.synchronizedList(new ArrayList<String>());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// init returns the instance, so the listener is registered before onStart issues any
		// request whose callback would need it.
		ElbeLor.init(this, CLIENT_ID, SECRET_KEY).setListener(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		ElbeLor sdk = ElbeLor.getInstance();
		// Tells the SDK the host is visible before any request below is made.
		sdk.onStart(this);
		Map<String, String> values = new HashMap<String, String>();
		values.put("level", "5");
		// The name and values go to the SDK's event queue, later sent to the event host.
		sdk.trackEvent("level_up", values);
		// Opens the interstitial with no extra options; the result arrives as a callback.
		sdk.openInterstitial(this, "html", null);
		// This activity also serves as the AdListener, so adPrepared or adNotFound below receives
		// the banner result.
		sdk.requestAd(new AdRequestOptions.Builder(this, "banner", AdDimension.BANNER, this).build());
	}

	@Override
	protected void onStop() {
		// Reported before the activity's own stop runs, the reverse of the order in onStart.
		ElbeLor.getInstance().onStop(this);
		super.onStop();
	}

	// ElbeLor.ElbeLorListener: interstitial callbacks
	@Override public void onReadyToOpenInterstitial(ElbeLor sdk, String placement) { note("onReadyToOpenInterstitial " + placement); }
	@Override public void onClosedInterstitial(ElbeLor sdk, String placement) { note("onClosedInterstitial " + placement); }
	@Override public void onFailedToOpenInterstitial(ElbeLor sdk, String placement, String message) { note("onFailedToOpenInterstitial " + placement + ": " + message); }
	@Override public void onCachedInterstitial(ElbeLor sdk, String placement) { note("onCachedInterstitial " + placement); }
	@Override public void onFailedToCacheInterstitial(ElbeLor sdk, String placement, String message) { note("onFailedToCacheInterstitial " + placement + ": " + message); }
	@Override public void onRequestedOpen(ElbeLor sdk, String placement, String url) { note("onRequestedOpen " + placement + " " + url); }
	@Override public void onRequestedReward(ElbeLor sdk, String placement, ArrayList<VPReward> rewards) { note("onRequestedReward " + placement); }
	@Override public void onRequestedPurchase(ElbeLor sdk, String placement, VPPurchase purchase) { note("onRequestedPurchase " + placement); }
	@Override public void onCompleteConversion(ElbeLor sdk, String placement) { note("onCompleteConversion " + placement); }

	// AdListener: the requested ad is shown in a VPAdView
	@Override
	public void adPrepared(AdContainer ads) {
		// Reads ads.get(0), so it expects a container holding at least one ad.
		note("adPrepared " + ads.getPlacement() + ": " + ads.size() + " ad, contentSeq " + ads.get(0).getContentSeq());
		VPAdView adView = new VPAdView(this);
		// Replaces the whole content view, so each banner that arrives takes the place of the
		// previous one.
		setContentView(adView);
		adView.load(ads.get(0));
	}

	@Override
	public void adNotFound() {
		note("adNotFound");
	}

	/**
	 * The only place results is written; the list is synchronized because callbacks and the
	 * polling test may touch it at once.
	 */
	private void note(String result) {
		results.add(result);
	}
}
