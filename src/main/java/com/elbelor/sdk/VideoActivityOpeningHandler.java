/*
 * Declares an opening callback that gets an event name and a completion handler to answer through.
 */
package com.elbelor.sdk;

public interface VideoActivityOpeningHandler {
	public void handleOpening(String event, VPVideoActivity.BeforeOpeningHandler completion);
}
