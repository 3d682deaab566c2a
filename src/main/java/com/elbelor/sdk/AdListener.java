package com.elbelor.sdk;

/**
 * Answer to ElbeLor.requestAd, called on the main thread: the ads found, or none.
 */
public interface AdListener {
	void adPrepared(AdContainer adContainer);

	void adNotFound();
}
