/*
 * Turns VAST XML into a list of VideoAd objects. The Reader constructor parses the text into a
 * DOM, and the Node constructor walks each VAST/Ad with XPath. parseAd reads the InLine or Wrapper
 * body and its impression URLs, then groups the creatives by sequence. parseCreative fills a
 * Linear's media files, tracking events and clicks, and fills NonLinear and Companion entries
 * through readComplexAd. The helpers attr, text, texts, toInt and toMillis turn missing or
 * unreadable values into null, 0 or a given default instead of throwing, so one bad field does not
 * drop the ad.
 */
package com.elbelor.sdk.ad.vast;

import com.elbelor.sdk.AdDimension;
import com.elbelor.sdk.util.StringUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

/**
 * A VAST (2.0/3.0) document: its ads, read with DOM and XPath, for one placement and size.
 */
public class Vast {
	public String placement;
	public AdDimension adDimension;
	public ArrayList<VideoAd> adList = new ArrayList<>();

	public Vast(Reader reader, String placement, AdDimension adDimension) throws Exception {
		// Builds a new XPath for the freshly parsed document; the Node constructor instead takes
		// one from a caller that already holds a DOM node.
		this(createDocumentWithReader(reader), XPathFactory.newInstance().newXPath(), placement, adDimension);
	}

	/** parentOfVast is the node whose child is the VAST element (the document for a bare VAST). */
	public Vast(Node parentOfVast, XPath xPath, String placement, AdDimension adDimension) throws XPathExpressionException {
		this.placement = placement;
		this.adDimension = adDimension;
		// parseAd returns null for an Ad with neither InLine nor Wrapper, and such ads are
		// skipped, so adList can be shorter than the number of Ad elements.
		NodeList ads = (NodeList) xPath.evaluate("VAST/Ad", parentOfVast, XPathConstants.NODESET);
		for (int i = 0; i < ads.getLength(); i++) {
			VideoAd videoAd = parseAd(ads.item(i), xPath);
			if (videoAd != null) {
				adList.add(videoAd);
			}
		}
	}

	public static Document createDocumentWithReader(Reader reader) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace awareness is off so plain paths such as VAST/Ad match element names as
		// written. Coalescing merges CDATA into adjacent text, so getTextContent gives a URL
		// wrapped in CDATA as one string.
		factory.setNamespaceAware(false);
		factory.setCoalescing(true);
		DocumentBuilder builder = factory.newDocumentBuilder();
		// Any external entity or DTD the XML names resolves to empty input instead of being loaded
		// from its system id.
		builder.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		return builder.parse(new InputSource(reader));
	}

	/** True when the first ad is a Wrapper that points at another VAST document. */
	public boolean hasWrapper() {
		// Only the first ad is checked. A document whose first ad is InLine counts as unwrapped
		// even if later ads are Wrappers.
		return !adList.isEmpty() && StringUtils.isNotEmpty(adList.get(0).adTagUri);
	}

	private static VideoAd parseAd(Node adNode, XPath xPath) throws XPathExpressionException {
		// InLine is taken when an Ad has both bodies; Wrapper is read only when InLine is absent.
		Node body = (Node) xPath.evaluate("InLine", adNode, XPathConstants.NODE);
		if (body == null) {
			body = (Node) xPath.evaluate("Wrapper", adNode, XPathConstants.NODE);
		}
		if (body == null) {
			return null;
		}
		VideoAd videoAd = new VideoAd();
		videoAd.id = attr(adNode, "id");
		videoAd.adTitle = text(xPath, "AdTitle", body);
		videoAd.errorUri = text(xPath, "Error", body);
		videoAd.adTagUri = text(xPath, "VASTAdTagURI", body);
		for (String uri : texts(xPath, "Impression", body)) {
			videoAd.trackings.add(new Tracking(Tracking.Event.Impression, uri, -1, -1));
		}
		// The union selects the Viewable children of ViewableImpression, plus any
		// ViewableImpression with no child elements, whose own text is then the URL.
		for (String uri : texts(xPath, "ViewableImpression/Viewable | ViewableImpression[not(*)]", body)) {
			videoAd.trackings.add(new Tracking(Tracking.Event.ViewableImpression, uri, -1, -1));
		}

		// Creatives with the same sequence are shown together; a creative without one joins the
		// sequence before it (the first group when it comes first).
		Map<Integer, Set<Creative>> groups = new TreeMap<>();
		NodeList creatives = (NodeList) xPath.evaluate("Creatives/Creative", body, XPathConstants.NODESET);
		// The TreeMap keeps groups in ascending sequence. For example, sequences 2, none and 1
		// give group 1 holding the third creative and group 2 holding the first and second.
		int sequence = 1;
		for (int i = 0; i < creatives.getLength(); i++) {
			Node creativeNode = creatives.item(i);
			// A missing or non-numeric sequence keeps the previous value, because toInt falls back
			// to its default.
			sequence = toInt(attr(creativeNode, "sequence"), sequence);
			Creative creative = parseCreative(creativeNode, xPath, videoAd);
			Set<Creative> group = groups.get(sequence);
			if (group == null) {
				group = new LinkedHashSet<>();
				groups.put(sequence, group);
			}
			group.add(creative);
		}
		videoAd.creativeList.addAll(groups.values());
		return videoAd;
	}

	private static Creative parseCreative(Node creativeNode, XPath xPath, VideoAd videoAd) throws XPathExpressionException {
		Creative creative = new Creative();
		Node linear = (Node) xPath.evaluate("Linear", creativeNode, XPathConstants.NODE);
		if (linear != null) {
			LinearAd linearAd = new LinearAd();
			linearAd.videoAd = videoAd;
			// An empty AdID is kept rather than replaced by id, since attr returns the empty
			// string for an attribute that is present.
			linearAd.creativeAdId = attr(creativeNode, "AdID");
			if (linearAd.creativeAdId == null) {
				linearAd.creativeAdId = attr(creativeNode, "id");
			}
			// A missing or unreadable Duration gives 0 ms.
			linearAd.duration = toMillis(text(xPath, "Duration", linear));
			NodeList mediaFiles = (NodeList) xPath.evaluate("MediaFiles/MediaFile", linear, XPathConstants.NODESET);
			for (int i = 0; i < mediaFiles.getLength(); i++) {
				Node node = mediaFiles.item(i);
				LinearAd.MediaFile mediaFile = new LinearAd.MediaFile();
				mediaFile.src = trim(node.getTextContent());
				mediaFile.type = attr(node, "type");
				mediaFile.width = toInt(attr(node, "width"), 0);
				mediaFile.height = toInt(attr(node, "height"), 0);
				// Only the exact lowercase string true counts; any other value, or no attribute,
				// gives false.
				mediaFile.scalable = "true".equals(attr(node, "scalable"));
				mediaFile.poster = attr(node, "poster");
				// Only files the player can play (video/*) are kept; VPAID scripts are not.
				if (StringUtils.isNotEmpty(mediaFile.src) && (mediaFile.type == null || mediaFile.type.startsWith("video/"))) {
					linearAd.mediaFiles.add(mediaFile);
				}
			}
			NodeList trackings = (NodeList) xPath.evaluate("TrackingEvents/Tracking", linear, XPathConstants.NODESET);
			for (int i = 0; i < trackings.getLength(); i++) {
				Node node = trackings.item(i);
				Tracking.Event event = Tracking.Event.fromValue(attr(node, "event"));
				String uri = trim(node.getTextContent());
				if (event != null && StringUtils.isNotEmpty(uri)) {
					String offset = attr(node, "offset");
					int offsetMs = -1;
					float offsetRate = -1;
					// An offset ending in % becomes a rate, e.g. "25%" gives 0.25 with offsetMs
					// left at -1. Any other offset is read as a time, e.g. "00:00:10" gives 10000
					// ms. With no offset both stay -1, and sendProgress never fires such a
					// tracking.
					if (offset != null && offset.trim().endsWith("%")) {
						offsetRate = toInt(offset.trim().replace("%", ""), 0) / 100f;
					} else if (offset != null) {
						offsetMs = toMillis(offset);
					}
					linearAd.trackings.add(new Tracking(event, uri, offsetMs, offsetRate));
				}
			}
			linearAd.clickThrough = text(xPath, "VideoClicks/ClickThrough", linear);
			linearAd.clickTrackings.addAll(texts(xPath, "VideoClicks/ClickTracking", linear));
			// Only a click-through recognised as a store link is added to downloadableThroughs.
			if (isStoreUrl(linearAd.clickThrough)) {
				linearAd.downloadableThroughs.add(linearAd.clickThrough);
			}
			creative.linearAd = linearAd;
		}

		NodeList nonLinears = (NodeList) xPath.evaluate("NonLinearAds/NonLinear", creativeNode, XPathConstants.NODESET);
		for (int i = 0; i < nonLinears.getLength(); i++) {
			Node node = nonLinears.item(i);
			NonLinearAd nonLinearAd = new NonLinearAd();
			// NonLinear and Companion share readComplexAd; only the names of their click elements
			// differ.
			readComplexAd(nonLinearAd, node, xPath, "NonLinearClickThrough", "NonLinearClickTracking");
			nonLinearAd.scalable = "true".equals(attr(node, "scalable"));
			nonLinearAd.maintainAspectRatio = "true".equals(attr(node, "maintainAspectRatio"));
			creative.nonLinearAds.add(nonLinearAd);
		}

		NodeList companions = (NodeList) xPath.evaluate("CompanionAds/Companion", creativeNode, XPathConstants.NODESET);
		for (int i = 0; i < companions.getLength(); i++) {
			CompanionAd companionAd = new CompanionAd();
			readComplexAd(companionAd, companions.item(i), xPath, "CompanionClickThrough", "CompanionClickTracking");
			creative.companionAds.add(companionAd);
		}
		return creative;
	}

	private static void readComplexAd(ComplexAd ad, Node node, XPath xPath, String clickThrough, String clickTracking) throws XPathExpressionException {
		ad.width = toInt(attr(node, "width"), 0);
		ad.height = toInt(attr(node, "height"), 0);
		ad.expandedWidth = toInt(attr(node, "expandedWidth"), 0);
		ad.expandedHeight = toInt(attr(node, "expandedHeight"), 0);
		// StaticResource is read as a node so its creativeType attribute can be taken as well. An
		// empty element leaves an empty string, which getResourceType treats as absent.
		Node staticResource = (Node) xPath.evaluate("StaticResource", node, XPathConstants.NODE);
		if (staticResource != null) {
			ad.staticResource = trim(staticResource.getTextContent());
			ad.staticResourceType = attr(staticResource, "creativeType");
		}
		ad.iframeResource = text(xPath, "IFrameResource", node);
		ad.htmlResource = text(xPath, "HTMLResource", node);
		ad.clickThrough = text(xPath, clickThrough, node);
		ad.clickTrackings.addAll(texts(xPath, clickTracking, node));
	}

	private static boolean isStoreUrl(String url) {
		return url != null && (url.startsWith("market://") || url.contains("play.google.com/store/apps"));
	}

	private static String attr(Node node, String name) {
		// Gives null for a missing attribute but the empty string for one present with no value.
		if (node instanceof Element && ((Element) node).hasAttribute(name)) {
			return ((Element) node).getAttribute(name);
		}
		return null;
	}

	/** The trimmed text of the first match, or null when there is none or it is empty. */
	private static String text(XPath xPath, String expression, Node node) throws XPathExpressionException {
		Node found = (Node) xPath.evaluate(expression, node, XPathConstants.NODE);
		String value = found != null ? trim(found.getTextContent()) : null;
		return StringUtils.isEmpty(value) ? null : value;
	}

	private static ArrayList<String> texts(XPath xPath, String expression, Node node) throws XPathExpressionException {
		ArrayList<String> result = new ArrayList<>();
		NodeList list = (NodeList) xPath.evaluate(expression, node, XPathConstants.NODESET);
		for (int i = 0; i < list.getLength(); i++) {
			String value = trim(list.item(i).getTextContent());
			if (StringUtils.isNotEmpty(value)) {
				result.add(value);
			}
		}
		return result;
	}

	private static String trim(String s) {
		return s == null ? null : s.trim();
	}

	/**
	 * Null input is covered too, because s.trim() throws and the exception is caught. For example,
	 * " 480 " gives 480 and "auto" gives the default.
	 */
	private static int toInt(String s, int defaultValue) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/** "hh:mm:ss" or "hh:mm:ss.mmm" to milliseconds; 0 when unreadable. */
	private static int toMillis(String s) {
		if (s == null) {
			return 0;
		}
		try {
			// Each colon multiplies the running total by 60. "01:02:03.5" gives ((1*60)+2)*60+3.5
			// = 3723.5 s, or 3723500 ms; a single part such as "30" is read as plain seconds.
			String[] parts = s.trim().split(":");
			double seconds = 0;
			for (String part : parts) {
				seconds = seconds * 60 + Double.parseDouble(part);
			}
			return (int) Math.round(seconds * 1000);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
