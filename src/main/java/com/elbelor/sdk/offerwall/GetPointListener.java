package com.elbelor.sdk.offerwall;

/**
 * Told when the offerwall point balance could not be read.
 */
public interface GetPointListener {
	void failedToGet(String reason);
}
