package com.elbelor.sdk.ad.vast;

import java.util.ArrayList;
import java.util.List;

/** One VAST Creative: a Linear, NonLinearAds or CompanionAds. */
public class Creative {
	public LinearAd linearAd;
	public List<NonLinearAd> nonLinearAds = new ArrayList<>();
	public List<CompanionAd> companionAds = new ArrayList<>();
}
