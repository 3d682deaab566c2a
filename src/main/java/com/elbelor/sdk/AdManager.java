/*
 * Keeps interstitial ad impressions in an in-memory map keyed by placement plus an optional
 * content sequence, and opens them either from that cache or from a fresh server request.
 * cacheInterstitial fetches, parses and stores an impression ahead of time. The public
 * openInterstitial pops a stored impression, checking it by content sequence or with a server
 * validation call, or else fetches one. Both routes end in the private openInterstitial, which
 * picks the ad list, falls back to passback items, drops requests caught by the cancel window and
 * otherwise calls treatOpen to launch an activity. initInstance must run before getInstance
 * returns a non-null manager.
 */
package com.elbelor.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import com.elbelor.sdk.Error.ErrorCode;
import com.elbelor.sdk.ElbeLor.EndingInterstitialHandler;
import com.elbelor.sdk.ElbeLor.ElbeLorListener;
import com.elbelor.sdk.ad.Ad;
import com.elbelor.sdk.ad.Impression;
import com.elbelor.sdk.ad.Impression.CompletionListener;
import com.elbelor.sdk.ad.Impression.ResponseType;
import com.elbelor.sdk.ad.adapter.AdAdapter;
import com.elbelor.sdk.ad.adapter.PassbackItem;
import com.elbelor.sdk.ad.vast.Vast;
import com.elbelor.sdk.system.ScreenInfo;
import com.elbelor.sdk.util.StringUtils;
import com.elbelor.sdk.util.VPLog;
import com.elbelor.sdk.util.vphttpclient.IVPHttpClient;
import com.elbelor.sdk.util.vphttpclient.Response;
import com.elbelor.sdk.util.vphttpclient.ResponseSimpleListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class AdManager {
    protected static final String TAG = "AdManager";
    /**
     * Result codes are consecutive offsets from the request code, so RESULT_CODE_OPEN is 200030300
     * + 4 = 200030304.
     */
    public static final int REQUEST_CODE_INTERSTITIAL = 200030300;
    public static final int RESULT_CODE_INTERSTITIAL = REQUEST_CODE_INTERSTITIAL + 1;
    public static final int RESULT_CODE_REWARD = REQUEST_CODE_INTERSTITIAL + 2;
    public static final int RESULT_CODE_PURCHASE = REQUEST_CODE_INTERSTITIAL + 3;
    public static final int RESULT_CODE_OPEN = REQUEST_CODE_INTERSTITIAL + 4;
    
    /**
     * A request is ignored when beginTimestamp - 1000 <= cancelRequestedTimestamp. With a cancel
     * at 10,000 ms, a request begun at 10,800 gives 9,800 <= 10,000 and is dropped, while one
     * begun at 11,200 gives 10,200 and goes ahead.
     */
    private static final int CANCEL_TIME_ALLOWED_ERROR = 1000; // 1 sec
    public static final AdDimension INTERSTITIAL_DIMENSION = AdDimension.INTERSTITIAL;
    
    /**
     * Set only by initInstance; getInstance returns null until then.
     */
    private static AdManager instance = null;
    /**
     * Keyed by getCacheKeyWithContentSeq results in this class, so each key holds at most one
     * impression and a later put replaces the earlier one.
     */
    private HashMap<String, Impression> impMap = new HashMap<String, Impression>();
    /**
     * Read at open time and passed to Impression.sortByTargetCampaignId before the interstitial is
     * launched.
     */
    private String targetCampaignId = null;

    /**
     * Static and shared by all requests. It stays 0 until requestToCancelAllInterstitials runs, so
     * a real start time minus 1000 is never <= 0 and nothing is dropped before the first cancel.
     */
    private static long cancelRequestedTimestamp;

    /**
     * Bundles placement, ads and the current screen orientation for VPInterstitialActivity.invoke;
     * the fields are package-private so that code can read them.
     */
    public static class OpenOption {
        ArrayList<Ad> adList;
        int orientation;
        String placement;

        public OpenOption(String _placement, ArrayList<Ad> _adList, int _orientation) {
            adList = _adList;
            orientation = _orientation;
            placement = _placement;
        }
    }
    
    private AdManager() {}

    /**
     * Each call creates a fresh manager, discarding any cached impressions and target campaign id
     * held by the previous one.
     */
    public static void initInstance() {
        instance = new AdManager();
    }
    
    public static AdManager getInstance() {
        return instance;
    }

    /**
     * readyRunnable tells the listener the interstitial is ready and invokeRunnable launches it.
     * With no BeforeOnReadyHandler both run at once, in that order; otherwise the handler gets
     * both plus a cancel callback and decides when or whether to continue. Exceptions thrown by
     * the listener are swallowed so the launch still happens. The list must not be empty, since
     * the first ad picks the activity; the private openInterstitial only calls this with a
     * non-empty list.
     */
    private void treatOpen(final Activity activity, final String placement, final ArrayList<Ad> adList) {
        final Runnable readyRunnable = new Runnable() {
            public void run() {
                VPLog.cp(TAG, "CALLBACK onReadyToOpenInterstitial(" + placement + ")");
                ElbeLor vp = ElbeLor.getInstance();
                ElbeLorListener vpListener = vp.getListener();
                if (vpListener != null) {
                    try {  vpListener.onReadyToOpenInterstitial(vp, placement);  } catch (Exception e) {  }
                }
            }
        };
        final Runnable invokeRunnable = new Runnable() {
            public void run() {
                int orientation = ScreenInfo.getScreenOrientation(activity);
                OpenOption opt = new OpenOption(placement, adList, orientation);

                // Clears the ending-interstitial block just before launching, so a later ending
                // request is not held back.
                ElbeLorCore.blockAnotherRequestForEndingInterstitial = false;
                
                // The first ad picks the screen: with no native interstitial the standard activity
                // gets the whole list through OpenOption, otherwise the native activity receives
                // only that first ad.
                if (adList.get(0).getNativeInterstitial() == null)
                    VPInterstitialActivity.invoke(activity, opt);
                else {
                    final Intent intent = new Intent(activity, VPNativeInterstitialActivity.class);
                    final Bundle bundle = new Bundle();
                    // The cast means the Ad instance must be Parcelable, or it throws
                    // ClassCastException.
                    bundle.putParcelable("param_ad", (Parcelable) adList.get(0));
                    // CLEAR_TOP with SINGLE_TOP reuses an existing native interstitial activity,
                    // clearing anything above it, instead of stacking a second one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("bundle", bundle);
                    activity.startActivity(intent);
                }
            }
        };

    	ElbeLor.BeforeOnReadyHandler beforeHandler = ElbeLor.getInstance().getBeforeOnReadyHandler();
    	if (beforeHandler == null) {
    		readyRunnable.run();
    		invokeRunnable.run();
    	}
    	else {
    		beforeHandler.setContinueInvokeCallback(readyRunnable, invokeRunnable);
    		// A cancel from the handler is reported as an open failure with
    		// VPErrorTypeCanceledByHandler, so the ending placement still gets its finish
    		// handling.
    		beforeHandler.setCancelCallback(new Runnable() {
				@Override
				public void run() {
					executeCallbackFailedToOpenInterstitial(activity, placement, ErrorCode.VPErrorTypeCanceledByHandler);
				}
			});
    		beforeHandler.beforeOnReady(activity, placement);
    	}
    }

    /**
     * Same ready, launch and handler gating as the ad-list variant, but it always launches
     * VPInterstitialActivity with the VAST payload, with no orientation or native branch.
     */
    private void treatOpen(final Activity activity, final String placement, final Vast vast) {
        final Runnable readyRunnable = new Runnable() {
            public void run() {
                VPLog.cp(TAG, "CALLBACK onReadyToOpenInterstitial(" + placement + ")");
                ElbeLor vp = ElbeLor.getInstance();
                ElbeLorListener vpListener = vp.getListener();
                if (vpListener != null) {
                    try {  vpListener.onReadyToOpenInterstitial(vp, placement);  } catch (Exception e) {  }
                }
            }
        };
        final Runnable invokeRunnable = new Runnable() {
            public void run() {
            	ElbeLorCore.blockAnotherRequestForEndingInterstitial = false;
                VPInterstitialActivity.invoke(activity, vast);
            }
        };

    	ElbeLor.BeforeOnReadyHandler beforeHandler = ElbeLor.getInstance().getBeforeOnReadyHandler();
    	if (beforeHandler == null) {
    		readyRunnable.run();
    		invokeRunnable.run();
    	}
    	else {
    		beforeHandler.setContinueInvokeCallback(readyRunnable, invokeRunnable);
    		beforeHandler.setCancelCallback(new Runnable() {
				@Override
				public void run() {
					executeCallbackFailedToOpenInterstitial(activity, placement, ErrorCode.VPErrorTypeCanceledByHandler);
				}
			});
    		beforeHandler.beforeOnReady(activity, placement);
    	}
    }

    public void putImpression(String placement, Impression imp) {
        impMap.put(placement, imp);
    }

    /**
     * Removing on read means a cached impression is used by at most one open attempt, even one
     * that then fails.
     */
    public Impression popImpression(String placement) {
        return impMap.remove(placement);
    }

    /**
     * Unlike popImpression, leaves the impression in the map.
     */
    public Impression peekImpression(String placement) {
        return impMap.get(placement);
    }

    /**
     * Looks up the cache key built from placement and contentSeq, so placement "main" with
     * contentSeq "42" looks for "main::42" and will not find an impression cached under plain
     * "main". A hit goes to the cache path, a miss to the server path.
     */
    public void openInterstitial(final Activity activity, final String placement, String contentSeq,
                                 List<PassbackItem> passbackItems) {
        VPLog.v(TAG, "openInterstitial " + placement);
        Impression cachedImp = popImpression(getCacheKeyWithContentSeq(placement, contentSeq));
        boolean hasCache = cachedImp != null;

        if (hasCache) {
            openInterstitialsFromCache(activity, placement, contentSeq, cachedImp);
        } else {
            openInterstitialsFromServer(activity, placement, contentSeq, passbackItems);
        }
    }

    /**
     * Common end of every open path. needsToFilter chooses between the condition-filtered and the
     * raw ad list. passbackItems is null on the cache paths, which turns an empty list into a
     * plain failure. A null impression is reported as VPErrorTypeUnknown.
     */
    private void openInterstitial(final Activity activity, final String placement, final long beginTimestamp,
                                  Impression imp, @Nullable List<PassbackItem> passbackItems,
                                  boolean needsToFilter) {

        if (imp == null) {
            executeCallbackFailedToOpenInterstitial(activity, placement, ErrorCode.VPErrorTypeUnknown);
        } else if (imp.type == ResponseType.Elbelor) {
            ArrayList<Ad> adList;

            if (needsToFilter)
                adList = imp.filterAdListByConditions(activity);
            else
                adList = imp.getAdListWithoutFiltering();

            // When the list is empty, the impression's own passback items are appended to the
            // caller's list, which is changed in place, and the next passback is tried; with none
            // left the open fails as empty.
            if (adList.isEmpty()) {
                if (passbackItems == null) {
                    executeCallbackFailedToOpenInterstitial(activity, placement,
                            ErrorCode.VPErrorTypeEmptyInterstitial);
                } else {
                    passbackItems.addAll(imp.getPassbackItems());
                    if (passbackItems.isEmpty()) {
                        executeCallbackFailedToOpenInterstitial(activity, placement,
                                ErrorCode.VPErrorTypeEmptyInterstitial);
                    } else {
                        AdAdapter.openInterstitialNext(activity, passbackItems);
                    }
                }

            } else {
                // Marks every ad about to be shown as already checked.
                for (Ad ad : adList)
                    ad.setValidChecked(true);

                imp.sortByTargetCampaignId(this.targetCampaignId);
                // Assets are cached with the same filtering flag used to build the list.
                imp.cacheAssets(activity, needsToFilter);

                // A request begun before the last cancel, or up to one second after it, is
                // dropped. The ending placement then clears its block flag, since no activity will
                // be launched to clear it.
                if (beginTimestamp - CANCEL_TIME_ALLOWED_ERROR <= cancelRequestedTimestamp) {
                    VPLog.d(TAG, "onSuccess] This request was made at " + beginTimestamp +
                            " but, cancelAllInterstitials() was called at " +
                            cancelRequestedTimestamp + "." + " so ignoring this request.");
                    if ("vp_ending_interstitial".equals(placement)) ElbeLorCore.blockAnotherRequestForEndingInterstitial = false;
                } else {
                    treatOpen(activity, placement, adList);
                }
            }
        } else if (imp.type == ResponseType.Vast) {
            // VAST impressions skip filtering and passbacks and only go through the cancel window
            // before launch.
            if (beginTimestamp - CANCEL_TIME_ALLOWED_ERROR <= cancelRequestedTimestamp) {
                VPLog.d(TAG, "onSuccess] This request was made at " + beginTimestamp +
                        " but, cancelAllInterstitials() was called at " +
                        cancelRequestedTimestamp + "." + " so ignoring this request.");
                if ("vp_ending_interstitial".equals(placement)) ElbeLorCore.blockAnotherRequestForEndingInterstitial = false;
            } else {
                treatOpen(activity, placement, imp.getVast());
            }
        }
    }

    private void openInterstitialsFromServer(final Activity activity, final String placement,
                                             String contentSeq, final List<PassbackItem> passbackItems) {
        VPLog.v(TAG, "Get Impression from Server");
        // Taken before the network call so the cancel window judges when the request began, not
        // when its reply arrived.
        final long beginTimestamp = System.currentTimeMillis();
        ApiManager.getInstance().getAdInfo2(activity, placement, contentSeq,
                new ResponseSimpleListener() {
                    @Override
                    public void onComplete(IVPHttpClient client, Response response) {
                        super.onComplete(client, response);
                    }

                    @Override
                    public void onSuccess(IVPHttpClient client, Response response) {
                        String result = null;
                        try {
                            result = response.getBodyString();
                        } catch (IOException e) {
                        }

                        // An unreadable body falls back to the next passback item, or fails as
                        // unknown when there is none.
                        if (result == null) {
                            if (passbackItems.isEmpty())
                                executeCallbackFailedToOpenInterstitial(activity, placement,
                                        ErrorCode.VPErrorTypeUnknown);
                            else
                                AdAdapter.openInterstitialNext(activity, passbackItems);

                        } else
                            Impression.parseImpression(placement, result, INTERSTITIAL_DIMENSION,
                                    new CompletionListener() {
                                        @Override
                                        public void OnCompletion(Impression imp, Throwable e) {
                                            // Conditions are applied only when no specific content
                                            // sequence was requested; a requested content sequence
                                            // is opened as the server returned it.
                                            boolean needsToFilter = StringUtils.isEmpty(contentSeq);
                                            openInterstitial(activity, placement,  beginTimestamp,
                                                    imp, passbackItems, needsToFilter);
                                        }
                                    });
                    }

                    @Override
                    public void onFail(IVPHttpClient client, Response response) {
                        // Failures are also subject to the cancel window, so a cancelled request
                        // reports nothing, and otherwise fall back to passbacks before reporting a
                        // server error.
                        if (beginTimestamp - CANCEL_TIME_ALLOWED_ERROR <= cancelRequestedTimestamp) {
                            VPLog.d(TAG, "onFail] This request was made at " + beginTimestamp +
                                    " but, cancelAllInterstitials() was called at " +
                                    cancelRequestedTimestamp + "." +
                                    " so ignoring this request.");
                            if ("vp_ending_interstitial".equals(placement)) ElbeLorCore.blockAnotherRequestForEndingInterstitial = false;
                        } else {
                            if (passbackItems.isEmpty())
                                executeCallbackFailedToOpenInterstitial(activity, placement,
                                        ErrorCode.VPErrorTypeServerError);
                            else
                                AdAdapter.openInterstitialNext(activity, passbackItems);
                        }
                    }
                });
    }

    /**
     * The impression has already been popped, so every failure here leaves it out of the cache.
     * With a content sequence, only the first unfiltered ad's content sequence is compared.
     * Without one, the first filtered ad is checked with the server before opening.
     */
    private void openInterstitialsFromCache(final Activity activity, final String placement,
                                            String contentSeq, final Impression cachedImp) {
        VPLog.v(TAG, "Check Impression from LOCAL");

        final long beginTimestamp = System.currentTimeMillis();

        if (cachedImp.type == ResponseType.Elbelor) {
            if (StringUtils.isNotEmpty(contentSeq)) {
                ArrayList<Ad> adList = cachedImp.getAdListWithoutFiltering();

                if (adList.size() != 0) {
                    Ad ad = adList.get(0);

                    // For contentSeq "42" and a first ad whose content sequence is "42", the
                    // impression opens unfiltered with no passbacks; any other value reports the
                    // interstitial as expired.
                    if (StringUtils.isSame(contentSeq, ad.getContentSeq())) {
                        ad.setValidChecked(true);
                        openInterstitial(activity, placement, beginTimestamp, cachedImp, null, false);
                    } else {
                        executeCallbackFailedToOpenInterstitial(activity, placement,
                                ErrorCode.VPErrorTypeExpiredInterstitial);
                    }
                } else
                    executeCallbackFailedToOpenInterstitial(activity, placement,
                            ErrorCode.VPErrorTypeEmptyInterstitial);

            } else {
                ArrayList<Ad> adList = cachedImp.filterAdListByConditions(activity);

                if (adList.size() != 0) {
                    VPLog.v(TAG, "has ad");
                    final Ad ad = adList.get(0);

                    // Only the first filtered ad is validated, though the whole impression is
                    // opened on success.
                    ApiManager.getInstance().getAdValidation(activity, ad.getContentSeq(),
                            new ResponseSimpleListener() {
                                @Override
                                public void onComplete(IVPHttpClient client, Response response) {
                                    super.onComplete(client, response);
                                }

                                @Override
                                public void onSuccess(IVPHttpClient client, Response response) {
                                    String result = null;

                                    try {
                                        result = response.getBodyString();
                                    } catch (IOException e) {
                                    }

                                    if (result == null) {
                                        executeCallbackFailedToOpenInterstitial(activity, placement,
                                                ErrorCode.VPErrorTypeUnknown);
                                    } else {
                                        // Only a body equal to "true" ignoring case counts as
                                        // valid, so "TRUE" passes while "1" or "true" followed by
                                        // a newline is treated as expired.
                                        boolean isValidAd = "true".equalsIgnoreCase(result);

                                        if (!isValidAd) {
                                            executeCallbackFailedToOpenInterstitial(activity,
                                                    placement, ErrorCode.VPErrorTypeExpiredInterstitial);
                                        } else {
                                            ad.setValidChecked(true);
                                            // Filtering is requested again, so the open uses
                                            // conditions as they stand when validation returns.
                                            // The cancel window is applied inside this call.
                                            openInterstitial(activity, placement, beginTimestamp,
                                                    cachedImp, null, true);
                                        }
                                    }
                                }
                                @Override
                                public void onFail(IVPHttpClient client, Response response) {
                                    // A failed validation of a cancelled request reports nothing;
                                    // otherwise it reports a server error, with no passback
                                    // fallback on this path.
                                    if (beginTimestamp - CANCEL_TIME_ALLOWED_ERROR <= cancelRequestedTimestamp) {
                                        VPLog.d(TAG, "onFail] This request was made at " + beginTimestamp +
                                                " but, cancelAllInterstitials() was called at " +
                                                cancelRequestedTimestamp + "." + " so ignoring this request.");
                                        if ("vp_ending_interstitial".equals(placement)) ElbeLorCore.blockAnotherRequestForEndingInterstitial = false;
                                    } else {
                                        executeCallbackFailedToOpenInterstitial(activity, placement,
                                                ErrorCode.VPErrorTypeServerError);
                                    }
                                }
                            });
                } else {
                    executeCallbackFailedToOpenInterstitial(activity, placement,
                            ErrorCode.VPErrorTypeEmptyInterstitial);
                }
            }
        }

        // Cached VAST impressions open directly with no content sequence comparison; a separate if
        // is enough because an impression has one type.
        if (cachedImp.type == ResponseType.Vast) {
            openInterstitial(activity, placement, beginTimestamp, cachedImp, null, false);
        }
    }

    /**
     * For the ending placement it first clears the block flag and, on the UI thread, offers the
     * miss to EndingInterstitialHandler.adNotFound. The activity is finished when there is no
     * handler or the handler returns false. The listener is notified on the calling thread for
     * every placement, and its exceptions are swallowed.
     */
    private void executeCallbackFailedToOpenInterstitial(final Activity activity, final String placement, ErrorCode error) {
        ElbeLor vp = ElbeLor.getInstance();

        if ("vp_ending_interstitial".equals(placement)) {
        	ElbeLorCore.blockAnotherRequestForEndingInterstitial = false;
        	
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    boolean handled = false;
                    EndingInterstitialHandler handler = ElbeLor.getInstance().getEndingInterstitialHandler();

                    if (handler != null)
                        handled = handler.adNotFound();

                    if (handled == false)
                        activity.finish();
                }
            });
        }

        ElbeLorListener vpListener = vp.getListener();
        VPLog.cp(TAG, "CALLBACK onFailedToOpenInterstitial(" + placement + "," + error.getErrorMessage() + ")");
        if (vpListener != null) {
            try {  vpListener.onFailedToOpenInterstitial(vp, placement, error.getErrorMessage());  } catch (Exception e) {  }
        }
    }

    /**
     * Unlike open failures, caching failures get no ending-placement handling and finish no
     * activity.
     */
    private void executeCallbackFailedToCacheInterstitial(String placement, ErrorCode error) {
        ElbeLor vp = ElbeLor.getInstance();
        ElbeLorListener vpListener = vp.getListener();
        VPLog.cp(TAG, "CALLBACK onFailedToCacheInterstitial(" + placement + ", " + error.getErrorMessage() + ")");
        if (vpListener != null) {
            try {  vpListener.onFailedToCacheInterstitial(vp, placement, error.getErrorMessage());  } catch (Exception e) {  }
        }
    }

    /**
     * Fetches and parses an impression and stores it under the same key that openInterstitial will
     * pop. The listener is read once when the call starts, so a listener set later is not notified
     * for this request. No cancel window applies here: a cancel stops only opens.
     */
    public void cacheInterstitial(final Activity activity, final String placement, String contentSeq,
            final List<PassbackItem> passbackItems, final Runnable cachedCallback) {

        final ElbeLor vp = ElbeLor.getInstance();
        final ElbeLorListener vpListener = vp.getListener();

        ResponseSimpleListener listener = new ResponseSimpleListener() {
            @Override
            public void onSuccess(IVPHttpClient client, Response response) {
                String result = null;

                try {
                    result = response.getBodyString();
                } catch (IOException e) {}

                Impression.parseImpression(placement, result, INTERSTITIAL_DIMENSION,
                        new CompletionListener() {
                            @Override
                            public void OnCompletion(Impression imp, Throwable e) {

                                if (imp == null) {
                                    if (passbackItems.isEmpty())
                                        executeCallbackFailedToCacheInterstitial(placement,
                                                ErrorCode.VPErrorTypeUnknown);
                                    else
                                        AdAdapter.cacheInterstitialNext(activity, passbackItems);

                                } else if (imp.type == ResponseType.Elbelor) {
                                    // Emptiness is judged on the unfiltered list; conditions are
                                    // applied only later, when the cached impression is opened.
                                    boolean noAd = imp.getAdListWithoutFiltering().isEmpty();

                                    if (noAd) {
                                        passbackItems.addAll(imp.getPassbackItems());

                                        if (passbackItems.isEmpty()) {
                                            executeCallbackFailedToCacheInterstitial(placement,
                                                    ErrorCode.VPErrorTypeEmptyInterstitial);
                                        } else {
                                            AdAdapter.cacheInterstitialNext(activity,
                                                    passbackItems);
                                        }
                                    } else {
                                        // Assets are prepared without filtering, matching the
                                        // unfiltered emptiness check above.
                                        imp.cacheAssets(activity, false);
                                        putImpression(getCacheKeyWithContentSeq(placement,
                                                contentSeq), imp);

                                        // cachedCallback runs before the listener's
                                        // onCachedInterstitial, and only after the impression is
                                        // stored, so it can already peek or pop it.
                                        if (cachedCallback != null)
                                            cachedCallback.run();

                                        VPLog.cp(TAG, "CALLBACK onCachedInterstitial(" +
                                                placement + ")");

                                        if (vpListener != null) {
                                            try {
                                                vpListener.onCachedInterstitial(vp, placement);
                                            } catch (Exception e1) {}
                                        }
                                    }

                                } else if (imp.type == ResponseType.Vast) {
                                    // VAST impressions are stored without asset caching.
                                    putImpression(getCacheKeyWithContentSeq(placement, contentSeq), imp);
                                    if (cachedCallback != null)
                                        cachedCallback.run();
                                    VPLog.cp(TAG, "CALLBACK onCachedInterstitial(" + placement + ")");
                                    if (vpListener != null) {
                                        try {  vpListener.onCachedInterstitial(vp, placement);  } catch (Exception e1) {  }
                                    }
                                }
                            }
                        });
            }

            @Override
            public void onFail(IVPHttpClient client, Response response) {
                // Network failures fall back to the next passback item before reporting a server
                // error.
                if (passbackItems.isEmpty()) {
                    executeCallbackFailedToCacheInterstitial(placement,
                            ErrorCode.VPErrorTypeServerError);
                } else {
                    AdAdapter.cacheInterstitialNext(activity, passbackItems);
                }
            }
        };

        ApiManager.getInstance().getAdInfo2(activity, placement, contentSeq, listener);
    }

    public String getTargetCampaignId() {
        return this.targetCampaignId;
    }

    /**
     * Takes effect on the next open, since the id is read only when an impression is about to be
     * shown.
     */
    public void setTargetCampaignId(String campaignId) {
        this.targetCampaignId = campaignId;
    }

    /**
     * Marks every request begun up to one second after this moment for dropping, including ones
     * still in flight; cached impressions stay in the map.
     */
    public static void requestToCancelAllInterstitials() {
        cancelRequestedTimestamp = System.currentTimeMillis();
    }

    /**
     * When StringUtils.isEmpty reports contentSeq empty the key is the placement alone; otherwise
     * placement "main" and contentSeq "42" give "main::42".
     */
    public static String getCacheKeyWithContentSeq(String placement, String contentSeq) {
        return (!StringUtils.isEmpty(contentSeq)) ? placement + "::" + contentSeq : placement;
    }
}
