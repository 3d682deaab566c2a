/*
 * Base type for ad adapters that try a passback chain in turn: each adapter receives its current
 * item plus the items still left, and the static helpers hand the next item to that item's own
 * adapter.
 */
package com.elbelor.sdk.ad.adapter;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.elbelor.sdk.ad.AdRequestOptions;

import java.util.List;

public abstract class AdAdapter {
    public abstract void requestAd(AdRequestOptions adRequestOptions, PassbackItem currentItem, @NonNull List<PassbackItem> passbackItems);
    public abstract void openInterstitial(Activity activity, PassbackItem currentItem, @NonNull List<PassbackItem> passbackItems);
    public abstract void cacheInterstitial(Activity activity, PassbackItem currentItem, @NonNull List<PassbackItem> passbackItems);
    public abstract boolean hasCachedInterstitial(String placement);

    /**
     * remove(0) shortens the shared list before passing it on and throws IndexOutOfBoundsException
     * on an empty list, so callers must check isEmpty() first.
     */
    public static void openInterstitialNext(Activity activity, List<PassbackItem> passbackItems) {
        PassbackItem nextItem = passbackItems.remove(0);
        nextItem.getAdAdapter().openInterstitial(activity, nextItem, passbackItems);
    }

    public static void cacheInterstitialNext(Activity activity, List<PassbackItem> passbackItems) {
        PassbackItem nextItem = passbackItems.remove(0);
        nextItem.getAdAdapter().cacheInterstitial(activity, nextItem,  passbackItems);
    }

    public static void requestAdNext(AdRequestOptions options, List<PassbackItem> items) {
        PassbackItem nextItem = items.remove(0);
        nextItem.getAdAdapter().requestAd(options, nextItem, items);
    }
}
