/*
 * Models one ad: placement, template, campaign, orientation support, asset lists, an optional
 * native interstitial and display flags. It travels as a Parcel: writeToParcel and the Parcel
 * constructor must handle the same fields in the same order. A caching gate holds Runnables until
 * setCachingAssetDone marks the assets ready, then hands them to SdkUtils.runOnMainThread.
 * Equality and hashing rest on placement alone.
 */
package com.elbelor.sdk.ad;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.elbelor.sdk.AdDimension;
import com.elbelor.sdk.util.SdkUtils;

import java.util.ArrayList;

public class Ad implements Parcelable {

    private static final String TAG = Ad.class.getSimpleName();

	boolean supportLandscape;
	boolean supportPortrait;
	
	int videoRotatedAngle;
	private String contentSeq;
	private String placement;
	private String template;
	private String campaignid;

	/**
	 * Written to the parcel as 1 or 0 and restored with it.
	 */
	private boolean validChecked = false;
	/**
	 * Neither this flag nor the task queue is parceled, so an Ad read back from a Parcel starts
	 * with caching not done and an empty queue.
	 */
	private boolean cachingAssetDone;

	public enum VideoContent {
		None("None"), // 비디오 없음
		New("New"), // 다시 다운로드 해야 하는 영상 존재
		Embed("Embed"); // 다시 받지 않아도 되는 내장된 비디오 존재

		private String value;

		VideoContent(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}

		/**
		 * Matches case-insensitively and falls back to None for an unmatched or null value. For
		 * example, "embed" gives Embed and "Stream" gives None.
		 */
		public static VideoContent from(String value) {
			for (VideoContent videoContent : values()) {
				if (videoContent.getValue().equalsIgnoreCase(value)) {
					return videoContent;
				}
			}
			return None;
		}
	}

	private ArrayList<Asset> assetList = new ArrayList<Asset>();
	private ArrayList<Asset> permanentAssetList = new ArrayList<Asset>();
	
	/**
	 * Holds tasks submitted by runAfterCachingDone before caching finished; setCachingAssetDone
	 * drains it.
	 */
	private ArrayList<Runnable> tasksToRunAfterCachingDone = new ArrayList<Runnable>();

	/**
	 * Not parceled and defaults to None, so isVideoAd stays false until setVideoContent is called,
	 * including on a copy rebuilt from a Parcel.
	 */
	private VideoContent videoContent = VideoContent.None;

	/**
	 * Not written to the parcel, so a rebuilt Ad has no representer until setAdViewRepresenter is
	 * called.
	 */
	protected AdViewRepresenter adViewRepresenter;

	private AdDimension adDimension;

	private NativeInterstitial nativeInterstitial;

	private boolean blockBackKey;

	private String askOnClick;
	
	public Ad() {
	}

	public Ad(String placement, AdDimension dimension) {
		this.placement = placement;
		this.adDimension = dimension;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/** save object in parcel */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
        // This write order is the wire format. The Parcel constructor reads the same sequence, so
        // any new field must be added at the same position in both methods.
        dest.writeInt(supportLandscape ? 1 : 0);
        dest.writeInt(supportPortrait ? 1 : 0);
        
        dest.writeInt(videoRotatedAngle);

		dest.writeString(contentSeq);
		dest.writeString(placement);
		dest.writeString(template);
		dest.writeString(campaignid);

		dest.writeInt(validChecked ? 1 : 0);

		dest.writeList(assetList);
		dest.writeList(permanentAssetList);
        // A 1/0 presence flag comes before each optional object, so the reader knows whether
        // object data follows. A null dimension writes only the 0.
        dest.writeInt(adDimension == null ? 0 : 1);
        if (adDimension != null) {
            adDimension.writeToParcel(dest);
        }

        dest.writeInt(nativeInterstitial == null ? 0 : 1);
        if (nativeInterstitial != null) {
            nativeInterstitial.writeToParcel(dest, flags);
        }

        dest.writeInt(blockBackKey ? 1 : 0);

        dest.writeString(askOnClick);
	}

	protected Ad(Parcel in) {
        supportLandscape = (in.readInt() == 1) ? true : false;
        supportPortrait = (in.readInt() == 1) ? true : false;
        videoRotatedAngle = in.readInt();

        contentSeq = in.readString();
		placement = in.readString();
		template = in.readString();
		campaignid = in.readString();

        validChecked = (in.readInt() == 1) ? true : false;

		// readList appends into the lists created at declaration. The Asset class loader is passed
		// so the elements can be rebuilt as Asset.
		in.readList(assetList, Asset.class.getClassLoader());
        in.readList(permanentAssetList, Asset.class.getClassLoader());

        if (in.readInt() == 1) {
            adDimension = AdDimension.readParcel(in);
        }

        if (in.readInt() == 1) {
            nativeInterstitial = new NativeInterstitial(in);
        }

        blockBackKey = (in.readInt() == 1) ? true : false;

        askOnClick = in.readString();
	}

	/**
	 * Parcelable requires this static CREATOR to rebuild instances and arrays from a Parcel.
	 */
	public static final Creator<Ad> CREATOR = new Creator<Ad>() {
		@Override
		public Ad createFromParcel(Parcel parcel) {
			return new Ad(parcel);
		}

		@Override
		public Ad[] newArray(int i) {
			return new Ad[i];
		}
	};

	/**
	 * Returns the live list, so a caller's changes alter this ad's assets.
	 */
	@NonNull
	public ArrayList<Asset> getAssetList() {
		return assetList;
	}

	public boolean isSupportLandscape() {
		return supportLandscape;
	}
	
	public void setSupportLandscape(boolean support){
		supportLandscape = support;
	}
	
	public boolean isSupportPortrait() {
		return supportPortrait;
	}
	
	public void setSupportPortrait(boolean support){
		supportPortrait = support;
	}
	
    public String getTemplate() {
        return template;
    }

	public void setTemplate(String template) {
		this.template = template;
	}

	public String getContentSeq() {
		return contentSeq;
	}

	public void setContentSeq(String contentSeq) {
		this.contentSeq = contentSeq;
	}

	public String getPlacement() {
		return placement;
	}

	public String getCampaignid() {
		return campaignid;
	}

	public void setCampaignid(String campaignid) {
		this.campaignid = campaignid;
	}

	public boolean isValidChecked() {
		return validChecked;
	}

	public void setValidChecked(boolean validChecked) {
		this.validChecked = validChecked;
	}

	@NonNull
	public ArrayList<Asset> getPermanentAssetList() {
		return permanentAssetList;
	}
	
	/**
	 * Keeps the given list itself rather than a copy.
	 */
	public void setPermanentAssetList(ArrayList<Asset>permanentAssetList) {
		this.permanentAssetList=permanentAssetList;
	}

	public int getVideoRotatedAngle() {
		return videoRotatedAngle;
	}

	public void setVideoRotatedAngle(int videoRotatedAngle) {
		this.videoRotatedAngle = videoRotatedAngle;
	}

	public AdDimension getAdDimension() {
		return this.adDimension;
	}
	
	 // assets caching 완료 이벤트
	public void setCachingAssetDone() {
		cachingAssetDone = true;
		
		for (Runnable task : tasksToRunAfterCachingDone) {
			SdkUtils.runOnMainThread(task);
		}
		tasksToRunAfterCachingDone.clear();
	}
	
    /**
     * After caching is done, the task is posted at once; before that, it waits in the queue for
     * setCachingAssetDone.
     */
    public void runAfterCachingDone(Runnable r) {
        if (cachingAssetDone) {
            SdkUtils.runOnMainThread(r);
        } else {
            tasksToRunAfterCachingDone.add(r);
        }
    }
	
	public void setNativeInterstitial(NativeInterstitial nativeInterstitial) {
		this.nativeInterstitial = nativeInterstitial;
	}
	
	public NativeInterstitial getNativeInterstitial() {
		return nativeInterstitial;
	}

	public void setBlockBackKey(boolean blockBackKey) {
		this.blockBackKey = blockBackKey;
	}
	
	public boolean isBlockBackKey() {
		return blockBackKey;
	}

	public void setAdViewRepresenter(AdViewRepresenter representer) {
		adViewRepresenter = representer;
	}

	public AdViewRepresenter getAdViewRepresenter() {
		return adViewRepresenter;
	}

	@Override
	public boolean equals(Object o) {
		boolean result = false;

		if (o instanceof Ad) {
			Ad another = (Ad)o;

			if (getPlacement() != null && getPlacement().equals(another.getPlacement())) {
				result = true;
			}
		}

		return result;
	}

	@Override
	public int hashCode() {
		// Agrees with equals: the same placement gives the same hash, and a null placement hashes
		// to 0.
		return placement == null ? 0 : placement.hashCode();
	}

	public void setVideoContent(VideoContent videoContent) {
		this.videoContent = videoContent;
	}

	public boolean isVideoAd() {
		// True for New or Embed content, false for None.
		return videoContent.equals(VideoContent.New) || videoContent.equals(VideoContent.Embed);
	}

	public String getAskOnClick() {
		return askOnClick;
	}

	public void setAskOnClick(String trackAskOnClick) {
		askOnClick = trackAskOnClick;
	}
}
