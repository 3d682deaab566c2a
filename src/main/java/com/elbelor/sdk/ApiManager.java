/*
 * Sends the SDK's ad and push-token requests to the hosts held in a Config and reports results to
 * caller listeners. A single static instance is created by initInstance and read through
 * getInstance, which returns null until initInstance has run. The main path is requestAd. It
 * issues a GET to the ad-list endpoint and parses the body into an Impression. It then either
 * delivers an AdContainer on the main thread or hands the request to AdAdapter.requestAdNext with
 * the passback list. When that list is empty it ends with adNotFound. The push-token methods post
 * form fields to the event host and ignore the response.
 */
package com.elbelor.sdk;

import android.app.Activity;
import android.content.Context;

import com.elbelor.sdk.ad.Ad;
import com.elbelor.sdk.ad.AdRequestOptions;
import com.elbelor.sdk.ad.Impression;
import com.elbelor.sdk.ad.adapter.AdAdapter;
import com.elbelor.sdk.ad.adapter.PassbackItem;
import com.elbelor.sdk.ad.vast.VastAd;
import com.elbelor.sdk.event.AdQueryModel;
import com.elbelor.sdk.system.SystemInfo;
import com.elbelor.sdk.util.SdkUtils;
import com.elbelor.sdk.util.StringUtils;
import com.elbelor.sdk.util.vphttpclient.IResponseListener;
import com.elbelor.sdk.util.vphttpclient.IVPHttpClient;
import com.elbelor.sdk.util.vphttpclient.Response;
import com.elbelor.sdk.util.vphttpclient.ResponseSimpleListener;
import com.elbelor.sdk.util.vphttpclient.VPHttpClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Elbelor Services API manager
 *
 * In-app API and Event Tracking API
 *
 */
public final class ApiManager {

    protected static final String TAG = "ApiManager";
    
    private final Config config;
    /**
     * Each initInstance call replaces this reference, so callers of getInstance see whichever
     * Config was set last.
     */
    private static ApiManager instance;


    public static void initInstance(Config config) {
        instance = new ApiManager(config);
    }

    public static ApiManager getInstance() {
        return instance;
    }

    protected ApiManager(Config config) {
        this.config = config;
    }


    /**
     * Builds the path as the ad host plus "/aim-api/liveAdList/validate/" plus crcode, with no
     * query parameters or headers. The activity argument is not used in building the request.
     */
    public void getAdValidation(final Activity activity, String crcode, IResponseListener listener) {
        String url = config.getApiImpUrl() + "/aim-api/liveAdList/validate/" + crcode;

        VPHttpClient.Get(url, null, null, listener);
    }

    /**
     * Same URL as getAdValidation; the only difference is the trailing true passed to
     * VPHttpClient.Get.
     */
    public void getAdValidationAsync(final Activity activity, String crcode, IResponseListener listener) {
        String url = config.getApiImpUrl() + "/aim-api/liveAdList/validate/" + crcode;

        VPHttpClient.Get(url, null, null, listener, true);
    }

    /**
     * Always asks for one interstitial-sized ad. The endpoint is chosen from contentId: for an
     * empty contentId the request goes to "/mimp". For contentId "42" it adds contentSeq=42 to the
     * params and goes to "/mview".
     */
    public void getAdInfo2(Context context, String placement, String contentId, IResponseListener listener) {
        AdQueryModel adQuery = new AdQueryModel(
                context,
                placement,
                AdDimension.INTERSTITIAL,
                1);

        // The params come from the query model merged with the current user info, so the "/mview"
        // branch only adds to an already filled map.
        HashMap<String, String> param = adQuery.toJsonEncodedParams(ElbeLorCore.getUserInfo());
        String url;

        if (StringUtils.isEmpty(contentId)) {
            // API endpoint to get the Ad list
            url = config.getApiImpUrl() + "/mimp";

        } else {
            // Adding one more parameter for mview API.
            param.put("contentSeq", contentId);

            url = config.getApiImpUrl() + "/mview";
        }

        VPHttpClient.Get(url, param, null, listener);
    }


    /**
     * Execute Ad not found callback on the main thread.
     */
    private void executeAdNotFoundCallback(final AdListener listener) {
        // A null listener means nothing is scheduled at all.
        if (listener == null) {
            return;
        }
        // The adNotFound call goes through SdkUtils.runOnMainThread whichever thread reports the
        // miss.
        SdkUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                listener.adNotFound();
            }
        });
    }

    /**
     * Callers must pass a non-null, mutable passbackItems list. The callbacks call isEmpty on it
     * and may addAll into it before passing it on to AdAdapter.requestAdNext.
     */
    public void requestAd(AdRequestOptions options,
                          List<PassbackItem> passbackItems) {

        final AdListener adListener = options.getListener();
        final String placement = options.getPlacement();
        // Decides whether asset caching happens before the adPrepared callback is scheduled
        // (false) or after it (true).
        final boolean callbackBeforeCachingAssets = options.isCallbackBeforeCachingAssets();
        
        AdQueryModel adQuery = new AdQueryModel(
                options.getContext(),
                placement,
                options.getDimension(),
                options.getNumberToRequest());
        HashMap<String, String> param = adQuery.toJsonEncodedParams(ElbeLorCore.getUserInfo());

        try {
            // API endpoint
            final String url = config.getApiImpUrl() + "/mimp";

            // Every outcome of this request ends in exactly one of three things: adPrepared,
            // adNotFound, or a hand-off to the next passback item.
            VPHttpClient.Get(url, param, null, new ResponseSimpleListener() {

                @Override
                public void onSuccess(IVPHttpClient client, Response response) {

                    // The body stays null when reading it throws, and that null is still passed to
                    // parseImpression.
                    String result = null;
                    try {
                        result = response.getBodyString();
                    } catch (IOException e) {
                        // pass
                    }

                    Impression.parseImpression(
                            placement,
                            result,
                            options.getDimension(),
                            new Impression.CompletionListener() {
                                @Override
                                public void OnCompletion(Impression imp, Throwable exception) {
                                    if (imp == null) {
                                        // No impression object to handle.
                                        // We need to re-check the passback item list.

                                        if (passbackItems.isEmpty()) {
                                            // If the passback item list is empty, ad not found. End here.
                                            executeAdNotFoundCallback(adListener);

                                        } else {
                                            // Handle next passback item in the list.
                                            AdAdapter.requestAdNext(options, passbackItems);
                                        }

                                    } else if (imp.type == Impression.ResponseType.Elbelor) {
                                        // Only ads that pass filterAdListByConditions for this
                                        // context can reach the listener.
                                        final ArrayList<Ad> adList = imp.filterAdListByConditions(options.getContext());

                                        if (adList.isEmpty()) {
                                            // Filtering (package naming, common conditions of elbelor) deleted all ads in the list.
                                            // We add impression's passback items as a next to handle.
                                            passbackItems.addAll(imp.getPassbackItems());

                                            if (passbackItems.isEmpty()) {
                                                executeAdNotFoundCallback(adListener);
                                            } else {
                                                AdAdapter.requestAdNext(options, passbackItems);
                                            }

                                        } else {
                                            // Marks each surviving ad as already validated before
                                            // it is handed out.
                                            for (Ad ad : adList) {
                                                ad.setValidChecked(true);
                                            }

                                            // We should cache the assets here. But there is an option not to cache
                                            // the assets here. So we check the option first and if we should cache,
                                            // we cache the assets.
                                            if (callbackBeforeCachingAssets == false) {
                                                // With caching first, the instance cacheAssets runs
                                                // before the callback is scheduled.
                                                imp.cacheAssets(options.getContext(), true);
                                            }

                                            if (adListener != null) {
                                                if (adList.size() > 0) {
                                                    SdkUtils.runOnMainThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // The container is built inside the runnable, so it
                                                            // is created on the main thread together with the
                                                            // adPrepared call.
                                                            AdContainer adContainer = new AdContainer(placement, adList);
                                                            adListener.adPrepared(adContainer);
                                                        }
                                                    });

                                                    // Do we have to cache the assets here? Yes, we have to.
                                                    if (callbackBeforeCachingAssets == true) {
                                                        // The callback is scheduled first and the static
                                                        // cacheAssets runs afterwards. The listener can
                                                        // therefore receive ads whose assets are still being
                                                        // cached.
                                                        Impression.cacheAssets(options.getContext(), adList);
                                                    }
                                                } else {
                                                    executeAdNotFoundCallback(adListener);
                                                }
                                            }
                                        }
                                    } else if (imp.type == Impression.ResponseType.Vast) {
                                        // A VAST response yields one VastAd wrapping
                                        // imp.getVast(). It gets no condition filtering, no asset
                                        // caching and no passback fallback, and with a null
                                        // listener nothing further happens.
                                        final ArrayList<Ad> adList = new ArrayList<Ad>();
                                        adList.add(new VastAd(placement, options.getDimension(), imp.getVast()));

                                        if (adListener != null) {
                                            SdkUtils.runOnMainThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    AdContainer adContainer = new AdContainer(placement, adList);
                                                    adListener.adPrepared(adContainer);                                                    
                                                }
                                            });
                                        }
                                    }

                                }
                            });
                }

                // A failed HTTP response uses the same passback-or-not-found choice as a null
                // impression.
                @Override
                public void onFail(IVPHttpClient client, Response response) {
                    // On fail, handle passback items next
                    if (passbackItems.isEmpty()) {
                        executeAdNotFoundCallback(adListener);
                    } else {
                        AdAdapter.requestAdNext(options, passbackItems);
                    }
                }
            });

        } catch (Exception e) {
            // An exception thrown while building or issuing the request reports adNotFound and
            // passes the exception to VPExceptionHandler. The passback list is not tried on this
            // path.
            executeAdNotFoundCallback(adListener);
            VPExceptionHandler.report(e);
        }

    }

    /**
     * Sends the token with the device id, OS name and the package name as clientId. The "test"="Y"
     * field is added only when the core is in test mode.
     */
    public void registerPushToken(String packageName, String pushToken) {
        HashMap<String, String> post = new HashMap<String, String>();
        post.put("token", pushToken);
        post.put("deviceId", IdentifierManager.getInstance().acquireDeviceId());
        post.put("deviceOs", SystemInfo.getInstance().getOsName());
        post.put("clientId", packageName);

        if (ElbeLorCore.isTest()) {
            post.put("test", "Y");
        }

        // no callback
        VPHttpClient.Post(config.getApiEventUrl() + "/regpush", post, null, null);
    }

    /**
     * Unregistering posts to the same endpoint as registerPushToken with the same fields, and an
     * empty token is what distinguishes it.
     */
    public void unregisterPushToken(String packageName) {
        HashMap<String, String> post = new HashMap<String, String>();
        post.put("token", "");
        post.put("deviceId", IdentifierManager.getInstance().acquireDeviceId());
        post.put("deviceOs", SystemInfo.getInstance().getOsName());
        post.put("clientId", packageName);

        if (ElbeLorCore.isTest()) {
            post.put("test", "Y");
        }

        // no callback
        VPHttpClient.Post(config.getApiEventUrl() + "/regpush", post, null, null);
    }


}
