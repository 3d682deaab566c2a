package com.elbelor.sdk.util.vphttpclient;

import com.elbelor.sdk.ad.Asset;

/**
 * Told whether an asset was cached.
 */
public interface CacheResultListener {
	void onCachedDone(Asset asset);

	void onCachedFail(Asset asset);
}
