// Stand-in for the AdColony video ad library (an ad network, not served here): zone availability
// callback (never called, since no zone becomes available).
package com.jirbo.adcolony;

public interface AdColonyAdAvailabilityListener {
	void onAdColonyAdAvailabilityChange(boolean available, String zone);
}
