/*
 * Packs player layout choices into one int, with each group in its own hex digit. A value is built
 * by OR-ing at most one constant from each group, and read back by AND-ing with that group's mask.
 * For example, TITLE_CENTER | PROGRESS_UNDERBAR | LANDING_DETAILS_GONE gives 0x0243, and 0x0243 &
 * PROGRESS_LAYOUT_MASK gives 0x0040.
 */
package com.elbelor.sdk;

public final class VideoPlayerLayout {
	
	/**
	 * Each mask covers exactly the digit its group's values use, so groups never overlap when
	 * combined.
	 */
	public static final int TITLE_LAYOUT_MASK 		= 0x000F;
	public static final int TITLE_DEFAULT	 		= VideoPlayerLayout.TITLE_LEFT;
	public static final int TITLE_LEFT 			 	= 0x0001;
	public static final int TITLE_RIGHT 			= 0x0002;
	public static final int TITLE_CENTER 			= 0x0003;
	
	public static final int PROGRESS_LAYOUT_MASK 	= 0x00F0;
	public static final int PROGRESS_DEFAULT 		= VideoPlayerLayout.PROGRESS_ROUND;
	public static final int PROGRESS_ROUND			= 0x0010;
	public static final int PROGRESS_TOTAL			= 0x0020;
	public static final int PROGRESS_REMAINED 		= 0x0030;
	public static final int PROGRESS_UNDERBAR 		= 0x0040;
	
	public static final int LANDING_DETAILS_LAYOUT_MASK 	= 0x0F00;
	public static final int LANDING_DETAILS_DEFAULT 		= VideoPlayerLayout.LANDING_DETAILS_VISIBLE;
	public static final int LANDING_DETAILS_VISIBLE			= 0x0100;
	public static final int LANDING_DETAILS_GONE			= 0x0200;
	
	public static final int LANDING_ORIENTATION_LAYOUT_MASK 	= 0xF000;
	public static final int LANDING_ORIENTATION_DEFAULT 		= VideoPlayerLayout.LANDING_ORIENTATION_VERTICAL;
	public static final int LANDING_ORIENTATION_VERTICAL		= 0x1000;
	public static final int LANDING_ORIENTATION_HORIZONTAL		= 0x2000;
	
	/**
	 * This group uses the fifth hex digit, above the 16 bits used by the other four groups.
	 */
	public static final int FULLSCREEN_LAYOUT_MASK 	= 0xF0000;
	public static final int FULLSCREEN_DEFAULT 		= VideoPlayerLayout.FULLSCREEN_TITLE;
	public static final int FULLSCREEN_TITLE		= 0x10000;
	public static final int FULLSCREEN_LANDING_BUTTON = 0x20000;

}
