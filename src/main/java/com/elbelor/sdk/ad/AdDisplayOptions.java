/*
 * Holds immutable display settings for an ad view: an optional forced width and height, text-ad
 * style pairs and a video listener. They are gathered by the nested Builder, and build() copies
 * its fields into a new instance.
 */
package com.elbelor.sdk.ad;

import com.elbelor.sdk.VPAdView;

import java.util.HashMap;

public final class AdDisplayOptions {

	private Integer width;
	private Integer height;
	private HashMap<String, String> textAdStyle;
	private VPAdView.VideoListener videoListener;
	
	public boolean isWidthForced() {
		return width != null;
	}
	
	/**
	 * Unboxes the Integer field, so call it only when isWidthForced is true; a null width throws
	 * NullPointerException. The same rule holds for getHeight.
	 */
	public int getWidth() {
		return width;
	}

	public boolean isHeightForced() {
		return height != null;
	}
	
	public int getHeight() {
		return height;
	}

	public HashMap<String, String> getTextAdStyle() {
		return textAdStyle;
	}

	public VPAdView.VideoListener getVideoListener() {
		return videoListener;
	}
	
	public static class Builder {
		private Integer width = null;
		private Integer height = null;
		private VPAdView.VideoListener videoListener = null;
		private HashMap<String, String> textAdStyle = null;

		public Builder() {
		}
		
		public Builder width(int width) {
			this.width = width;
			return this;
		}
		
		public Builder height(int height) {
			this.height = height;
			return this;
		}
		
		public Builder videoListener(VPAdView.VideoListener videoListener) {
			this.videoListener = videoListener;
			return this;
		}

		/**
		 * Creates the map on the first key, so getTextAdStyle is null when no style was set. A
		 * repeated key overwrites the earlier value.
		 */
		public Builder textAdStyle(String key, String value) {
			if (this.textAdStyle == null) {
				this.textAdStyle = new HashMap<String, String>();
			}

			this.textAdStyle.put(key, value);
			return this;
		}
		
		/**
		 * The built options share the builder's style map rather than copying it, so later
		 * textAdStyle calls on this builder also show up in options already built.
		 */
		public AdDisplayOptions build() {
			AdDisplayOptions result = new AdDisplayOptions();
			result.width = this.width;
			result.height = this.height;
			result.videoListener = this.videoListener;
			result.textAdStyle = this.textAdStyle;
			
			return result;
		}
	}
}
