/*
 * Holds the display settings of one native interstitial, built either from the attributes of the
 * XML element a parser currently sits on or from a Parcel. readFromXML fills in defaults for
 * missing attributes, while readFromParcel restores values in exactly the order writeToParcel
 * wrote them, so those two methods must change together. Fields are set only while constructing
 * and are exposed through read-only getters.
 */
package com.elbelor.sdk.ad;

import android.os.Parcel;
import android.os.Parcelable;

import com.elbelor.sdk.util.StringUtils;

import org.xmlpull.v1.XmlPullParser;

public class NativeInterstitial implements Parcelable {

    /**
     * Reads only the attributes of the parser's current element and does not advance the parser,
     * so the caller must position it on the start tag first.
     */
    public NativeInterstitial(XmlPullParser xpp) {
        readFromXML(xpp);
    }

    public NativeInterstitial(Parcel parcel) {
        readFromParcel(parcel);
    }

    public enum DontShowDuration {
        DAY("day"),
        FOREVER("forever");

        private String value;

        DontShowDuration(String value) {
            this.value = value;
        }

        /**
         * This string is what writeToParcel stores and what from() matches, so a duration survives
         * a Parcel round trip.
         */
        protected String getValue() {
            return value;
        }

        /**
         * Matches case-sensitively against each constant's string and falls back to DAY for null
         * or anything unknown: "forever" gives FOREVER, while "Forever", "week" or null give DAY.
         */
        public static DontShowDuration from(String str) {
            for (DontShowDuration duration : values()) {
                if (duration.getValue().equals(str)) {
                    return duration;
                }
            }

            return DAY;
        }
    }

    public static final Creator<NativeInterstitial> CREATOR = new Creator<NativeInterstitial>() {
        @Override
        public NativeInterstitial createFromParcel(Parcel parcel) {
            return new NativeInterstitial(parcel);
        }

        @Override
        public NativeInterstitial[] newArray(int size) {
            return new NativeInterstitial[size];
        }
    };

    public static final int MIN_PROTOCOL = 1;
    public static final int MAX_PROTOCOL = 1;

    private String closeButtonLabel;
    private boolean useDontShowButton;
    private String dontShowButtonLabel;
    private DontShowDuration dontShowDuration;
    private String vimpAsk;
    private String clickAsk;
    private String cviewAsk;
    private boolean openVideoOnClick;
    private String destinationUrl1;
    private String destinationUrl2;
    private String contentSeq;
    private int rotatedAngle;
    private String imageAssetId;
    private String bgColor;
    private boolean closeOnVideoComplete;
    private boolean closeOnVideoAbort;
    private boolean closeOnVideoCancel;

    private void readFromXML(XmlPullParser xpp) {
        closeButtonLabel = xpp.getAttributeValue(null, "close-button-label");

        // A missing attribute turns the button on, but a present one turns it on only for exactly
        // "true", so "yes" or "TRUE" turn it off.
        if(xpp.getAttributeValue(null, "use-dont-show-button") == null){
            useDontShowButton = true;
        }else{
            useDontShowButton =  "true".equals(xpp.getAttributeValue(null, "use-dont-show-button"));
        }

      dontShowButtonLabel = xpp.getAttributeValue(null, "dont-show-button-label");

        // The "Close" fallback applies only while the button is used; with the button off, the
        // label can stay null.
        if(useDontShowButton && StringUtils.isEmpty(dontShowButtonLabel)){
            dontShowButtonLabel = "Close";
        }

        dontShowDuration = DontShowDuration.from(xpp.getAttributeValue(null, "dont-show-duration"));
        vimpAsk = xpp.getAttributeValue(null, "vimp-ask");
        clickAsk = xpp.getAttributeValue(null, "click-ask");
        cviewAsk = xpp.getAttributeValue(null, "cview-ask");
        // Unlike use-dont-show-button, this flag defaults to false when the attribute is missing.
        openVideoOnClick = "true".equals(xpp.getAttributeValue(null, "open-video-on-click"));
        destinationUrl1 = xpp.getAttributeValue(null, "destination-url1");
        destinationUrl2 = xpp.getAttributeValue(null, "destination-url2");
        contentSeq = xpp.getAttributeValue(null, "contentseq");

        // A missing attribute makes parseInt(null) throw NumberFormatException, as does text like
        // "90deg"; both are swallowed and rotatedAngle keeps its default of 0.
        try {
            rotatedAngle = Integer.parseInt(xpp.getAttributeValue(null, "rotated-angle"));
        } catch (NumberFormatException nfe) {}

        imageAssetId = xpp.getAttributeValue(null, "image-asset-id");
        bgColor = xpp.getAttributeValue(null, "bg-color");

        // The three close flags use opposite defaults: close-on-video-complete is on unless the
        // value is exactly "false" (so "no" still closes), while abort and cancel are on only for
        // exactly "true".
        if(xpp.getAttributeValue(null, "close-on-video-complete") == null){
            closeOnVideoComplete = true;
        }else{
            closeOnVideoComplete =  !"false".equals(xpp.getAttributeValue(null, "close-on-video-complete"));
        }

        if(xpp.getAttributeValue(null, "close-on-video-abort") == null){
            closeOnVideoAbort = false;
        }else{
            closeOnVideoAbort =  "true".equals(xpp.getAttributeValue(null, "close-on-video-abort"));
        }

        if(xpp.getAttributeValue(null, "close-on-video-cancel") == null){
            closeOnVideoCancel = false;
        }else{
            closeOnVideoCancel =  "true".equals(xpp.getAttributeValue(null, "close-on-video-cancel"));
        }

    }

    /**
     * Must read the fields in the same order and with the same types that writeToParcel writes
     * them; booleans travel as ints, where 1 means true and anything else means false.
     */
    private void readFromParcel(Parcel in) {
        closeButtonLabel = in.readString();
        useDontShowButton = in.readInt() == 1 ? true : false;
        dontShowButtonLabel = in.readString();
        // The duration travels as its string value and is mapped back through from(), which yields
        // DAY for anything unrecognised.
        dontShowDuration = DontShowDuration.from(in.readString());
        vimpAsk = in.readString();
        clickAsk = in.readString();
        cviewAsk = in.readString();
        openVideoOnClick = in.readInt() == 1 ? true : false;
        destinationUrl1 = in.readString();
        destinationUrl2 = in.readString();
        contentSeq = in.readString();
        rotatedAngle = in.readInt();
        imageAssetId = in.readString();
        bgColor = in.readString();
        closeOnVideoComplete = in.readInt() == 1 ? true : false;
        closeOnVideoAbort = in.readInt() == 1 ? true : false;
        closeOnVideoCancel = in.readInt() == 1 ? true : false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here is the wire format readFromParcel relies on; inserting or
        // reordering a field must be mirrored there.
        dest.writeString(closeButtonLabel);
        dest.writeInt(useDontShowButton ? 1 : 0);
        dest.writeString(dontShowButtonLabel);
        // dontShowDuration is never null after either read path, because from() always returns a
        // constant, so getValue() here does not meet null.
        dest.writeString(dontShowDuration.getValue());
        dest.writeString(vimpAsk);
        dest.writeString(clickAsk);
        dest.writeString(cviewAsk);
        dest.writeInt(openVideoOnClick ? 1 : 0);
        dest.writeString(destinationUrl1);
        dest.writeString(destinationUrl2);
        dest.writeString(contentSeq);
        dest.writeInt(rotatedAngle);
        dest.writeString(imageAssetId);
        dest.writeString(bgColor);
        dest.writeInt(closeOnVideoComplete ? 1 : 0);
        dest.writeInt(closeOnVideoAbort ? 1 : 0);
        dest.writeInt(closeOnVideoCancel ? 1 : 0);
    }

    public String getCloseButtonLabel() {
        return closeButtonLabel;
    }

    public boolean isUseDontShowButton() {
        return useDontShowButton;
    }

    /**
     * Null when the attribute was absent and the dont-show button is off.
     */
    public String getDontShowButtonLabel() {
        return dontShowButtonLabel;
    }

    public DontShowDuration getDontShowDuration() {
        return dontShowDuration;
    }

    public String getVimpAsk() {
        return vimpAsk;
    }

    public String getClickAsk() {
        return clickAsk;
    }

    public String getCviewAsk() {
        return cviewAsk;
    }

    public boolean isOpenVideoOnClick() {
        return openVideoOnClick;
    }

    public String getDestinationUrl1() {
        return destinationUrl1;
    }

    public String getDestinationUrl2() {
        return destinationUrl2;
    }

    public String getContentSeq() {
        return contentSeq;
    }

    /**
     * 0 when the XML attribute was missing or not an integer.
     */
    public int getRotatedAngle() {
        return rotatedAngle;
    }

    public String getImageAssetId() {
        return imageAssetId;
    }

    public String getBgColor() {
        return bgColor;
    }

    public boolean getCloseOnVideoComplete() {
        return closeOnVideoComplete;
    }

    public boolean getCloseOnVideoAbort() {
        return closeOnVideoAbort;
    }

    public boolean getCloseOnVideoCancel() {
        return closeOnVideoCancel;
    }
}
