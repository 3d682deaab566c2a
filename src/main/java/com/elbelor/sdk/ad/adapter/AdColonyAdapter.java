/*
 * Adapter that serves interstitials through the AdColony SDK inside a passback chain. configure
 * turns a "<appId>/<zoneId>,..." placement into one AdColony configuration and records its zones
 * in checkingZones, which hasCachedInterstitial then polls for an active zone. openInterstitial
 * and cacheInterstitial first move themselves onto the main thread. Opening plays a video ad only
 * when AdColony is already configured; otherwise it configures and moves on to the next item.
 * requestAd makes no AdColony request and only continues the chain or reports adNotFound.
 */
package com.elbelor.sdk.ad.adapter;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyAdAvailabilityListener;
import com.jirbo.adcolony.AdColonyAdListener;
import com.jirbo.adcolony.AdColonyVideoAd;
import com.elbelor.sdk.AdListener;
import com.elbelor.sdk.Error.ErrorCode;
import com.elbelor.sdk.IdentifierManager;
import com.elbelor.sdk.ElbeLor;
import com.elbelor.sdk.ad.AdRequestOptions;
import com.elbelor.sdk.system.AppInfo;
import com.elbelor.sdk.util.SdkUtils;
import com.elbelor.sdk.util.StringUtils;
import com.elbelor.sdk.util.VPLog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
* AdColony Ad Adapter
*/
public class AdColonyAdapter extends AdAdapter {

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // DEFINITION
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Log tag
     */
    private final static String TAG = "AdColonyAdapter";


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // LIFE CYCLE
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public AdColonyAdapter() {
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // PRIVATE METHOD
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private Set<String> checkingZones = new HashSet<>();

    /**
     * Runs only until AdColony reports itself configured, so the first placement seen decides the
     * app and zones, and later placements neither reconfigure nor add zones. A placement without
     * exactly one slash, such as "app" or "a/b/c", is ignored.
     */
    private void configure(Activity activity, PassbackItem item) {
        if (!AdColony.isConfigured()) {
            // placement format: "<appId>/<zoneId>,<zoneId>,..."
            String[] adcInfo = item.getPlacement().split("/");
            if (adcInfo.length == 2) {
                String appId = adcInfo[0];
                String[] zoneIds = adcInfo[1].split(",");

                checkingZones.clear();
                checkingZones.addAll(Arrays.asList(zoneIds));

                String ifa = IdentifierManager.getInstance().getIfa();
                if (StringUtils.isNotEmpty(ifa)) {
                    // The custom ID is set only when an IFA is available, but the value passed is
                    // the device ID from acquireDeviceId().
                    AdColony.setCustomID(IdentifierManager.getInstance().acquireDeviceId());
                }

                // A zone part made only of commas, as in "app/,", splits to an empty array and
                // skips configuration entirely.
                if (!checkingZones.isEmpty()) {
                    String options = "version:" + AppInfo.getApplicationVersion() + "," +
                                    "store:google";
                    AdColony.configure(activity, options, appId, zoneIds);
                    // This listener only logs; hasCachedInterstitial asks statusForZone directly
                    // instead of tracking these changes.
                    AdColony.addAdAvailabilityListener(new AdColonyAdAvailabilityListener() {
                        @Override
                        public void onAdColonyAdAvailabilityChange(boolean available, String zone) {
                            VPLog.cp(TAG, "AdColony Zone(" + zone + ")'s availibility is changed to " + available);
                        }
                    });
                }
            }
        }
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // OVERRIDE
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void requestAd(AdRequestOptions adRequestOptions, PassbackItem currentItem, @NonNull final List<PassbackItem> passbackItems) {
        // On the main thread, the call either passes to the next item or, with nothing left, calls
        // adNotFound; that call is skipped when the options or their listener are null.
        SdkUtils.runOnMainThread(new Runnable() {

            @Override
            public void run() {
                if(passbackItems.isEmpty()){
                    AdListener listener = null;
                    if(adRequestOptions != null){
                        listener = adRequestOptions.getListener();
                    }

                    if(listener != null){
                        listener.adNotFound();
                    }
                }else {
                    AdAdapter.requestAdNext(adRequestOptions, passbackItems);
                }
            }
        });
    }

    @Override
    public void openInterstitial(@NonNull final Activity activity, @NonNull final PassbackItem currentItem, @NonNull final List<PassbackItem> passbackItems) {
        // Re-posts the same call onto the main thread and returns, so everything below runs on the
        // main thread.
        if (!SdkUtils.isMainThread()) {
            SdkUtils.runOnMainThread(new Runnable() {

                @Override
                public void run() {
                    openInterstitial(activity, currentItem, passbackItems);
                }
            });

            return;
        }

        // The listener is captured when the call starts and is used by the attempt-finished
        // callback, even if it changes before the ad ends.
        final ElbeLor vp = ElbeLor.getInstance();
        final ElbeLor.ElbeLorListener vpListener = vp.getListener();
        final String originalPlacement = currentItem.getOriginalPlacement();

        if (AdColony.isConfigured()) {
            new AdColonyVideoAd().withListener(new AdColonyAdListener() {

                @Override
                public void onAdColonyAdAttemptFinished(AdColonyAd ad) {
                    // The checks run in order. A shown ad reports closed. An unshown ad with items
                    // left goes to the next adapter without any failure report, and only on the
                    // last item are no-fill and the other reasons reported. Example: no fill with
                    // one passback item left opens that item instead of failing. If no check
                    // matches, nothing is reported.
                    if (ad.shown()) {
                        if (vpListener != null) {
                            // Exceptions from the app's listener are swallowed, so a throwing
                            // callback cannot stop this SDK callback.
                            try {
                                vpListener.onClosedInterstitial(vp, originalPlacement);
                            } catch (Exception e) { }
                        }
                    } else if (!passbackItems.isEmpty()) {
                        AdAdapter.openInterstitialNext(activity, passbackItems);
                    } else if (ad.noFill()) { // no more items
                        if (vpListener != null) {
                            try {
                                vpListener.onFailedToOpenInterstitial(vp, originalPlacement, ErrorCode.VPErrorTypeEmptyInterstitial.getErrorMessage());
                            } catch (Exception e) { }
                        }

                    } else if (ad.skipped() || ad.canceled() || ad.notShown()) {

                        if (vpListener != null) {
                            String reason = "Unknown";

                            if (ad.skipped()) {
                                reason = "Skipped";
                            } else if (ad.canceled()) {
                                reason = "Canceled";
                            } else if (ad.notShown()) {
                                reason = "Now shown";
                            }

                            try {
                                vpListener.onFailedToOpenInterstitial(vp, originalPlacement, "Ad Colony Error : " + reason);
                            } catch (Exception e) { }
                        }
                    }
                }

                @Override
                public void onAdColonyAdStarted(AdColonyAd ad) {
                    // Unlike the finished callback, this one reads the current instance and
                    // listener at start time, shadowing the captured ones.
                    ElbeLor vp = ElbeLor.getInstance();
                    ElbeLor.ElbeLorListener vpListener = vp.getListener();

                    if (vpListener != null) {
                        try {
                            vpListener.onReadyToOpenInterstitial(vp, originalPlacement);
                        } catch (Exception e) { }
                    }
                }
            }).show();
        } else {
            // This attempt cannot show anything; it only runs configure and then either fails or
            // passes on to the next item.
            configure(activity, currentItem);

            if(passbackItems.isEmpty()){

                if (vpListener != null) {
                    try {
                        vpListener.onFailedToOpenInterstitial(vp, originalPlacement,  ErrorCode.VPErrorTypeEmptyInterstitial.getErrorMessage());
                    } catch (Exception e) { }
                }

            } else {
                AdAdapter.openInterstitialNext(activity, passbackItems);
            }
        }
    }

    @Override
    public void cacheInterstitial(@NonNull final Activity activity, @NonNull final PassbackItem currentItem, @NonNull final List<PassbackItem> passbackItems) {
        if (!SdkUtils.isMainThread()) {
            SdkUtils.runOnMainThread(new Runnable() {

                @Override
                public void run() {
                    cacheInterstitial(activity, currentItem, passbackItems);
                }
            });
            return;
        }

        // Caching only configures AdColony: no ad is loaded here, no listener is called and the
        // passback list is not used.
        configure(activity, currentItem);
    }

    @Override
    public boolean hasCachedInterstitial(String placement) {
        // The placement argument is ignored. The result is true as soon as any recorded zone
        // reports "active", and false when checkingZones is empty, as it is for an instance that
        // did not itself run configure.
        boolean loaded = false;

        for (String zoneId : checkingZones) {
            if (StringUtils.isSame(AdColony.statusForZone(zoneId), "active")) {
                loaded = true;
                break;
            }
        }

        return loaded;
    }
}
