/*
 * Hands interstitial and banner work for the SDK's own network to AdManager and ApiManager,
 * passing the remaining passback list along so they can fall back. The placement-only overloads
 * wrap the placement in a PassbackItem with the interstitial dimension and start with no
 * fallbacks. Caching registers this adapter with AdAdapterSelector once AdManager runs the
 * supplied callback.
 */
package com.elbelor.sdk.ad.adapter;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.elbelor.sdk.AdManager;
import com.elbelor.sdk.ApiManager;
import com.elbelor.sdk.ad.AdRequestOptions;

import java.util.ArrayList;
import java.util.List;

public class ElbeLorAdAdapter extends AdAdapter {
    public void openInterstitial(Activity activity, String placement) {
        openInterstitial(activity, new PassbackItem(this, placement, AdManager.INTERSTITIAL_DIMENSION), new ArrayList<PassbackItem>());
    }

    public void cacheInterstitial(Activity activity, String placement) {
        cacheInterstitial(activity, new PassbackItem(this, placement, AdManager.INTERSTITIAL_DIMENSION), new ArrayList<PassbackItem>());
    }

    @Override
    public void openInterstitial(Activity activity, PassbackItem currentItem, @NonNull List<PassbackItem> passbackItems) {
        // Null when the item carries no content-sequence extra; it is forwarded to AdManager as-is
        // either way.
        String contentSeq = currentItem.getExtra(PassbackItem.EXTRA_KEY_CONTENT_SEQ);
        AdManager.getInstance().openInterstitial(activity, currentItem.getPlacement(), contentSeq, passbackItems);
    }

    @Override
    public void cacheInterstitial(Activity activity, final PassbackItem currentItem, @NonNull List<PassbackItem> passbackItems) {
        final String contentSeq = currentItem.getExtra(PassbackItem.EXTRA_KEY_CONTENT_SEQ);
        AdManager.getInstance().cacheInterstitial(activity, currentItem.getPlacement(), contentSeq, passbackItems,
                new Runnable() {
                    @Override
                    public void run() {
                        // The selector key combines placement and content sequence, so the same
                        // placement cached with different sequences gets separate entries.
                        AdAdapterSelector.getInstance().pushCachedInterstitialAdapter(
                                AdManager.getCacheKeyWithContentSeq(currentItem.getPlacement(), contentSeq),
                                ElbeLorAdAdapter.this);
                    }
                });
    }

    @Override
    public boolean hasCachedInterstitial(String placement) {
        // True as soon as AdManager has any impression queued for the placement.
        return null != AdManager.getInstance().peekImpression(placement);
    }

    @Override
    public void requestAd(final AdRequestOptions options, final PassbackItem currentItem, @NonNull final List<PassbackItem> passbackItems) {
        ApiManager.getInstance().requestAd(options, passbackItems);
    }
}
