// Stand-in for the AdColony video ad library (an ad network, not served here): configure only
// records the setup; no zone ever becomes "active", so no ad is ever available.
package com.jirbo.adcolony;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class AdColony {
	private static boolean configured = false;
	private static String customId;
	private static final List<AdColonyAdAvailabilityListener> listeners = new ArrayList<AdColonyAdAvailabilityListener>();

	public static boolean isConfigured() {
		return configured;
	}

	public static void setCustomID(String id) {
		customId = id;
	}

	public static void configure(Activity activity, String options, String appId, String... zoneIds) {
		configured = true;
	}

	public static void addAdAvailabilityListener(AdColonyAdAvailabilityListener listener) {
		listeners.add(listener);
	}

	/** Without the ad service a zone is never filled. */
	public static String statusForZone(String zoneId) {
		return "off";
	}
}
