package com.elbelor.sdk.ad.vast;

import com.elbelor.sdk.AdDimension;
import com.elbelor.sdk.ad.Ad;

/** An Ad that carries a VAST document; VPAdView.load(Ad) shows it through load(Vast). */
public class VastAd extends Ad {
	private final Vast vast;

	public VastAd(String placement, AdDimension dimension, Vast vast) {
		super(placement, dimension);
		this.vast = vast;
	}

	public Vast getVastObject() {
		return vast;
	}
}
