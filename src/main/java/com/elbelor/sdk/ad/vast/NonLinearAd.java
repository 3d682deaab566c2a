package com.elbelor.sdk.ad.vast;

/** A VAST NonLinear (an overlay shown over or instead of the video). */
public class NonLinearAd extends ComplexAd {
	public boolean scalable;
	public boolean maintainAspectRatio;
}
