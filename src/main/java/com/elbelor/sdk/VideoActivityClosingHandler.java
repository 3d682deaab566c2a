/*
 * Declares a closing callback that gets an event, video id, cancel reason and completion handler.
 */
package com.elbelor.sdk;

public interface VideoActivityClosingHandler {
	public void handleClosing(String event, String videoId, int cancelReason, VPVideoActivity.BeforeClosingHandler completion);
}
