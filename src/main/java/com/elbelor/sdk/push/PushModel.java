/*
 * Holds one push campaign message: dialog texts and actions, campaign ids, a timestamp and
 * optional image data. The same fields travel in three ways. fromJson and toJson map them to and
 * from a JSON object with identically named keys. writeToParcel and the private Parcel constructor
 * copy them in a fixed order, and CREATOR rebuilds instances from a Parcel. isUrlOpenAction and
 * hasImage derive display decisions from the stored values.
 */
package com.elbelor.sdk.push;

import android.os.Parcel;
import android.os.Parcelable;

import com.elbelor.sdk.util.VPLog;

import org.json.JSONException;
import org.json.JSONObject;

public class PushModel implements Parcelable {

    public static final String TYPE_NOTIFICATION = "Notification";
    public static final String TYPE_POPUP = "Popup_Normal";
    public static final String TYPE_POPUP_UNLOCK = "Popup_Screen_Unlock";

    private String positiveAction;
    private String negativeAction;
    private String title;
    private String type;
    private String message;
    private String positiveText;
    private String negativeText;
    private String campaignId;
    private String targetCampaignId;

    /**
     * Also serves as the unique key returned by getUniqueKey. The public constructor sets it to
     * the creation time as a decimal string of milliseconds; fromJson and the Parcel constructor
     * overwrite it.
     */
    private String timestamp;
    /**
     * Kept in JSON as a boolean, but in a Parcel as the int 1 or 0.
     */
    private boolean custom = false;

    // property for image push
    // action : url
    private String action;
    private String url1;
    private String url2;
    private String imageUrl;
    /**
     * hasImage requires both dimensions to be positive, so 0, the default, counts as no image.
     */
    private int imageWidth;
    private int imageHeight;

    public PushModel() {
        this.timestamp = String.valueOf(System.currentTimeMillis());
    }

    /**
     * Reads values back in exactly the order writeToParcel writes them. A Parcel carries no field
     * names, so adding, removing or reordering a field in one method without the other shifts
     * every later value.
     */
    private PushModel(Parcel parcel) {
        this.positiveAction = parcel.readString();
        this.negativeAction = parcel.readString();
        this.title = parcel.readString();
        this.type = parcel.readString();
        this.message = parcel.readString();
        this.positiveText = parcel.readString();
        this.negativeText = parcel.readString();
        this.campaignId = parcel.readString();
        this.targetCampaignId = parcel.readString();
        this.timestamp = parcel.readString();
        // Any int other than 1 reads as false.
        this.custom = parcel.readInt() == 1 ? true : false;
        this.action = parcel.readString();
        this.url1 = parcel.readString();
        this.url2 = parcel.readString();
        this.imageUrl = parcel.readString();
        this.imageWidth = parcel.readInt();
        this.imageHeight = parcel.readInt();
    }

    /**
     * Returns null for null input. Otherwise every key must be present: getString, getBoolean and
     * getInt throw JSONException on a missing key, and that is rethrown as an unchecked
     * RuntimeException. getString also turns a numeric value into text, so a numeric timestamp is
     * accepted.
     */
    public static PushModel fromJson(String json) {
        if (json == null) {
            return null;
        }
        VPLog.v("PushModel", json);

        PushModel data = new PushModel();
        try {
            JSONObject obj = new JSONObject(json);
            data.setPositiveAction(obj.getString("positiveAction"));
            data.setNegativeAction(obj.getString("negativeAction"));
            data.setTitle(obj.getString("title"));
            data.setType(obj.getString("type"));
            data.setMessage(obj.getString("message"));
            data.setPositiveText(obj.getString("positiveText"));
            data.setNegativeText(obj.getString("negativeText"));
            data.setCampaignId(obj.getString("campaignId"));
            data.setTargetCampaignId(obj.getString("targetCampaignId"));
            data.setNegativeText(obj.getString("negativeText"));

            // Assigned to the field directly because there is no timestamp setter; this replaces
            // the constructor's creation time, so the unique key comes from the JSON.
            data.timestamp = obj.getString("timestamp");
            data.setCustom(obj.getBoolean("custom"));

            data.setAction(obj.getString("action"));
            data.setUrl1(obj.getString("url1"));
            data.setUrl2(obj.getString("url2"));
            data.setImageUrl(obj.getString("imageUrl"));
            data.setImageWidth(obj.getInt("imageWidth"));
            data.setImageHeight(obj.getInt("imageHeight"));
        } catch (JSONException e) {
            throw new RuntimeException("Push json is malformed", e);
        }

        return data;
    }

    /**
     * Writes every field under the key fromJson reads. A null string field is left out, because
     * put with a null value removes the key, and fromJson needs every key. Returns null if
     * building the object throws.
     */
    public String toJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("positiveAction", positiveAction);
            obj.put("negativeAction", negativeAction);
            obj.put("title", title);
            obj.put("type", type);
            obj.put("message", message);
            obj.put("positiveText", positiveText);
            obj.put("negativeText", negativeText);
            obj.put("campaignId", campaignId);
            obj.put("targetCampaignId", targetCampaignId);
            obj.put("timestamp", timestamp);
            obj.put("custom", isCustom());

            obj.put("action", action);
            obj.put("url1", url1);
            obj.put("url2", url2);
            obj.put("imageUrl", imageUrl);
            obj.put("imageWidth", imageWidth);
            obj.put("imageHeight", imageHeight);

            return obj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The field order here is the contract with the private Parcel constructor; flags are not
     * used.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(positiveAction);
        dest.writeString(negativeAction);
        dest.writeString(title);
        dest.writeString(type);
        dest.writeString(message);
        dest.writeString(positiveText);
        dest.writeString(negativeText);
        dest.writeString(campaignId);
        dest.writeString(targetCampaignId);
        dest.writeString(timestamp);
        dest.writeInt(isCustom() ? 1 : 0);
        dest.writeString(action);
        dest.writeString(url1);
        dest.writeString(url2);
        dest.writeString(imageUrl);
        dest.writeInt(imageWidth);
        dest.writeInt(imageHeight);
    }

    /**
     * True only for the exact, case-sensitive value "url"; a null action gives false.
     */
    public boolean isUrlOpenAction() {
        return "url".equals(action);
    }

    /**
     * Needs a non-blank URL and a positive width and height. For example, " " with 100 by 100
     * gives false, as does a valid URL with width 0.
     */
    public boolean hasImage() {
        return  imageUrl != null &&
                imageUrl.trim().length() > 0 &&
                imageWidth > 0 &&
                imageHeight > 0;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written to the Parcel.
        return 0;
    }

    public String getPositiveAction() {
        return positiveAction;
    }

    public void setPositiveAction(String positiveAction) {
        this.positiveAction = positiveAction;
    }

    public String getNegativeAction() {
        return negativeAction;
    }

    public void setNegativeAction(String negativeAction) {
        this.negativeAction = negativeAction;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getPositiveText() {
        return positiveText;
    }

    public void setPositiveText(String positiveText) {
        this.positiveText = positiveText;
    }

    public String getNegativeText() {
        return negativeText;
    }

    public void setNegativeText(String negativeText) {
        this.negativeText = negativeText;
    }

    public String getTargetCampaignId() {
        return targetCampaignId;
    }

    public void setTargetCampaignId(String targetCampaignId) {
        this.targetCampaignId = targetCampaignId;
    }

    public String getCampaignId() {
        return campaignId;
    }

    public void setCampaignId(String campaignId) {
        this.campaignId = campaignId;
    }

    /**
     * Returns the timestamp, so two models created in the same millisecond, or parsed from JSON
     * with equal timestamps, share a key.
     */
    public String getUniqueKey() {
        return timestamp;
    }

    public boolean isCustom() {
        return custom;
    }

    public void setCustom(boolean custom) {
        this.custom = custom;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getUrl1() {
        return url1;
    }

    public void setUrl1(String url1) {
        this.url1 = url1;
    }

    public String getUrl2() {
        return url2;
    }

    public void setUrl2(String url2) {
        this.url2 = url2;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public void setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public void setImageHeight(int imageHeight) {
        this.imageHeight = imageHeight;
    }

    /**
     * Required by Parcelable; createFromParcel delegates to the private constructor, and newArray
     * allocates an array of the requested size filled with nulls.
     */
    public static final Creator<PushModel> CREATOR =
            new Creator<PushModel>() {
                @Override
                public PushModel createFromParcel(Parcel parcel) {
                    return new PushModel(parcel);
                }

                @Override
                public PushModel[] newArray(int size) {
                    return new PushModel[size];
                }
            };
}
