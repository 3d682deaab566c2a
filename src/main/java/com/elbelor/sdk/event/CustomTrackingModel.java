package com.elbelor.sdk.event;

/**
 * Not an analytics event: the EventQueue sends it as a plain GET of its tracking URL.
 */
public class CustomTrackingModel extends EventModel {
	private final String trackingUrl;

	public CustomTrackingModel(String trackingUrl) {
		this.trackingUrl = trackingUrl;
	}

	public String getTrackingUrl() {
		return trackingUrl;
	}
}
