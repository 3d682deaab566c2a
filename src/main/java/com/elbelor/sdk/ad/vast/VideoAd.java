package com.elbelor.sdk.ad.vast;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * One VAST Ad, InLine or Wrapper. Creatives are grouped by their sequence attribute, in order.
 * For the inner ad of a wrapper chain, wrapperEntries holds the wrappers it came through; their
 * impression and tracking URLs are sent along with the ad's own.
 */
public class VideoAd {
	public String id;
	public String adTitle;
	public String errorUri;
	/** VASTAdTagURI of a Wrapper; null for an InLine ad. */
	public String adTagUri;
	public List<Set<Creative>> creativeList = new ArrayList<>();
	public List<VideoAd> wrapperEntries;

	/** Impression and ViewableImpression URLs. */
	final List<Tracking> trackings = new ArrayList<>();
}
