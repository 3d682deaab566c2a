/*
 * Holds one purchase record and lets it cross components as a Parcelable, with CREATOR linking
 * unparcelling to the private Parcel constructor.
 */
package com.elbelor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class VPPurchase implements Parcelable {
    private String name;
    private String productId;
    private int quantity;
    private String campaignId;
    private String contentId;

    public VPPurchase(String name, String productId, int quantity, String campaignId, String contentId) {
        this.name = name;
        this.productId = productId;
        this.quantity = quantity;
        this.campaignId = campaignId;
        this.contentId = contentId;
    }

    public String getName() {
        return this.name;
    }

    public String getProductId() {
        return this.productId;
    }

    public int getQuantity() {
        return this.quantity;
    }

    public String getCampaignId() {
        return this.campaignId;
    }

    public String getContentId() {
        return this.contentId;
    }

    // Parcelable Codes
    @Override
    public int describeContents() {
        // No field is a file descriptor, so no special contents are flagged.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order here is name, productId, quantity, campaignId, contentId; the Parcel constructor
        // must read in exactly this order, or values shift into the wrong fields.
        dest.writeString(this.name);
        dest.writeString(this.productId);
        dest.writeInt(this.quantity);
        dest.writeString(this.campaignId);
        dest.writeString(this.contentId);
    }

    public static final Parcelable.Creator<VPPurchase> CREATOR = new Parcelable.Creator<VPPurchase>() {
        public VPPurchase createFromParcel(Parcel in) {
            return new VPPurchase(in);
        }

        public VPPurchase[] newArray(int size) {
            return new VPPurchase[size];
        }
    };

    private VPPurchase(Parcel in) {
        this.name = in.readString();
        this.productId = in.readString();
        this.quantity = in.readInt();
        this.campaignId = in.readString();
        this.contentId = in.readString();
    }

    /**
     * Quantity is formatted with %d inside quotes, so the text looks like JSON but every value is
     * quoted; null fields print as null.
     */
    public String toString() {
        return String.format("{name:'%s', productId:'%s', quantity:'%d', campaignId:'%s', contentId:'%s'}",
            name, productId, quantity, campaignId, contentId);
    }
}
