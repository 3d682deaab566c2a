/*
 * Adapts Google Mobile Ads interstitials and banners to the SDK's passback chain. Every public
 * entry point first re-posts itself to the main thread. Interstitials live in interstitialAdMap
 * under the original placement from creation until a load failure or close. The open path shows
 * the ad as soon as it loads. The cache path instead registers with AdAdapterSelector, and a later
 * open shows the stored ad. Banners are limited to one per Context, tracked through weak
 * references. Each banner AdView is wrapped in an AdViewRepresenter on an Ad. Failures either go
 * to the app listener or are handed to the next passback item.
 */
package com.elbelor.sdk.ad.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.elbelor.sdk.AdContainer;
import com.elbelor.sdk.VPAdView;
import com.elbelor.sdk.ElbeLor;
import com.elbelor.sdk.ad.Ad;
import com.elbelor.sdk.ad.AdRequestOptions;
import com.elbelor.sdk.ad.AdViewRepresenter;
import com.elbelor.sdk.util.SdkUtils;
import com.elbelor.sdk.util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GoogleAdXAdapter extends AdAdapter {

    /**
     * Keyed by original placement; an entry means a Google interstitial is loading, loaded or
     * showing, and it is removed by cleanUp after a load failure or a close.
     */
    private Map<String, InterstitialAd> interstitialAdMap = new HashMap<String, InterstitialAd>();
    /**
     * Contexts that currently own a banner; weak references let an Activity be collected while it
     * is still listed.
     */
    private List<WeakReference<Context>> bannerContextList = new ArrayList<WeakReference<Context>>();

    /**
     * Removing the entry lets the next open or cache call for this placement create and load a
     * fresh InterstitialAd.
     */
    private void cleanUp(String placement) {
        interstitialAdMap.remove(placement);
    }

    @Override
    public void openInterstitial(final Activity activity, final PassbackItem currentItem, @NonNull final List<PassbackItem> passbackItems) {
        // Google ad objects are created and loaded on the main thread; the off-thread call only
        // schedules itself and does nothing else.
        if (!SdkUtils.isMainThread()) {
            SdkUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    openInterstitial(activity, currentItem, passbackItems);
                }
            });
        } else {
            final String placement = currentItem.getPlacement();
            final String originalPlacement = currentItem.getOriginalPlacement();
            // An existing entry (from an earlier cache or open) is reused: it is shown if loaded,
            // and if it is still loading the call returns without showing or queueing anything.
            if (StringUtils.isNotEmpty(originalPlacement) && interstitialAdMap.containsKey(originalPlacement)) {
                InterstitialAd ad = interstitialAdMap.get(originalPlacement);
                if (ad != null) {
                    if (ad.isLoaded()) {
                        ad.show();
                    }
                    return;
                }
            }

            // The entry is stored before loading, so a cache call for the same placement arriving
            // meanwhile sees it and does not start a second load.
            final InterstitialAd interstitialAd = new InterstitialAd(activity);
            interstitialAdMap.put(originalPlacement, interstitialAd);
            // The ad unit id is the item's current placement, while every listener callback
            // reports originalPlacement, so the app always sees the placement it asked for.
            interstitialAd.setAdUnitId(placement);
            AdListener adListener = new AdListener() {
                @Override
                public void onAdLoaded() {
                    ElbeLor vp = ElbeLor.getInstance();
                    ElbeLor.ElbeLorListener vpListener = vp.getListener();
                    if (null != vpListener) {
                        try {
                            vpListener.onReadyToOpenInterstitial(vp, originalPlacement);
                        } catch (Exception ignore) {
                        }
                    }

                    // This is the open path, so the ad is shown right after it loads rather than
                    // being held.
                    interstitialAd.show();
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    ElbeLor vp = ElbeLor.getInstance();
                    ElbeLor.ElbeLorListener vpListener = vp.getListener();
                    // With no passback items left, no-fill reports the SDK's empty-interstitial
                    // message and any other code reports e.g. "Google AdX Error Code : 0"; with
                    // items left, any error code moves on to the next adapter.
                    if (errorCode == AdRequest.ERROR_CODE_NO_FILL && passbackItems.isEmpty()) {
                        if (null != vpListener) {
                            try {
                                vpListener.onFailedToOpenInterstitial(vp, originalPlacement, com.elbelor.sdk.Error.ErrorCode.VPErrorTypeEmptyInterstitial.getErrorMessage());
                            } catch (Exception ignore) {
                            }
                        }
                    } else {
                        if (passbackItems.isEmpty()) {
                            if (null != vpListener) {
                                try {
                                    vpListener.onFailedToOpenInterstitial(vp, originalPlacement, "Google AdX Error Code : " + errorCode);
                                } catch (Exception ignore) {
                                }
                            }
                        } else {
                            openInterstitialNext(activity, passbackItems);
                        }
                    }

                    // Cleared after either outcome so a retry for this placement starts a new
                    // load.
                    cleanUp(originalPlacement);
                }

                @Override
                public void onAdOpened() {

                }

                @Override
                public void onAdLeftApplication() {

                }

                @Override
                public void onAdClosed() {
                    ElbeLor vp = ElbeLor.getInstance();
                    ElbeLor.ElbeLorListener vpListener = vp.getListener();
                    if (null != vpListener) {
                        try {
                            vpListener.onClosedInterstitial(vp, originalPlacement);
                        } catch (Exception ignore) {
                        }
                    }

                    // Freed on close so the next open for this placement loads a new ad instead of
                    // re-showing a spent one.
                    cleanUp(originalPlacement);
                }
            };
            interstitialAd.setAdListener(adListener);

            AdRequest.Builder builder = getDefaultAdRequestBuilder(currentItem);
            interstitialAd.loadAd(builder.build());
        }
    }

    @Override
    public void cacheInterstitial(final Activity activity, final PassbackItem currentItem, @NonNull final List<PassbackItem> passbackItems) {
        if (!SdkUtils.isMainThread()) {
            SdkUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    cacheInterstitial(activity, currentItem, passbackItems);
                }
            });
        } else {
            final String placement = currentItem.getPlacement();
            final String originalPlacement = currentItem.getOriginalPlacement();
            // Any entry, loaded or still loading, already covers this placement, so no duplicate
            // request is made.
            if (StringUtils.isNotEmpty(originalPlacement) && interstitialAdMap.containsKey(originalPlacement)) {
                return;
            }

            final InterstitialAd interstitialAd = new InterstitialAd(activity);
            interstitialAdMap.put(originalPlacement, interstitialAd);
            interstitialAd.setAdUnitId(placement);
            AdListener adListener = new AdListener() {
                @Override
                public void onAdLoaded() {
                    // Registers this adapter with the selector before telling the app, so the
                    // placement can be opened from inside onCachedInterstitial; the loaded ad
                    // stays in the map for openInterstitial to show.
                    AdAdapterSelector.getInstance().pushCachedInterstitialAdapter(originalPlacement, GoogleAdXAdapter.this);

                    ElbeLor vp = ElbeLor.getInstance();
                    ElbeLor.ElbeLorListener vpListener = vp.getListener();
                    if (null != vpListener) {
                        try {
                            vpListener.onCachedInterstitial(vp, originalPlacement);
                        } catch (Exception ignore) {
                        }
                    }
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    ElbeLor vp = ElbeLor.getInstance();
                    ElbeLor.ElbeLorListener vpListener = vp.getListener();
                    // Same fallback rules as the open path, but continuing with
                    // cacheInterstitialNext.
                    if (errorCode == AdRequest.ERROR_CODE_NO_FILL && passbackItems.isEmpty()) {
                        if (null != vpListener) {
                            try {
                                vpListener.onFailedToCacheInterstitial(vp, originalPlacement, com.elbelor.sdk.Error.ErrorCode.VPErrorTypeEmptyInterstitial.getErrorMessage());
                            } catch (Exception ignore) {
                            }
                        }
                    } else {
                        if (passbackItems.isEmpty()) {
                            if (null != vpListener) {
                                try {
                                    vpListener.onFailedToCacheInterstitial(vp, originalPlacement, "Google AdX Error Code : " + errorCode);
                                } catch (Exception ignore) {
                                }
                            }
                        } else {
                            cacheInterstitialNext(activity, passbackItems);
                        }
                    }

                    cleanUp(originalPlacement);
                }

                @Override
                public void onAdOpened() {

                }

                @Override
                public void onAdLeftApplication() {

                }

                @Override
                public void onAdClosed() {
                    ElbeLor vp = ElbeLor.getInstance();
                    ElbeLor.ElbeLorListener vpListener = vp.getListener();
                    if (null != vpListener) {
                        try {
                            vpListener.onClosedInterstitial(vp, originalPlacement);
                        } catch (Exception ignore) {
                        }
                    }

                    cleanUp(originalPlacement);
                }
            };
            interstitialAd.setAdListener(adListener);

            AdRequest.Builder builder = getDefaultAdRequestBuilder(currentItem);
            interstitialAd.loadAd(builder.build());
        }
    }

    @Override
    public boolean hasCachedInterstitial(String placement) {
        // Only an entry whose load has finished counts; an empty placement, a missing entry or an
        // ad still loading all give false.
        if (StringUtils.isNotEmpty(placement) && interstitialAdMap.containsKey(placement)) {
            InterstitialAd ad = interstitialAdMap.get(placement);
            if (ad.isLoaded()) {
                return true;
            }
        }

        return false;
    }

    private void addHoldedBannerContext(Context context) {
        bannerContextList.add(new WeakReference<Context>(context));
    }

    private boolean existsHoldedBannerContext(Context context) {
        // Compared by identity, so only the same Context instance matches.
        for (WeakReference<Context> contextRef : bannerContextList) {
            if (contextRef.get() == context) {
                return true;
            }
        }

        return false;
    }

    private void removeHoldedBannerContext(Context context) {
        for (WeakReference<Context> contextRef : bannerContextList) {
            // Only the first match is removed, and the loop stops right away because it iterates
            // the list it has just modified.
            if (contextRef.get() == context) {
                bannerContextList.remove(contextRef);
                break;
            }
        }
    }

    @Override
    public void requestAd(final AdRequestOptions options, final PassbackItem currentItem, @NonNull final List<PassbackItem> passbackItems) {
        // Re-posts itself and returns; the real work runs on the main thread.
        if (!SdkUtils.isMainThread()) {
            SdkUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    requestAd(options, currentItem, passbackItems);
                }
            });
            return;
        }

        // A Context that already holds a banner is refused: the request passes to the next
        // passback item or ends in adNotFound, delivered through runOnMainThread rather than
        // inline.
        if (existsHoldedBannerContext(options.getContext())) {
            SdkUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (passbackItems.isEmpty()) {
                        com.elbelor.sdk.AdListener listener = options.getListener();
                        if (null != listener) {
                            listener.adNotFound();
                        }
                    } else {
                        requestAdNext(options, passbackItems);
                    }
                }
            });
            return;
        } else {
            // The context stays held until the load fails, the ad is closed, or the representer is
            // destroyed.
            addHoldedBannerContext(options.getContext());
        }

        AdSize adSize;
        // Standard Google sizes are used for exact matches, e.g. 320x50 gives BANNER and 728x90
        // gives LEADERBOARD, and any other pair such as 468x60 becomes a custom AdSize(468, 60);
        // widths and heights come from PassbackItem's effective size.
        if (currentItem.getEffectiveWidth() == 320 && currentItem.getEffectiveHeight() == 50) {
            adSize = AdSize.BANNER;
        } else if (currentItem.getEffectiveWidth() == 320 && currentItem.getEffectiveHeight() == 100) {
            adSize = AdSize.LARGE_BANNER;
        } else if (currentItem.getEffectiveWidth() == 300 && currentItem.getEffectiveHeight() == 250) {
            adSize = AdSize.MEDIUM_RECTANGLE;
        } else if (currentItem.getEffectiveWidth() == 728 && currentItem.getEffectiveHeight() == 90) {
            adSize = AdSize.LEADERBOARD;
        } else {
            adSize = new AdSize(currentItem.getEffectiveWidth(), currentItem.getEffectiveHeight());
        }

        // The Ad carries the request's placement and dimension, not the network-specific ad unit
        // id, so the app sees what it asked for.
        final Ad googleAd = new Ad(options.getPlacement(), options.getDimension());
        final AdView adView = new AdView(options.getContext());
        adView.setAdSize(adSize);
        adView.setAdUnitId(currentItem.getPlacement());
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                com.elbelor.sdk.AdListener listener = options.getListener();
                if (null != listener) {
                    ArrayList<Ad> adList = new ArrayList<Ad>();
                    adList.add(googleAd);
                    // A successful load yields a container holding just this one Ad.
                    listener.adPrepared(new AdContainer(options.getPlacement(), adList));
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Releases the context so a later banner request for it is not refused.
                removeHoldedBannerContext(options.getContext());
                // Same fallback rules as interstitials: with no items left every error ends in
                // adNotFound, and otherwise the next adapter is tried.
                if (errorCode == AdRequest.ERROR_CODE_NO_FILL && passbackItems.isEmpty()) {
                    com.elbelor.sdk.AdListener listener = options.getListener();
                    if (null != listener) {
                        listener.adNotFound();
                    }
                } else {
                    if (passbackItems.isEmpty()) {
                        com.elbelor.sdk.AdListener listener = options.getListener();
                        if (null != listener) {
                            listener.adNotFound();
                        }
                    } else {
                        requestAdNext(options, passbackItems);
                    }
                }
            }

            @Override
            public void onAdOpened() {

            }

            @Override
            public void onAdLeftApplication() {

            }

            @Override
            public void onAdClosed() {
                // Closing frees this context's banner slot.
                removeHoldedBannerContext(options.getContext());
            }
        });

        // Holds the AdView weakly; once it is collected, the view operations do nothing and the
        // size is reported as 0x0.
        AdViewRepresenter adViewRepresenter = new AdViewRepresenter() {
            private WeakReference<AdView> viewRef = new WeakReference<AdView>(adView);
            private VPAdView.Listener listener;

            @Override
            public void addViewToParent(VPAdView adView, VPAdView.Listener listener) {
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER);
                if (null != viewRef.get()) {
                    // The adView here is the VPAdView parameter, which shadows the outer AdView;
                    // the Google view is added inside it, centered at its own size.
                    adView.addView(viewRef.get(), layoutParams);
                }

                // Kept so destroy can report onClosed and getAdViewListener can return it.
                this.listener = listener;
                if (null != listener) {
                    listener.onLoaded();
                }
            }

            @Override
            public void resume() {
                if (null != viewRef.get()) {
                    viewRef.get().resume();
                }
            }

            @Override
            public void pause() {
                if (null != viewRef.get()) {
                    viewRef.get().pause();
                }
            }

            @Override
            public void destroy() {
                if (null != viewRef.get()) {
                    // The context is released before the view is destroyed, so a new banner can be
                    // requested for it.
                    removeHoldedBannerContext(viewRef.get().getContext());
                    viewRef.get().destroy();
                }

                if (null != listener) {
                    listener.onClosed();
                }
            }

            @Override
            public int getWidth() {
                return null != viewRef.get() ? viewRef.get().getAdSize().getWidth() : 0;
            }

            @Override
            public int getHeight() {
                return null != viewRef.get() ? viewRef.get().getAdSize().getHeight() : 0;
            }

            @Override
            public VPAdView.Listener getAdViewListener() {
                return listener;
            }
        };
        // Attached before loading, so the representer is already on the Ad when onAdLoaded passes
        // it to the app.
        googleAd.setAdViewRepresenter(adViewRepresenter);

        AdRequest.Builder builder = getDefaultAdRequestBuilder(currentItem);
        adView.loadAd(builder.build());
    }

    @NonNull
    private AdRequest.Builder getDefaultAdRequestBuilder(PassbackItem currentItem) {
        AdRequest.Builder builder = new AdRequest.Builder();
        Map<String, String> userInfo = ElbeLor.getUserInfo();
        if (userInfo != null) {

            // Matches "M" or "F" case-insensitively; null or any other value sets GENDER_UNKNOWN.
            String gender = userInfo.get(ElbeLor.KEY_USER_INFO_GENDER);
            if (StringUtils.isSameIgnoreCase(gender, "M")) {
                builder.setGender(AdRequest.GENDER_MALE);
            } else if (StringUtils.isSameIgnoreCase(gender, "F")) {
                builder.setGender(AdRequest.GENDER_FEMALE);
            } else {
                builder.setGender(AdRequest.GENDER_UNKNOWN);
            }

            String birthday = userInfo.get(ElbeLor.KEY_USER_INFO_BIRTHDAY);
            if (StringUtils.isNotEmpty(birthday) && birthday.length() >= 6) {
                // matches() needs the whole string to be digits; the greedy year group gives back
                // exactly four digits, so "19900215" yields 1990, 02, 15, while "1990-02-15" does
                // not match and no birthday is set.
                Pattern p = Pattern.compile("^(\\d+)(\\d{2})(\\d{2})");
                Matcher m = p.matcher(birthday);
                if (m.matches()) {
                    int year = Integer.parseInt(m.group(1));
                    int month = Integer.parseInt(m.group(2));
                    int day = Integer.parseInt(m.group(3));
                    // GregorianCalendar months are zero-based
                    Date date = new GregorianCalendar(year, month - 1, day).getTime();
                    builder.setBirthday(date);
                }
            }
        }

        // Always set, so an item that never called setChildrenDirected sends false.
        builder.tagForChildDirectedTreatment(currentItem.isChildrenDirected());

        return builder;
    }
}
