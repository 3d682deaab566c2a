/*
 * Holds an immutable reward record (name, quantity, campaign id) that can be passed between
 * Android components by flattening it into a Parcel and rebuilding it through CREATOR.
 */
package com.elbelor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class VPReward implements Parcelable {

    private String name;
    private int quantity;
    private String campaignId;

    public VPReward(String name, int quantity, String campaignId) {
        this.name = name;
        this.quantity = quantity;
        this.campaignId = campaignId;
    }

    public String getName() {
        return name;
    }

    public int getQuantity() {
        return quantity;
    }

    public String getCampaignId() {
        return campaignId;
    }

    @Override
    public int describeContents() {
        // Zero means the flattened form carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the private Parcel constructor, since Parcel values are read
        // back by position, not by name.
        dest.writeString(name);
        dest.writeInt(quantity);
        dest.writeString(campaignId);
    }

    public static final Creator<VPReward> CREATOR = new Creator<VPReward>() {
        public VPReward createFromParcel(Parcel source) {
            return new VPReward(source);
        }

        public VPReward[] newArray(int size) {
            return new VPReward[size];
        }
    };

    /**
     * Reads name, quantity and campaignId in the same order writeToParcel wrote them.
     */
    private VPReward(Parcel in) {
        name = in.readString();
        quantity = in.readInt();
        campaignId = in.readString();
    }

    @Override
    public String toString() {
        // Quantity is quoted like the strings, so quantity 3 prints as quantity:'3', and a null
        // name prints as 'null'.
        return String.format("{name:'%s', quantity:'%d', campaignId:'%s'}", name, quantity, campaignId);
    }
}
