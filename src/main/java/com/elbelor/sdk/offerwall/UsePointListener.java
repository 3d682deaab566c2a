package com.elbelor.sdk.offerwall;

/**
 * Told when offerwall points could not be used.
 */
public interface UsePointListener {
	void failedToUse(String reason);
}
