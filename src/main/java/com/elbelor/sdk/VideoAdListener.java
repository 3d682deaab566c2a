package com.elbelor.sdk;

import android.app.Activity;

public interface VideoAdListener {
	/**
	 * Reason codes for a canceled or aborted video, numbered 0 to 3.
	 */
	int CANCEL_REASON_UNKNOWN = 0;
	int CANCEL_REASON_NETWORK_DISCONNECTED = 1;
	int CANCEL_REASON_INVALID_AD = 2;
	int CANCEL_REASON_CANCELED_DURING_PLAY = 3;

	/**
	 * Exception message strings, one for each reason code above.
	 */
	String EXCEPTION_MESSAGE_VIDEO_UNKNOWN = "VIDEO_UNKNOWN";
	String EXCEPTION_MESSAGE_VIDEO_INVALID_AD = "VIDEO_INVALID_AD";
	String EXCEPTION_MESSAGE_VIDEO_CANCELED = "VIDEO_CANCELED";
	String EXCEPTION_MESSAGE_VIDEO_NETWORK_DISCONNECTED = "VIDEO_NETWORK_DISCONNECTED";

	// callback method when the ad fails to load or is canceled.
	void onAborted(final String event, final int reason, final int code);
	
	// callback method when the video ad is canceled.
	void onCanceled(final String event, Activity activity, int reason);
	
	// callback method when an ad's video completed watching.
	void onCompletedWatching(final String event, String seq);
}
