/*
 * Receives the download of one asset and stores its bytes, either inline on the asset as a data
 * URI or as a file, then reports through onCachedDone or onCachedFail, which this class leaves
 * empty for subclasses to fill. onSuccess is reached only for a 2xx status, through the inherited
 * onComplete; any other outcome goes to onFail and counts as a failure.
 */
package com.elbelor.sdk.util.vphttpclient;

import android.content.Context;
import android.util.Base64;

import com.elbelor.sdk.ad.Asset;
import com.elbelor.sdk.ad.AssetHelper;
import com.elbelor.sdk.util.VPLog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Stores a downloaded asset: as a data: URI in the asset when it uses base64, otherwise as a file
 * at AssetHelper.getLocalPath. Then onCachedDone, or onCachedFail when the download or the write
 * failed.
 */
public class ResponseAssetCacheListener extends ResponseSimpleListener implements CacheResultListener {
	private static final String TAG = "ResponseAssetCacheListener";

	private final Context context;
	private final Asset asset;

	public ResponseAssetCacheListener(Context context, Asset asset) {
		this.context = context;
		this.asset = asset;
	}

	@Override
	public void onSuccess(IVPHttpClient client, Response response) {
		try {
			byte[] body = response.getBody();
			if (asset.isUseBase64()) {
				// The MIME type is the content type without its parameters, so "image/png;
				// charset=x" gives "image/png"; with no content type the generic binary type is
				// used.
				String mime = response.getContentType() == null ? "application/octet-stream" : response.getContentType().split(";")[0].trim();
				asset.setSrcBase64("data:" + mime + ";base64," + Base64.encodeToString(body, Base64.NO_WRAP));
			} else {
				File file = new AssetHelper(context).getLocalPath(asset);
				file.getParentFile().mkdirs();
				FileOutputStream out = new FileOutputStream(file);
				try {
					out.write(body);
					out.close();
				} catch (Exception e) {
					try {
						out.close();
					} catch (Exception ignored) {
					}
					// Removing the file leaves no truncated copy at the asset's path, and
					// rethrowing sends the error to the outer catch, which reports the failure.
					file.delete();
					throw e;
				}
			}
		} catch (Exception e) {
			VPLog.v(TAG, "caching " + asset.getSrc() + " failed : " + e);
			onCachedFail(asset);
			return;
		}
		// Reached only when storing succeeded, so each response reports exactly one of done or
		// fail.
		onCachedDone(asset);
	}

	@Override
	public void onFail(IVPHttpClient client, Response response) {
		onCachedFail(asset);
	}

	@Override
	public void onCachedDone(Asset asset) {
	}

	@Override
	public void onCachedFail(Asset asset) {
	}
}
