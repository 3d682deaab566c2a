package com.elbelor.sdk.ad;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One file an ad needs (image, script, video): where it comes from (src), its cache scope
 * (permanent, process or impression), version, owning impression and ad index. After caching, src
 * points at the local file, or srcBase64 holds a data: URI for assets that use base64.
 */
public class Asset implements Parcelable {
	private String id;
	private String impId;
	private String scope;
	private String src;
	private String version;
	private int index;
	private boolean useBase64;
	private String srcBase64;

	public Asset() {
	}

	protected Asset(Parcel in) {
		id = in.readString();
		impId = in.readString();
		scope = in.readString();
		src = in.readString();
		version = in.readString();
		index = in.readInt();
		useBase64 = in.readInt() == 1;
		srcBase64 = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(impId);
		dest.writeString(scope);
		dest.writeString(src);
		dest.writeString(version);
		dest.writeInt(index);
		dest.writeInt(useBase64 ? 1 : 0);
		dest.writeString(srcBase64);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<Asset> CREATOR = new Creator<Asset>() {
		@Override
		public Asset createFromParcel(Parcel in) {
			return new Asset(in);
		}

		@Override
		public Asset[] newArray(int size) {
			return new Asset[size];
		}
	};

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getImpId() {
		return impId;
	}

	public void setImpId(String impId) {
		this.impId = impId;
	}

	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	public String getSrc() {
		return src;
	}

	public void setSrc(String src) {
		this.src = src;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public boolean isUseBase64() {
		return useBase64;
	}

	public String getSrcBase64() {
		return srcBase64;
	}

	public void setSrcBase64(String srcBase64) {
		this.srcBase64 = srcBase64;
	}
}
