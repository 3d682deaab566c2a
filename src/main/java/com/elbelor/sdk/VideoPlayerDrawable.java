/*
 * Names each icon the video player's buttons can show, including large variants.
 */
package com.elbelor.sdk;

public enum VideoPlayerDrawable {
	Play,
	Pause,
	Replay,
	Mute,
	Unmute,
	Expand,
	Collapse,
	Close,
	Go,
	Download,
	GoLarge,
	DownloadLarge;
}
