package com.elbelor.sdk.ad.vast;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A VAST Linear: the video itself, its tracking events and click-through.
 */
public class LinearAd {
	public static class MediaFile {
		public String src;
		/** Still image shown before playing; read from the non-standard MediaFile@poster. */
		public String poster;
		public int width;
		public int height;
		public boolean scalable;
		String type;
	}

	/** Duration in ms. */
	public int duration;
	/** Click-throughs that lead to an app store, so the player offers "get app". */
	public Collection<String> downloadableThroughs = new ArrayList<>();

	String creativeAdId;
	String clickThrough;
	final List<String> clickTrackings = new ArrayList<>();
	final List<MediaFile> mediaFiles = new ArrayList<>();
	final List<Tracking> trackings = new ArrayList<>();
	/** The ad this linear belongs to, for the wrappers' tracking URLs. */
	VideoAd videoAd;

	public String getCreativeAdId() {
		return creativeAdId;
	}

	public MediaFile getFirstMediaFile() {
		return mediaFiles.isEmpty() ? null : mediaFiles.get(0);
	}

	/**
	 * Sends the quartile and progress events the play position has reached, each once. (0, 0)
	 * means the video played to its end: every quartile not sent yet and Complete are sent.
	 */
	public void checkVideoPlayingRate(Context context, int currentMs, int durationMs) {
		if (currentMs == 0 && durationMs == 0) {
			VastUtils.sendTrackingEvent(context, this, Tracking.Event.FirstQuartile, duration);
			VastUtils.sendTrackingEvent(context, this, Tracking.Event.Midpoint, duration);
			VastUtils.sendTrackingEvent(context, this, Tracking.Event.ThirdQuartile, duration);
			VastUtils.sendTrackingEvent(context, this, Tracking.Event.Complete, duration);
			return;
		}
		if (durationMs <= 0) {
			return;
		}
		final float rate = (float) currentMs / durationMs;
		if (rate >= 0.25f) {
			VastUtils.sendTrackingEvent(context, this, Tracking.Event.FirstQuartile, currentMs);
		}
		if (rate >= 0.5f) {
			VastUtils.sendTrackingEvent(context, this, Tracking.Event.Midpoint, currentMs);
		}
		if (rate >= 0.75f) {
			VastUtils.sendTrackingEvent(context, this, Tracking.Event.ThirdQuartile, currentMs);
		}
		VastUtils.sendProgress(context, this, currentMs, rate);
	}
}
