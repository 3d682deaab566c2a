// Stand-in for the AdColony video ad library (an ad network, not served here): show() never plays
// anything; the attempt finishes at once as "no fill".
package com.jirbo.adcolony;

public class AdColonyVideoAd {
	private AdColonyAdListener listener;

	public AdColonyVideoAd withListener(AdColonyAdListener listener) {
		this.listener = listener;
		return this;
	}

	public void show() {
		if (listener != null) {
			listener.onAdColonyAdAttemptFinished(new AdColonyAd(true));
		}
	}
}
