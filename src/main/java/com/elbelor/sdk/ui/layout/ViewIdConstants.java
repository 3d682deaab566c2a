/*
 * Fixed integer view ids for the ad view and its companion view.
 */
package com.elbelor.sdk.ui.layout;

public final class ViewIdConstants {
	public static final int ID_VP_AD_VIEW = 39987;
	public static final int ID_VP_AD_COMPANION_VIEW = 39988;
}
