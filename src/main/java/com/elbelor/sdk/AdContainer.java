package com.elbelor.sdk;

import com.elbelor.sdk.ad.Ad;

import java.util.ArrayList;

/**
 * The ads delivered for one placement by requestAd; the host app shows them in a VPAdView.
 */
public class AdContainer {
	private final String placement;
	private final ArrayList<Ad> ads;

	public AdContainer(String placement, ArrayList<Ad> ads) {
		this.placement = placement;
		this.ads = ads == null ? new ArrayList<Ad>() : ads;
	}

	public String getPlacement() {
		return placement;
	}

	public ArrayList<Ad> getAds() {
		return ads;
	}

	public int size() {
		return ads.size();
	}

	public Ad get(int index) {
		return ads.get(index);
	}
}
