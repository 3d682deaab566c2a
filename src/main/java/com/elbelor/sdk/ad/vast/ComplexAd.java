package com.elbelor.sdk.ad.vast;

import com.elbelor.sdk.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * What a VAST NonLinear and a Companion have in common: a size and one resource (StaticResource,
 * IFrameResource or HTMLResource) with a click-through.
 */
public class ComplexAd {
	public enum ResourceType { Static, Iframe, Html }

	public int width;
	public int height;
	public int expandedWidth;
	public int expandedHeight;

	public String staticResource;
	/** The creativeType of the StaticResource, a MIME type such as "image/png". */
	public String staticResourceType;
	public String iframeResource;
	public String htmlResource;

	String clickThrough;
	final List<String> clickTrackings = new ArrayList<>();

	/** The first resource present in the order static, iframe, HTML; null when there is none. */
	public ResourceType getResourceType() {
		if (StringUtils.isNotEmpty(staticResource)) {
			return ResourceType.Static;
		} else if (StringUtils.isNotEmpty(iframeResource)) {
			return ResourceType.Iframe;
		} else if (StringUtils.isNotEmpty(htmlResource)) {
			return ResourceType.Html;
		}
		return null;
	}
}
