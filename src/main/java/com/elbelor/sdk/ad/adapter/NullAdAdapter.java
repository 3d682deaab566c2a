/*
 * An adapter whose four operations all return without loading anything, calling any listener, or
 * passing on to the remaining passback items; hasCachedInterstitial always reports false.
 */
package com.elbelor.sdk.ad.adapter;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.elbelor.sdk.ad.AdRequestOptions;

import java.util.List;

public class NullAdAdapter extends AdAdapter {
    @Override
    public void openInterstitial(Activity activity, PassbackItem currentItem, @NonNull List<PassbackItem> passbackItems) {
    }

    @Override
    public void cacheInterstitial(Activity activity, PassbackItem currentItem, @NonNull List<PassbackItem> passbackItems) {
    }

    @Override
    public boolean hasCachedInterstitial(String placement) {
        return false;
    }

    @Override
    public void requestAd(final AdRequestOptions options, final PassbackItem currentItem, @NonNull final List<PassbackItem> passbackItems) {
    }
}
