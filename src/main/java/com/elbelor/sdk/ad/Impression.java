/*
 * Turns an ad server response string into an Impression that holds either a list of HTML ads with
 * their assets and passback items, or a parsed VAST document. The static parseImpression entry
 * builds an Impression. While the VAST ad is a wrapper, it fetches the ad tag URI over HTTP and
 * parses the reply recursively, so every level shares one growing list of wrapper ads. The private
 * constructor picks a parser from the first tag name. Imp documents go through the pull parser in
 * fromXML, which hands off to a DOM and XPath VAST parse when it meets a vast element. After
 * parsing, callers filter or reorder the ads, cache their assets and build page HTML through the
 * static generateHtml methods.
 */
package com.elbelor.sdk.ad;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.elbelor.sdk.AdDimension;
import com.elbelor.sdk.VPVideoActivity;
import com.elbelor.sdk.ad.adapter.AdAdapter;
import com.elbelor.sdk.ad.adapter.AdAdapterSelector;
import com.elbelor.sdk.ad.adapter.PassbackItem;
import com.elbelor.sdk.ad.vast.CompanionAd;
import com.elbelor.sdk.ad.vast.ComplexAd;
import com.elbelor.sdk.ad.vast.NonLinearAd;
import com.elbelor.sdk.ad.vast.Vast;
import com.elbelor.sdk.ad.vast.VideoAd;
import com.elbelor.sdk.system.PreferenceHelper;
import com.elbelor.sdk.system.ScreenInfo;
import com.elbelor.sdk.ui.view.MraidView;
import com.elbelor.sdk.util.DipUtils;
import com.elbelor.sdk.util.StringUtils;
import com.elbelor.sdk.util.VPLog;
import com.elbelor.sdk.util.vphttpclient.IVPHttpClient;
import com.elbelor.sdk.util.vphttpclient.Response;
import com.elbelor.sdk.util.vphttpclient.ResponseSimpleListener;
import com.elbelor.sdk.util.vphttpclient.VPHttpClient;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Only impId, placement, adList and permanentAssetList go into a Parcel; the VAST document, type,
 * dimension and passback items exist only on an instance built by parsing.
 */
public class Impression implements Parcelable {
    private static final String TAG = "Impression";
    /**
     * Used as the cause message of the exception fromXML throws on a vast element; the constructor
     * compares against it to tell that case apart from other parse errors.
     */
    private static final String VAST_PARSE_EXCEPTION = "VAST XML";

    /**
     * Taken from the impid attribute of the imp element and copied into each asset parsed after
     * it.
     */
    private String impId;
    private String placement;
    private AdDimension adDimension;

    private ArrayList<Ad> adList = new ArrayList<>();
    /**
     * Holds assets whose scope is not impression; they are shared across ads and deduplicated by
     * id and version.
     */
    private ArrayList<Asset> permanentAssetList = new ArrayList<>();
    /**
     * Receives a passback item only when its provider has an adapter and the item reports valid at
     * its end tag.
     */
    private ArrayList<PassbackItem> passbackItems = new ArrayList<>();
    private Vast vast = null;

    /**
     * Set by the constructor; it can stay Vast while vast is null on releases below KitKat.
     */
    public ResponseType type = ResponseType.Unknown;

    public enum ResponseType { Unknown, Elbelor, Vast }

    public interface CompletionListener {
        void OnCompletion(final Impression impression, final Throwable throwable);
    }

    /**
     * Public entry point; passing null starts a fresh wrapper chain.
     */
    public static void parseImpression(final String placement, final String impxml, final AdDimension adDimension, @NonNull final CompletionListener listener) {
        parseImpression(placement, impxml, adDimension, null, listener);
    }

    /**
     * The list argument is null on the first call and is the shared wrapper chain on each
     * recursive call made after an HTTP reply.
     */
    private static void parseImpression(final String placement
            , final String impxml
            , final AdDimension adDimension
            , final List<VideoAd> list
            , @NonNull final CompletionListener listener) {
        Impression imp = null;
        Throwable exception = null;
        // A null or empty string skips parsing, so the listener gets both a null impression and a
        // null throwable.
        if (StringUtils.isNotEmpty(impxml)) {
            try {
                imp = new Impression(placement, impxml, adDimension);
            } catch (final Impression.ImpressionParseException e) {
                VPLog.v("Impression", "parseImpression " + e.getMessage());
                exception = e;
            }
        }

        // Wrapper handling needs an actual Vast object, which the constructor drops on older
        // releases even when the type is Vast.
        final boolean isVast = imp != null && imp.type == ResponseType.Vast && imp.getVast() != null;
        if (isVast && imp.getVast().hasWrapper()) {
            // Follow the VAST wrapper chain, collecting each wrapper on the way
            final VideoAd vastAd = imp.getVast().adList.get(0);

            // One list instance is passed down the whole chain, so every level appends to it in
            // outermost-first order.
            final List<VideoAd> wrapperList = list != null ? list : new ArrayList<VideoAd>();
            wrapperList.add(vastAd);

            final int wrapperCount = wrapperList.size();
            final int WRAPPER_OVERFLOW = 5;
            // The first wrapper makes the size 1 and each nested wrapper adds one, so five wrapper
            // URIs are fetched and a sixth wrapper fails before any request is made.
            if(wrapperCount > WRAPPER_OVERFLOW){
                final String overflowMessage = "wrapper overflow";
                listener.OnCompletion(null, new ImpressionParseException(
                        "ImpressionParseException",
                        new Throwable(overflowMessage)));
                return;
            }


            VPHttpClient.Get(vastAd.adTagUri, null, null, new ResponseSimpleListener() {
                @Override
                public void onSuccess(IVPHttpClient httpClient, Response response) {
                    String body = null;
                    try {
                        // A read failure leaves body null, which leads to the empty-response
                        // branch below.
                        body = response.getBodyString();
                    } catch (final IOException e) {
                    }
                    if (body != null) {
                        // The nested parse reports back here. Any failure from a deeper level,
                        // including wrapper overflow or a reply that is not VAST, reaches the
                        // caller as the empty-response error and replaces the deeper cause.
                        parseImpression(placement, body, adDimension, wrapperList, new CompletionListener() {
                            @Override
                            public void OnCompletion(Impression impression, Throwable throwable) {
                                if (impression != null && impression.getVast() != null && !impression.getVast().adList.isEmpty()) {
                                    final VideoAd currentAd = impression.getVast().adList.get(0);
                                    // The innermost VAST ad receives the full wrapper chain; each
                                    // outer level assigns the same list again to that same ad.
                                    currentAd.wrapperEntries = wrapperList;

                                    listener.OnCompletion(impression, null);
                                } else {
                                    final String emptyMessage = "VASTAdTagURI has empty response.";
                                    listener.OnCompletion(null, new ImpressionParseException(
                                            "ImpressionParseException",
                                            new Throwable(emptyMessage)));
                                }
                            }
                        });
                    } else {
                        final String emptyMessage = "VASTAdTagURI has empty response.";
                        listener.OnCompletion(null, new ImpressionParseException(
                                "ImpressionParseException",
                                new Throwable(emptyMessage)));
                    }
                }

                @Override
                public void onFail(IVPHttpClient httpClient, Response response) {
                    final String errorMessage = "VASTAdTagURI request is failed.";
                    listener.OnCompletion(null, new ImpressionParseException(
                            "ImpressionParseException",
                            new Throwable(errorMessage)));
                }
            });
        } else {
            // Reached when there is no wrapper: the parsed impression or the parse error goes
            // straight back, including imp results and failed parses.
            listener.OnCompletion(imp, exception);
        }
    }

    private Impression(final String placement, final String xmldata, final AdDimension adDimension) throws Impression.ImpressionParseException {
        this.placement = placement;
        this.adDimension = adDimension;
        // Matches a tag name followed by whitespace. A declaration such as <?xml is skipped
        // because ? is not a word character. A tag with no space after its name, such as <imp>, is
        // also passed over, so a later tag decides. For <VAST version="3.0"> the group is VAST.
        final Pattern pattern = Pattern.compile("<(\\w+)\\s");
        final Matcher matcher = pattern.matcher(xmldata);
        if (matcher.find()) {
            final String type = matcher.group(1);

            if (type.equalsIgnoreCase("imp")) {
                this.type = ResponseType.Elbelor;
                try {
                    fromXML(new StringReader(xmldata));
                } catch (final ImpressionParseException e) {
                    // An imp document that contains a vast element is parsed again as a DOM, and
                    // the VAST node is searched for anywhere in it. Ads parsed before the vast
                    // element stay in adList. If no VAST node is found, the type stays
                    // Elbelor.
                    if (e.getCause() != null && VAST_PARSE_EXCEPTION.equals(e.getCause().getMessage())) {
                        try {

                            final Document doc = Vast.createDocumentWithReader(new StringReader(xmldata));
                            final XPath xPath = XPathFactory.newInstance().newXPath();
                            // The XPath //VAST finds the node at any depth; Vast is given its
                            // parent, so it starts from the element that contains VAST.
                            final Node vastNode = (Node) xPath.evaluate("//VAST", doc, XPathConstants.NODE);
                            if (vastNode != null) {
                                this.type = ResponseType.Vast;
                                this.vast = new Vast(vastNode.getParentNode(), xPath, placement, adDimension);
                            }
                        } catch (final Exception e1) {
                            // DOM, XPath or Vast failures are wrapped so that callers see a single
                            // exception type.
                            throw new ImpressionParseException("ImpressionParseException", e1);
                        }
                    } else {
                        // Any other failure from fromXML is passed up unchanged.
                        throw e;
                    }
                }
            } else if (type.equalsIgnoreCase("vast")) {
                this.type = ResponseType.Vast;
                try {
                    this.vast = new Vast(new StringReader(xmldata), placement, adDimension);
                } catch (final Exception e) {
                    throw new ImpressionParseException("ImpressionParseException", e);
                }

            } else {
                throw new ImpressionParseException("ImpressionParseException", new Throwable("Unsupported XML"));
            }
        } else {
            throw new ImpressionParseException("ImpressionParseException", new Throwable("Unsupported XML"));
        }

        // On releases below KitKat the VAST result is discarded after parsing. The type is left as
        // set, so isEmpty then depends on adList alone.
        if (this.vast != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            vast = null;
        }
    }

    /**
     * Reads fields in the same order that writeToParcel writes them; changing one side without the
     * other misaligns the Parcel.
     */
    private Impression(Parcel source) {
        impId = source.readString();
        placement = source.readString();
        source.readList(adList, Ad.class.getClassLoader());
        source.readList(permanentAssetList, Asset.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * An instance rebuilt from this Parcel has type Unknown, no VAST, a null dimension and an
     * empty passback list, because those fields are not written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(impId);
        dest.writeString(placement);
        dest.writeList(adList);
        dest.writeList(permanentAssetList);
    }

    public static final Creator<Impression> CREATOR = new Creator<Impression>() {
        @Override
        public Impression createFromParcel(Parcel source) {
            return new Impression(source);
        }

        @Override
        public Impression[] newArray(int size) {
            return new Impression[size];
        }
    };

    public Vast getVast() {
        return vast;
    }

    /**
     * Moves ads whose campaign id equals the target to the front and keeps the others in order.
     * Each match is inserted at index 0, so several matches end up reversed: A(x), B, C(x) becomes
     * C, A, B. A null target leaves the list untouched.
     */
    public void sortByTargetCampaignId(String targetCampaignId) {
        if (targetCampaignId != null) {
            ArrayList<Ad> adListTemp = new ArrayList<>();
            for (Ad ad : adList) {
                if (targetCampaignId.equals(ad.getCampaignid())) {
                    adListTemp.add(0, ad);
                    VPLog.v(TAG, "relocate Ad by targetCampaignId : " + targetCampaignId);
                } else {
                    adListTemp.add(ad);
                }
            }
            // A new list replaces adList, so a list obtained earlier from
            // getAdListWithoutFiltering keeps the old order.
            adList = adListTemp;
        }
    }

    /**
     * Clears adList and impId but not permanentAssetList or passbackItems, so a second call
     * appends to those two lists.
     */
    public void fromXML(Reader xmlin) throws ImpressionParseException {
        adList.clear();
        impId = null;
        Ad curAd = null;
        PassbackItem curPassbackItem = null;
        StringBuilder curTemplate = null;
        XmlPullParserFactory factory;
        try {
            factory = XmlPullParserFactory.newInstance();
        } catch (XmlPullParserException e) {
            throw new ImpressionParseException("XmlPullParserException", e);
        }
        factory.setNamespaceAware(false);
        XmlPullParser xpp;
        try {
            xpp = factory.newPullParser();
        } catch (XmlPullParserException e) {
            throw new ImpressionParseException("XmlPullParserException", e);
        }
        try {
            xpp.setInput(xmlin);
        } catch (XmlPullParserException e) {
            throw new ImpressionParseException("XmlPullParserException", e);
        }
        for (boolean finished = false; !finished; ) {
            int eventType;
            try {
                // nextToken, unlike next, reports CDATA sections as their own token, so they can
                // be kept untrimmed; comments and other token kinds fall through the switch.
                eventType = xpp.nextToken();
                String tagName;
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        tagName = xpp.getName();
                        if (tagName != null)
                            tagName = tagName.toLowerCase();
                        if ("imp".equals(tagName)) {
                            // impId is overwritten on every imp element, and each asset read later
                            // takes the current value.
                            impId = xpp.getAttributeValue(null, "impid");
                        } else if ("asset".equals(tagName)) {
                            Asset asset = new Asset();
                            asset.setImpId(impId);
                            asset.setId(xpp.getAttributeValue(null, "id"));
                            asset.setScope(xpp.getAttributeValue(null, "scope"));
                            asset.setSrc(xpp.getAttributeValue(null, "src"));
                            asset.setVersion(xpp.getAttributeValue(null, "version"));
                            // The index is the position the enclosing ad will take in adList,
                            // because ads are appended only at their end tag, so assets inside the
                            // second ad get index 1. For a permanent asset it counts the ads
                            // completed so far.
                            asset.setIndex(adList.size());
                            // Impression-scoped assets belong to the ad being built and are
                            // dropped when they appear outside an ad.
                            if ("impression".equals(asset.getScope())) {
                                if (curAd != null)
                                    curAd.getAssetList().add(asset);
                            } else {
                                // Passing a null ad makes findAsset check only the permanent list,
                                // so a repeat with the same id and version is kept once; a new
                                // asset with a null version matches an existing asset of any
                                // version.
                                Asset dupAsset = findAsset(null, asset.getId(), asset.getVersion());
                                if (dupAsset == null)
                                    permanentAssetList.add(asset);
                            }
                        } else if ("ad".equals(tagName)) {
                            curAd = new Ad(placement, adDimension);
                            // Template text is collected from this start tag until the ad end tag,
                            // including text inside nested elements such as asset.
                            curTemplate = new StringBuilder();
                            curAd.setAskOnClick(xpp.getAttributeValue(null, "ask-on-click"));
                            curAd.setSupportLandscape("true".equals(xpp.getAttributeValue(null, "support-landscape")));
                            curAd.setSupportPortrait("true".equals(xpp.getAttributeValue(null, "support-portrait")));
                            curAd.setBlockBackKey("true".equals(xpp.getAttributeValue(null, "block-back-key")));
                            curAd.setContentSeq(xpp.getAttributeValue(null, "contentseq"));
                            curAd.setCampaignid(xpp.getAttributeValue(null, "campaignid"));
                            curAd.setPermanentAssetList(permanentAssetList);

                            String attrRotatedAngle = xpp.getAttributeValue(null, "rotated-angle");
                            // A missing or non-numeric rotated-angle leaves the ad's default
                            // rotation.
                            try {
                                int rotated = Integer.parseInt(attrRotatedAngle);
                                curAd.setVideoRotatedAngle(rotated);
                            } catch (Exception ignore) {
                            }

                            String videoContent = xpp.getAttributeValue(null, "video-content");
                            if (StringUtils.isNotEmpty(videoContent)) {
                                curAd.setVideoContent(Ad.VideoContent.from(videoContent));
                            }

                            if ("true".equals(xpp.getAttributeValue(null, "native-interstitial"))) {
                                String desc = xpp.getAttributeValue(null, "native-interstitial-protocol");
                                // Only protocol 1 is accepted; any other number is ignored, and a
                                // non-numeric value prints a stack trace and is skipped.
                                try {
                                    int protocol = Integer.parseInt(desc);
                                    if (1 <= protocol && protocol <= 1) {
                                        curAd.setNativeInterstitial(new NativeInterstitial(xpp));
                                    }
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else if ("passback".equals(tagName)) {
                            final String provider = xpp.getAttributeValue(null, "provider");
                            // When no adapter is registered for the provider, no new item is
                            // created for this element.
                            final AdAdapter adAdapter = AdAdapterSelector.getInstance().getAdAdapter(provider);

                            if (adAdapter != null) {
                                curPassbackItem = new PassbackItem();
                                curPassbackItem.setOriginalPlacement(placement);
                                curPassbackItem.setAdDimension(adDimension);
                                curPassbackItem.setAdAdapter(adAdapter);
                                curPassbackItem.setPlacement(xpp.getAttributeValue(null, "placement"));
                                curPassbackItem.setTesting("true".equals(xpp.getAttributeValue(null, "test")));
                                curPassbackItem.setChildrenDirected("true".equals(xpp.getAttributeValue(null, "children-directed")));
                                curPassbackItem.setClickAsk(xpp.getAttributeValue(null, "click-ask"));

                                // If either size is missing or non-numeric, both are set to 0; a
                                // width of 320 with no height gives 0 by 0.
                                try {
                                    int width = Integer.parseInt(xpp.getAttributeValue(null, "suggested-width"));
                                    int height = Integer.parseInt(xpp.getAttributeValue(null, "suggested-height"));
                                    curPassbackItem.setSuggestedWidth(width);
                                    curPassbackItem.setSuggestedHeight(height);
                                } catch (Exception e) {
                                    curPassbackItem.setSuggestedWidth(0);
                                    curPassbackItem.setSuggestedHeight(0);
                                }
                            }
                        } else if ("vast".equals(tagName)) {
                            // Hands control back to the constructor, which parses the whole
                            // document again as a DOM; ads completed before this point remain in
                            // adList.
                            throw new ImpressionParseException("XmlPullParserException", new Throwable(VAST_PARSE_EXCEPTION));
                        }
                        break;
                    case XmlPullParser.CDSECT:
                        if (curTemplate != null)
                            curTemplate.append(xpp.getText());
                        break;
                    case XmlPullParser.TEXT:
                        // Text is trimmed, so whitespace between template elements is dropped,
                        // while CDATA above is appended exactly as written.
                        if (curTemplate != null)
                            curTemplate.append(xpp.getText().trim());
                        break;
                    case XmlPullParser.END_TAG:
                        tagName = xpp.getName();
                        if (tagName != null)
                            tagName = tagName.toLowerCase();
                        // Closing an ad stores the gathered template on it, appends it to adList
                        // and resets the per-ad state for the next ad.
                        if ("ad".equals(tagName)) {
                            if (curAd != null)
                                curAd.setTemplate(curTemplate.toString());
                            adList.add(curAd);
                            curAd = null;
                            curTemplate = null;
                        }

                        // Only items that report valid are added to passbackItems.
                        if ("passback".equals(tagName) && curPassbackItem != null && curPassbackItem.isValid()) {
                            passbackItems.add(curPassbackItem);
                            curPassbackItem = null;
                        }
                        break;
                    case XmlPullParser.END_DOCUMENT:
                        finished = true;
                }
            } catch (XmlPullParserException e) {
                // Parser and I/O errors are wrapped with their kind in the message; the vast
                // marker exception thrown above is not caught by these clauses and passes through.
                throw new ImpressionParseException("XmlPullParserException", e);
            } catch (IOException e) {
                throw new ImpressionParseException("IOException", e);
            }
        }
    }

    /**
     * Caches every permanent asset, then the impression assets of either the filtered or the full
     * ad list, and marks each processed ad as done. Ads removed by the filter are neither cached
     * nor marked.
     */
    public void cacheAssets(final Context context, final boolean conditionFilter) {
        AssetHelper assetHelper = new AssetHelper(context);
        for (Asset permanentAsset : permanentAssetList) {
            assetHelper.cacheAsset(permanentAsset);
        }

        final List<Ad> adList;
        if (conditionFilter) {
            adList = filterAdListByConditions(context);
        } else {
            adList = getAdListWithoutFiltering();
        }

        for (Ad ad : adList) {
            for (Asset staticAsset : ad.getAssetList()) {
                VPLog.v(TAG, "impression asset idx:" + staticAsset.getIndex());
                assetHelper.cacheAsset(staticAsset);
            }
            ad.setCachingAssetDone();
        }
    }

    /**
     * Caches each ad in turn, with a new AssetHelper for each ad.
     */
    public static void cacheAssets(Context context, ArrayList<Ad> adList) {
        for (Ad ad : adList) {
            cacheAssets(context, ad);
        }
    }

    /**
     * Reads the permanent list held by the ad rather than by an Impression, so it works with an ad
     * alone.
     */
    public static void cacheAssets(Context context, Ad ad) {
        AssetHelper assetHelper = new AssetHelper(context);
        for (Asset permanentAsset : ad.getPermanentAssetList()) {
            assetHelper.cacheAsset(permanentAsset);
        }
        for (Asset staticAsset : ad.getAssetList()) {
            VPLog.v(TAG, "impression asset idx:" + staticAsset.getIndex());
            assetHelper.cacheAsset(staticAsset);
        }
        ad.setCachingAssetDone();
    }

    /**
     * Placeholders take the form ${id}. Permanent assets are substituted first, so an ad asset
     * with the same id finds nothing left to replace. The id is used inside a regex, and src is
     * inserted literally.
     */
    public static String generateHtml(Ad ad) {
        String result = null;
        if (ad != null) {
            result = ad.getTemplate();
            VPLog.v(TAG, "template len : " + result.length());
            // With a permanent asset whose id is logo and src is a.png, every ${logo} becomes
            // a.png; quoteReplacement stops $ or backslashes in src from being read as group
            // references.
            for (Asset asset : ad.getPermanentAssetList()) {
                String id = asset.getId();
                VPLog.v(TAG, "replace HTML : " + id + " permanent " + asset.getSrc() + " " + asset.getSrc());
                result = result.replaceAll("\\$\\{" + id + "\\}", Matcher.quoteReplacement(asset.getSrc()));
            }

            for (Asset asset : ad.getAssetList()) {
                String id = asset.getId();
                // The base64 form is used only when it is both requested and present; otherwise
                // the URL src is inserted.
                if (asset.isUseBase64() && asset.getSrcBase64() != null) {
                    VPLog.v(TAG, "replace HTML : " + id + " base64" + asset.getSrc() + " " + asset.getSrcBase64().length());
                    result = result.replaceAll("\\$\\{" + id + "\\}", Matcher.quoteReplacement(asset.getSrcBase64()));
                } else {
                    VPLog.v(TAG, "replace HTML : " + id + " url " + asset.getSrc());
                    result = result.replaceAll("\\$\\{" + id + "\\}", Matcher.quoteReplacement(asset.getSrc()));
                }
            }
            VPLog.v(TAG, "template len2 : " + result.length());
        }
        return result;
    }

    public static String generateHtml(ComplexAd ad) {
        String result = null;
        if (ad != null) {
            // Fixed page shell with a full-height body that has no margins or scrolling, text
            // selection and callouts disabled, and the iframe and blocker div stretched absolutely
            // over the page.
            String prepart = "<!DOCTYPE html>\n<html><head>\n<meta charset=\"utf-8\" />\n<meta name=\"viewport\" content=\"user-scalable=no, initial-scale=1.0, maximum-scale=1.0, minimum-scale=1.0, width=device-width\" />\n<meta name=\"format-detection\" content=\"telephone=no\" />\n<title>" + ad.getClass().getSimpleName() + "</title>\n<style>\n* {-webkit-user-select:none;-webkit-touch-callout:none}\nhtml {height: 100%;}\nbody {height: 100%; margin:0; padding:0; overflow:hidden; -webkit-tap-highlight-color:rgba(0, 0, 0, 0) !important;}\niframe {display:block; width:100%; height:100%; overflow:hidden; margin:0; padding:0; border:0 none; position: absolute; }\ndiv.blocker {display:block; width:100%; height:100%; overflow:hidden; margin:0; padding:0; border:0 none; position: absolute; }\nimg {border:0;}\n</style>\n</head><body oncontextmenu=\"return false\">\n";
            String midpart = "";
            String postpart = "</body></html>";

            // Resources are tried in priority order: an image static resource, then an iframe URL,
            // then raw HTML. If none applies, the body is left empty.
            if (StringUtils.isNotEmpty(ad.staticResource) && ad.staticResourceType != null && ad.staticResourceType.startsWith("image")) {
                boolean scalable = false;
                boolean maintainAspectRatio = false;

                // Only non-linear ads carry scaling flags; every other kind keeps both flags
                // false.
                if (ad instanceof NonLinearAd) {
                    NonLinearAd nonLinearAd = (NonLinearAd) ad;
                    scalable = nonLinearAd.scalable;
                    maintainAspectRatio = nonLinearAd.maintainAspectRatio;
                }

                // A scalable image without a kept aspect ratio is stretched to fill the page.
                if (scalable && !maintainAspectRatio) {
                    midpart = "<img src=\"" + TextUtils.htmlEncode(ad.staticResource) + "\"/ width=\"100%\" height=\"100%\" />";
                } else {
                    String max_width;
                    String max_height;

                    // Otherwise the image keeps its ratio and is centred by absolute positioning
                    // with auto margins. Its maximum size is the whole page for scalable ads or
                    // for companions with expanded sizes; in every other case it is the ad's width
                    // and height converted by DipUtils.
                    if (scalable || (ad instanceof CompanionAd && ad.expandedWidth > 0 && ad.expandedHeight > 0)) {
                        max_width = "100%";
                        max_height = "100%";
                    } else {
                        max_width = String.format("%dpx", DipUtils.convertPixelToCurrentDip(ad.width));
                        max_height = String.format("%dpx", DipUtils.convertPixelToCurrentDip(ad.height));
                    }


                    midpart = "<span style=\"display:inline-block; width:100%; height:100%; position:relative; background-color:transparent; overflow:hidden;\">\n"
                            + "<img src=\"" + TextUtils.htmlEncode(ad.staticResource) + "\" style=\""
                            + "max-width:" + max_width + "; "
                            + "max-height:" + max_height + "; "
                            + "width:auto; height:auto; "
                            + "position:absolute; top:0; left:0; bottom:0; right:0; margin:auto; "
                            + "background-color:transparent;\"/>\n"
                            + "</span>";
                }

            } else if (StringUtils.isNotEmpty(ad.iframeResource)) {
                // The blocker div is stacked above the iframe, so touches land on the blocker and
                // not on the framed page.
                midpart = "<iframe src=\"" + TextUtils.htmlEncode(ad.iframeResource) + "\" width=\"100%\" height=\"100%\"></iframe>"
                        + "<div class=\"blocker\" style=\"z-index:999;\"></div>";
            } else if (StringUtils.isNotEmpty(ad.htmlResource)) {
                // The HTML resource is inserted without encoding, unlike the URLs above.
                midpart = ad.htmlResource;
            }
            result = prepart + midpart + postpart;
        }
        return result;
    }


    /**
     * The message is the prefix followed by the given text, for example "ImpressionParseException
     * - IOException", and the underlying error is kept as the cause.
     */
    public static class ImpressionParseException extends Exception {
        private static final long serialVersionUID = 6264565770276378890L;

        public ImpressionParseException(final String format, final Throwable throwable) {
            super("ImpressionParseException - " + format, throwable);
        }
    }

    /**
     * Same form as the parse exception, with its own prefix.
     */
    public static class ImpressionCacheException extends Exception {
        private static final long serialVersionUID = 8309005585596221790L;

        public ImpressionCacheException(final String format, final Throwable throwable) {
            super("ImpressionCacheException - " + format, throwable);
        }
    }

    /**
     * Returns the live list, so changes made by callers affect this impression.
     */
    @NonNull
    public ArrayList<Ad> getAdListWithoutFiltering() {
        return adList;
    }

    /**
     * Builds a new list. An ad is dropped if its campaign or content sequence is blocked in
     * preferences, if it is a video ad and VPVideoActivity cannot be resolved, or if it does not
     * support the current orientation. An ad that supports neither orientation is never selected.
     */
    @NonNull
    public ArrayList<Ad> filterAdListByConditions(final Context context) {
        final boolean isScreenLandscape = ScreenInfo.isScreenLandscape(context);
        final boolean isScreenPortrait = !isScreenLandscape;
        final ArrayList<Ad> selectedAdList = new ArrayList<>();

        final Intent vpVideoIntent = new Intent(context, VPVideoActivity.class);
        // resolveActivityInfo returns null when the app declares no such activity, and that turns
        // off every video ad.
        final ActivityInfo activityInfo = vpVideoIntent.resolveActivityInfo(context.getPackageManager(), PackageManager.GET_META_DATA);
        final boolean isVideoAdUnavailable = activityInfo == null;

        for (int i = 0; i < adList.size(); i++) {
            final Ad theAd = adList.get(i);
            final String blockedCampaignId = MraidView.MraidViewListener.Target.CAMPAIGN.toString();
            if (PreferenceHelper.isBlockedUntilUTC(blockedCampaignId, theAd.getCampaignid())) {
                continue;
            }

            final String blockedContentSeq = MraidView.MraidViewListener.Target.CONTENT.toString();
            if (PreferenceHelper.isBlockedUntilUTC(blockedContentSeq, theAd.getContentSeq())) {
                continue;
            }

            final boolean videoAdCondition = isVideoAdUnavailable && theAd.isVideoAd();
            if (videoAdCondition) {
                VPLog.cp(TAG, "isVideoAdUnavailable - VPVideoActivity is not declared in AndroidManifest.xml");
                continue;
            }

            if (isScreenLandscape && theAd.supportLandscape) {
                selectedAdList.add(theAd);
            } else if (isScreenPortrait && theAd.supportPortrait) {
                selectedAdList.add(theAd);
            }
        }

        return selectedAdList;
    }

    /**
     * Searches the given ad's own assets first and then the permanent list. A null version matches
     * any version, and a null id returns null.
     */
    public Asset findAsset(Ad ad, String assetId, String assetVersion) {
        if (assetId != null) {
            if (ad != null) {
                for (Asset asset : ad.getAssetList()) {
                    if (assetId.equals(asset.getId())) {
                        if (assetVersion == null || StringUtils.isSame(assetVersion, asset.getVersion()))
                            return asset;
                    }
                }
            }
            for (Asset asset : permanentAssetList) {
                if (assetId.equals(asset.getId())) {
                    if (assetVersion == null || StringUtils.isSame(assetVersion, asset.getVersion()))
                        return asset;
                }
            }
        }
        return null;
    }

    public String getPlacement() {
        return placement;
    }

    /**
     * Returns the live list of valid passback items.
     */
    @NonNull
    public List<PassbackItem> getPassbackItems() {
        return passbackItems;
    }

    /**
     * Passback items are not counted, so an impression that holds only passbacks is reported as
     * empty.
     */
    public boolean isEmpty() {
        final boolean result;
        if (this.getAdListWithoutFiltering().size() == 0 && this.getVast() == null) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }
}
