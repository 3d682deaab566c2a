/*
 * Fires VAST tracking and click-tracking URLs as HTTP GETs and opens click-throughs with an
 * ACTION_VIEW intent. Each sender gathers URLs from the ad itself and from the linears of the
 * wrapper ads in its VideoAd's wrapperEntries. The URLs pass through replaceMacros, which fills
 * the play-time and cache-busting macros, then through get, which issues the request. The sent
 * flag on each Tracking is state shared across calls: send and sendProgress set it so one-time
 * events fire only once.
 */
package com.elbelor.sdk.ad.vast;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.elbelor.sdk.util.StringUtils;
import com.elbelor.sdk.util.VPLog;
import com.elbelor.sdk.util.vphttpclient.ResponseSimpleListener;
import com.elbelor.sdk.util.vphttpclient.VPHttpClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

/**
 * Sends VAST tracking, error and click-tracking URLs (GET, not waited for) and opens
 * click-throughs. Every method accepts a null ad and then does nothing.
 */
public final class VastUtils {
	private static final String TAG = VastUtils.class.getSimpleName();
	/**
	 * One generator shared by all calls, used for [CACHEBUSTING] values.
	 */
	private static final Random random = new Random();

	private VastUtils() {
	}

	/** Sends the linear ad's URLs for the event, and those of the wrappers it came through. */
	public static void sendTrackingEvent(Context context, LinearAd linearAd, Tracking.Event event, int playMs) {
		if (linearAd == null || event == null) {
			return;
		}
		// The inner linear's list and each wrapper linear's list are filtered by the same event,
		// so one call can fire several URLs.
		send(linearAd.trackings, event, playMs);
		for (LinearAd wrapperLinear : wrapperLinears(linearAd.videoAd)) {
			send(wrapperLinear.trackings, event, playMs);
		}
	}

	/** Sends the ad's Impression or ViewableImpression URLs, and those of its wrappers. */
	public static void sendTrackingEvent(Context context, VideoAd videoAd, Tracking.Event event, int playMs) {
		if (videoAd == null || event == null) {
			return;
		}
		send(videoAd.trackings, event, playMs);
		if (videoAd.wrapperEntries != null) {
			for (VideoAd wrapper : videoAd.wrapperEntries) {
				send(wrapper.trackings, event, playMs);
			}
		}
	}

	/** Sends the Error URL with [ERRORCODE] and [CONTENTPLAYHEAD] filled in. */
	public static void sendTrackingError(Context context, String errorUri, int code, int playMs) {
		if (StringUtils.isEmpty(errorUri)) {
			return;
		}
		get(replaceMacros(errorUri, playMs).replace("[ERRORCODE]", String.valueOf(code)));
	}

	/** Sends the click-tracking URLs and opens the click-through; false when there is none to open. */
	public static boolean openClickThrough(Context context, LinearAd linearAd, int playMs) {
		if (linearAd == null) {
			return false;
		}
		// Copied into a new list so that adding the wrapper URLs does not grow the linear's own
		// clickTrackings.
		List<String> trackings = new ArrayList<>(linearAd.clickTrackings);
		for (LinearAd wrapperLinear : wrapperLinears(linearAd.videoAd)) {
			trackings.addAll(wrapperLinear.clickTrackings);
		}
		return openClickThrough(context, linearAd.clickThrough, trackings, playMs);
	}

	public static boolean openClickThrough(Context context, ComplexAd complexAd, int playMs) {
		if (complexAd == null) {
			return false;
		}
		return openClickThrough(context, complexAd.clickThrough, complexAd.clickTrackings, playMs);
	}

	static void sendProgress(Context context, LinearAd linearAd, int currentMs, float rate) {
		List<Tracking> all = new ArrayList<>(linearAd.trackings);
		for (LinearAd wrapperLinear : wrapperLinears(linearAd.videoAd)) {
			all.addAll(wrapperLinear.trackings);
		}
		for (Tracking tracking : all) {
			// A Progress tracking fires once, as soon as either offset is reached. For example,
			// offsetRate 0.5 fires at rate 0.5 or more, and offsetMs 10000 fires at 10000 ms or
			// later.
			if (tracking.event == Tracking.Event.Progress && !tracking.sent
					&& ((tracking.offsetMs >= 0 && currentMs >= tracking.offsetMs)
					|| (tracking.offsetRate >= 0 && rate >= tracking.offsetRate))) {
				tracking.sent = true;
				get(replaceMacros(tracking.uri, currentMs));
			}
		}
	}

	private static boolean openClickThrough(Context context, String clickThrough, List<String> clickTrackings, int playMs) {
		// Returns before any click-tracking URL is sent, so a click with no click-through is not
		// tracked.
		if (context == null || StringUtils.isEmpty(clickThrough)) {
			return false;
		}
		for (String url : clickTrackings) {
			get(replaceMacros(url, playMs));
		}
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickThrough.trim()));
			// NEW_TASK is needed to start an activity from a context that is not an Activity, such
			// as the application context.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			VPLog.w(TAG, "no activity for click-through " + clickThrough);
			return false;
		}
	}

	/** The linear ads of the wrappers an inner ad came through. */
	private static List<LinearAd> wrapperLinears(VideoAd videoAd) {
		List<LinearAd> result = new ArrayList<>();
		if (videoAd != null && videoAd.wrapperEntries != null) {
			for (VideoAd wrapper : videoAd.wrapperEntries) {
				for (Set<Creative> creatives : wrapper.creativeList) {
					for (Creative creative : creatives) {
						if (creative.linearAd != null) {
							result.add(creative.linearAd);
						}
					}
				}
			}
		}
		return result;
	}

	private static void send(List<Tracking> trackings, Tracking.Event event, int playMs) {
		for (Tracking tracking : trackings) {
			// Repeatable events such as Pause fire on every call; the others fire only while sent
			// is false. sent is set before the request, so a request that fails is not sent again.
			if (tracking.event == event && (event.isRepeatable() || !tracking.sent)) {
				tracking.sent = true;
				get(replaceMacros(tracking.uri, playMs));
			}
		}
	}

	private static String replaceMacros(String url, int playMs) {
		// Negative play times become 0. For example, 3723500 ms gives 01:02:03.500, which is
		// URL-encoded to 01%3A02%3A03.500.
		final int ms = Math.max(playMs, 0);
		final String playhead = String.format(Locale.US, "%02d:%02d:%02d.%03d",
				ms / 3600000, (ms / 60000) % 60, (ms / 1000) % 60, ms % 1000);
		String encoded;
		try {
			encoded = URLEncoder.encode(playhead, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			encoded = playhead;
		}
		// Both macros are replaced wherever they appear. Each URL gets a fresh random eight-digit,
		// zero-padded [CACHEBUSTING] number, from 00000000 to 99999999.
		return url.trim()
				.replace("[CONTENTPLAYHEAD]", encoded)
				.replace("[CACHEBUSTING]", String.format(Locale.US, "%08d", random.nextInt(100000000)));
	}

	private static void get(String url) {
		if (StringUtils.isEmpty(url)) {
			return;
		}
		VPLog.d(TAG, "tracking " + url);
		// The response goes to a plain ResponseSimpleListener and is not examined, so callers
		// learn nothing of success or failure.
		VPHttpClient.Get(url, null, null, new ResponseSimpleListener(), true);
	}
}
