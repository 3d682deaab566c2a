/*
 * Names the player's sizing keys: text units and sizes, text margins, progress bar height and
 * button margins.
 */
package com.elbelor.sdk;

public enum VideoPlayerDimension {
	TimeTextUnit,
	TimeTextSize,
	TitleTextUnit,
	TitleTextSize,
	TimeTextLeftMargin,
	TimeTextRightMargin,
	TitleTextLeftMargin,
	TitleTextRightMargin,
	ProgressbarHeight,
	LaunchButtonMargin,
	MuteButtonMargin,
	ExpandButtonMargin
}
