// Stand-in for the AdColony video ad library (an ad network, not served here): the outcome of
// one ad attempt; with no ad service every attempt ends as "no fill".
package com.jirbo.adcolony;

public class AdColonyAd {
	private final boolean noFill;

	AdColonyAd(boolean noFill) {
		this.noFill = noFill;
	}

	public boolean shown() {
		return false;
	}

	public boolean noFill() {
		return noFill;
	}

	public boolean skipped() {
		return false;
	}

	public boolean canceled() {
		return false;
	}

	public boolean notShown() {
		return !noFill;
	}
}
