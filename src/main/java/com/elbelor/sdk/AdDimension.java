/*
 * Holds a width and height in dip, with five preset sizes. It compares by value and is written to
 * a Parcel as two ints, width then height.
 */
package com.elbelor.sdk;

import android.os.Parcel;

/**
 * An ad placement size in dip. The named sizes are the standard banner sizes and the
 * interstitial's 320x480.
 */
public class AdDimension {
	public static final AdDimension BANNER = new AdDimension(320, 50);
	public static final AdDimension LARGE_BANNER = new AdDimension(320, 100);
	public static final AdDimension MEDIUM_RECTANGLE = new AdDimension(300, 250);
	public static final AdDimension LEADERBOARD = new AdDimension(728, 90);
	public static final AdDimension INTERSTITIAL = new AdDimension(320, 480);

	private final int placementWidth;
	private final int placementHeight;

	public AdDimension(int placementWidth, int placementHeight) {
		this.placementWidth = placementWidth;
		this.placementHeight = placementHeight;
	}

	public int getPlacementWidth() {
		return placementWidth;
	}

	public int getPlacementHeight() {
		return placementHeight;
	}

	/**
	 * Writes width then height. readParcel reads them back in that same order, so changing either
	 * side alone swaps or corrupts the values.
	 */
	public void writeToParcel(Parcel dest) {
		dest.writeInt(placementWidth);
		dest.writeInt(placementHeight);
	}

	public static AdDimension readParcel(Parcel in) {
		int width = in.readInt();
		int height = in.readInt();
		return new AdDimension(width, height);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AdDimension)) {
			return false;
		}
		AdDimension other = (AdDimension) o;
		return placementWidth == other.placementWidth && placementHeight == other.placementHeight;
	}

	@Override
	public int hashCode() {
		// Combines both fields so equal dimensions give equal hashes, matching equals; for example
		// 320x50 gives 320*31+50 = 9970.
		return placementWidth * 31 + placementHeight;
	}

	@Override
	public String toString() {
		return placementWidth + "x" + placementHeight;
	}
}
