/*
 * Shows full-screen interstitial ads in their own activity, either a queue of Ad objects or a
 * single Vast object. A caller uses invoke to store the payload in ActivityMetadataManager and put
 * only its index in the intent. onCreate or onNewIntent reads the payload back through
 * generateAdList, and createFirstAdView then builds a VPAdView for the head of the queue or for
 * the Vast. Closing an ad drops the head of the list and shows the next one; when none is left, a
 * closed result goes through treatInterstitialResult to ElbeLorCore and the app listener, and the
 * activity finishes. Events from the ad views go through the same static handler.
 */
package com.elbelor.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.elbelor.sdk.ad.Ad;
import com.elbelor.sdk.ad.AdDisplayOptions;
import com.elbelor.sdk.ad.Impression;
import com.elbelor.sdk.ad.vast.Vast;
import com.elbelor.sdk.util.ActivityMetadataManager;
import com.elbelor.sdk.util.SdkUtils;
import com.elbelor.sdk.util.VPLog;
import com.elbelor.sdk.util.vphttpclient.IVPHttpClient;
import com.elbelor.sdk.util.vphttpclient.Response;
import com.elbelor.sdk.util.vphttpclient.ResponseSimpleListener;

import java.io.IOException;
import java.util.ArrayList;

public final class VPInterstitialActivity extends Activity {
    private static final String TAG = "VPInterstitialActivity";

    public static final String INTERSTITIAL_CUSTOM_ACTION = "app_close";
    public static final String INTERSTITIAL_CUSTOM_ACTION_PARAM_ENDING_DELAY = "ending_delay";

    /**
     * Key in the intent and in saved state for the index returned by
     * ActivityMetadataManager.putMetadata; when the key is absent the intent read yields -1, which
     * generateAdList treats as no payload.
     */
    private static final String PARAM_METADATA_INDEX = "metadataIndex";

    /**
     * Root view set in onCreate; every ad view is attached to it, and it stays invisible until the
     * current ad reports onLoaded.
     */
    private RelativeLayout contentLayout;

    /**
     * View showing the current ad; clearAdView detaches and destroys it before a replacement is
     * built and in onDestroy.
     */
    private VPAdView adView;

    /**
     * Companion view under a Vast ad, created only by createVastAdView.
     */
    private VPAdView companionAdView;

    /**
     * Queue of ads shown in order, with index 0 on screen. This is the same list object the
     * OpenOption carried, so removals here change that list. It is null or empty when the payload
     * is a Vast.
     */
    @Nullable
    private ArrayList<Ad> adList;
    /**
     * Vast payload, shown only when adList is null or empty.
     */
    @Nullable
    private Vast vastObject;

    /**
     * Placement sent with the closed result when the last ad closes.
     */
    private String placement;

    /**
     * CLEAR_TOP together with SINGLE_TOP makes an instance already on top receive onNewIntent
     * instead of a second instance being created.
     */
    public static void invoke(Context context, Vast vast) {
        Intent intent = new Intent(context, VPInterstitialActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        int metadatIndex = ActivityMetadataManager.putMetadata(VPInterstitialActivity.class, vast);

        intent.putExtra(PARAM_METADATA_INDEX, metadatIndex);
        context.startActivity(intent);
    }

    /**
     * Same launch path as the Vast overload, for an OpenOption that carries placement, ad list and
     * orientation.
     */
    public static void invoke(Context context, AdManager.OpenOption option) {
        Intent intent = new Intent(context, VPInterstitialActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        int metadatIndex = ActivityMetadataManager.putMetadata(VPInterstitialActivity.class, option);

        intent.putExtra(PARAM_METADATA_INDEX, metadatIndex);
        context.startActivity(intent);
    }

    /**
     * Maps a result code from an ad view to ElbeLor listener callbacks, taking the placement from
     * the "location" extra. Every branch returns true, including the catch branch.
     */
    private static boolean treatInterstitialResult(int resultCode, Intent data) {
        ElbeLor vp = ElbeLor.getInstance();
        ElbeLor.ElbeLorListener listener = vp.getListener();

        String placement = data.getStringExtra("location");

        try {
            switch (resultCode) {
                case 200030301: // interstitial closed
                    VPLog.cp(TAG, "CALLBACK onClosedInterstitial(" + placement + ")");
                    // The core is told that the placement closed even when no listener is
                    // registered.
                    ElbeLorCore.setInterstitialClosed(placement);
                    if (listener != null) {
                        listener.onClosedInterstitial(vp, placement);
                    }
                    break;

                case 200030302: // reward requested
                    VPLog.cp(TAG, "CALLBACK onRequestedReward(" + placement + ")");
                    ArrayList<VPReward> rewards = data.getParcelableArrayListExtra("rewards");
                    // Without a rewards list, no log line or callback is produced.
                    if (rewards == null) {
                        break;
                    }

                    for (VPReward re : rewards) {
                        VPLog.cp(TAG, "\t\t" + re.toString());
                    }

                    if (listener != null) {
                        listener.onRequestedReward(vp, placement, rewards);
                    }
                    break;

                case 200030303: // purchase requested
                    VPPurchase purchase = data.getParcelableExtra("purchase");
                    // Without a purchase extra, nothing is logged or called back.
                    if (purchase == null) {
                        break;
                    }

                    VPLog.cp(TAG, "CALLBACK onRequestedPurchase(" + placement + ")");
                    VPLog.cp(TAG, "\t\t" + purchase.toString());
                    if (listener != null) {
                        listener.onRequestedPurchase(vp, placement, purchase);
                    }
                    break;

                case 200030304: // open url requested
                    String url = data.getStringExtra("url");
                    VPLog.cp(TAG, "CALLBACK onRequestedOpen(" + placement + ", " + url + ")");

                    if (listener != null) {
                        listener.onRequestedOpen(vp, placement, url);
                    }
                    break;

                default:
                    VPLog.w(TAG, "onActivityResult UNKNOWN");
                    break;
            }

            return true;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Resets the payload fields and then loads the payload stored under the index. A negative
     * index leaves no payload, so canCreateAdView fails afterwards. The old list is cleared rather
     * than dropped, so a Vast payload leaves adList empty instead of null.
     */
    private void generateAdList(int metadatIndex) {
        if (adList != null) {
            adList.clear();
        }
        vastObject = null;
        placement = null;

        if (metadatIndex >= 0) {
            Object data = ActivityMetadataManager.popMetadata(getClass(), metadatIndex);

            if (data instanceof AdManager.OpenOption) {
                AdManager.OpenOption option = (AdManager.OpenOption) data;

                placement = option.placement;
                adList = option.adList;

                // Reapplies the orientation stored in the OpenOption, including the one that
                // onSaveInstanceState saves from getRequestedOrientation.
                int currentOrientationInfo = option.orientation;
                setRequestedOrientation(currentOrientationInfo);
            } else if (data instanceof Vast) {
                vastObject = (Vast) data;
                placement = vastObject.placement;

                // For a Vast, the current orientation is locked when SdkUtils reports it cannot
                // change. SCREEN_ORIENTATION_LOCKED exists from API 18, so older devices get
                // NOSENSOR; otherwise the user's orientation setting applies.
                boolean configChangable = SdkUtils.isActivityOrientationChangable(VPInterstitialActivity.this);
                if(!configChangable) {
                    if (Build.VERSION.SDK_INT >= 18) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
                    }
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                }
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The data fields are reset, then the view is rebuilt for the new first ad.
        int metadatIndex = intent.getExtras().getInt(PARAM_METADATA_INDEX, -1);
        generateAdList(metadatIndex);
        createFirstAdView();
    }

    @Override
    public void finish() {
        super.finish();

        // Runs right after finish so the exit uses a fade-out with no enter animation.
        overridePendingTransition(0, android.R.anim.fade_out);
    }

    /**
     * Detaches the current ad view from its parent before destroying it, so the layout keeps no
     * destroyed view.
     */
    private void clearAdView() {
        if (adView != null) {
            ViewGroup exWebviewContainer = (ViewGroup) adView.getParent();
            if (exWebviewContainer != null) {
                exWebviewContainer.removeView(adView);
            }

            adView.destroy();
            adView = null;
        }
    }

    @Override
    protected void onDestroy() {
        VPLog.v(TAG, "onDestroy");
        clearAdView();

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (adView != null) {
            // Passes the low-memory signal on to the ad view on screen, if there is one.
            adView.onLowMemory();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        ElbeLor vp = ElbeLor.getInstance();
        // Reports this activity's start to the ElbeLor singleton; onStop reports the matching
        // stop.
        vp.onStart(this);
    }

    @Override
    @SuppressLint("NewApi")
    protected void onResume() {
        super.onResume();

        // VPAdView's static resume and pause hooks take the activity itself, not a view instance.
        VPAdView.onResume(this);
    }

    @SuppressLint("NewApi")
    @Override
    protected void onPause() {
        super.onPause();

        VPAdView.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        ElbeLor vp = ElbeLor.getInstance();
        vp.onStop(this);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back never finishes the activity directly; executeClose decides.
        // The head ad can block the key. A Vast payload leaves adList empty, so back always closes
        // it.
        if ((adList == null || adList.isEmpty() || adList.get(0) == null || !adList.get(0).isBlockBackKey())) {
          executeClose();
        }
    }

    @SuppressLint("InlinedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An index saved by onSaveInstanceState takes priority over the one in the launching
        // intent.
        if (savedInstanceState != null && savedInstanceState.getInt(PARAM_METADATA_INDEX) >= 0) {
            int metadatIndex = savedInstanceState.getInt(PARAM_METADATA_INDEX, -1);
            generateAdList(metadatIndex);
        } else {
            int metadatIndex = getIntent().getExtras().getInt(PARAM_METADATA_INDEX, -1);
            generateAdList(metadatIndex);
        }

        // Without the core or a payload, the activity finishes before any layout is set.
        if (!canCreateAdView()) {
            finish();
        } else {
            // requestWindowFeature has to run before setContentView, which follows below.
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                 WindowManager.LayoutParams.FLAG_FULLSCREEN);

            contentLayout = new RelativeLayout(this);
            setContentView(contentLayout, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            createFirstAdView();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if  (adList != null && !adList.isEmpty())
        {
            // Stores a new metadata entry with the current placement, remaining queue and
            // orientation, so a recreated activity can rebuild it in onCreate.
            int metadatIndex = ActivityMetadataManager.putMetadata(VPInterstitialActivity.class, new AdManager.OpenOption(placement, adList, getRequestedOrientation()));

            outState.putInt(PARAM_METADATA_INDEX, metadatIndex);
        }

        if  (vastObject != null)
        {
            // A Vast payload is saved the same way under the same key.
            int metadatIndex = ActivityMetadataManager.putMetadata(VPInterstitialActivity.class, vastObject);

            outState.putInt(PARAM_METADATA_INDEX, metadatIndex);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        VPLog.v(TAG, "onRestoreInstanceState");
    }

    /**
     * Creation needs the core from ElbeLor and either a non-empty adList or a Vast.
     */
    private boolean canCreateAdView() {
        boolean canCreate = false;

        if (getCore() == null) {
            VPLog.v(TAG, "vpc is null");
        } else if (adList == null || adList.isEmpty()) {
            if (vastObject == null) {
                VPLog.v(TAG, "ad is null");
            } else {
                canCreate = true;
            }
        } else {
            canCreate = true;
        }

        return canCreate;
    }

    private void createFirstAdView() {
        // The queue's head wins over the Vast; with neither, the current view is left as it is.
        if (this.adList != null && !this.adList.isEmpty()) {
            Ad ad = this.adList.get(0);
            this.createInterstitialView(ad);
        } else if (this.vastObject != null) {
            Vast vast = this.vastObject;
            this.createVastAdView(vast);
        }

    }

    /**
     * Builds the view for the given ad and prepares the next one. Example: with three ads queued,
     * ad 0 is shown and ad 1 is validated or cached, while ad 2 is looked at only after
     * executeClose removes ad 0.
     */
    private void createInterstitialView(final Ad ad) {
        Ad nextAd = null;
        if (adList != null && adList.size() >= 2) {
            nextAd = adList.get(1);
        }

        // Validate and pre-cache the following ad while the current one is shown.
        if (nextAd != null) {
            // Ads already validated skip the network check and are cached at once.
            if (nextAd.isValidChecked()) {
                cacheAssetsAsync(nextAd);
            } else {
                final Ad pendingAd = nextAd;
                // A body other than "true", or a failed request, removes the pending ad from the
                // list so it is never shown. An IOException while reading the body removes it
                // too.
                ApiManager.getInstance().getAdValidationAsync(this, pendingAd.getContentSeq(), new ResponseSimpleListener() {
                    public void onSuccess(IVPHttpClient httpClient, Response response) {
                        try {
                            if("true".equalsIgnoreCase(response.getBodyString())) {
                                cacheAssetsAsync(pendingAd);
                            } else {
                                adList.remove(pendingAd);
                            }
                        } catch (IOException e) {
                            adList.remove(pendingAd);
                        }

                    }

                    public void onFail(IVPHttpClient httpClient, Response response) {
                        adList.remove(pendingAd);
                    }
                });
            }
        }

        // Hidden until onLoaded, so a half-loaded ad never shows.
        contentLayout.setVisibility(View.INVISIBLE);

        clearAdView();

        // Also removes any companion view left over from an earlier Vast payload.
        contentLayout.removeAllViews();

        adView = new VPAdView(this);

        contentLayout.setBackgroundColor(Color.parseColor("#99000000"));
        contentLayout.addView(adView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        AdDisplayOptions options = new AdDisplayOptions.Builder().width(ViewGroup.LayoutParams.MATCH_PARENT).height(ViewGroup.LayoutParams.MATCH_PARENT).build();

        adView.load(ad, options, new VPAdView.Listener() {
            @Override
            public void onLoaded() {
                contentLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onClosed() {
                executeClose();
            }
        });

        adView.setEventResultListener(new VPAdView.OnEventResultListener() {
            @Override
            public void onEventResult(int resultCode, Intent data) {
                // Events go to the static handler, and its return value is ignored.
                VPInterstitialActivity.treatInterstitialResult(resultCode, data);
            }
        });
    }

    /**
     * Lays out the Vast ad full-screen with a companion view attached to the parent's bottom. The
     * companion starts gone with zero height and becomes visible when its own listener reports a
     * load.
     */
    private void createVastAdView(final Vast vast) {
        contentLayout.setVisibility(View.INVISIBLE);

        clearAdView();

        contentLayout.removeAllViews();

        adView = new VPAdView(this);

        contentLayout.setBackgroundColor(Color.BLACK);
        contentLayout.addView(adView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        companionAdView = new VPAdView(this);
        companionAdView.setId(39988);
        companionAdView.setBackgroundColor(Color.WHITE);
        companionAdView.setVisibility(View.GONE);
        RelativeLayout.LayoutParams paramsCompanion = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        paramsCompanion.addRule(RelativeLayout.BELOW, 39987);
        paramsCompanion.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        contentLayout.addView(companionAdView, paramsCompanion);

        AdDisplayOptions optionsCompanion = new AdDisplayOptions.Builder().width(ViewGroup.LayoutParams.MATCH_PARENT).build();
        adView.addCompanionAdView(companionAdView, AdDimension.INTERSTITIAL, optionsCompanion, new VPAdView.Listener() {
            @Override
            public void onLoaded() {
                companionAdView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onClosed() {
                companionAdView.setVisibility(View.GONE);
            }
        });

        AdDisplayOptions options = new AdDisplayOptions.Builder().width(ViewGroup.LayoutParams.MATCH_PARENT).height(ViewGroup.LayoutParams.MATCH_PARENT).build();
        adView.load(vast, options, new VPAdView.Listener() {
            @Override
            public void onLoaded() {
                contentLayout.setVisibility(View.VISIBLE);

                // With a companion ad, the main view wraps its content at the top; without one, it
                // fills the screen again.
                if(adView.hasInterstitialCompanionAd()) {
                    companionAdView.setVisibility(View.VISIBLE);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    adView.setLayoutParams(params);
                } else {
                    companionAdView.setVisibility(View.GONE);

                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    adView.setLayoutParams(params);
                }

            }

            @Override
            public void onClosed() {
                executeClose();
            }
        });

        adView.setEventResultListener(new VPAdView.OnEventResultListener() {
            @Override
            public void onEventResult(int resultCode, Intent data) {
                VPInterstitialActivity.treatInterstitialResult(resultCode, data);
            }
        });
    }

    /**
     * Runs Impression.cacheAssets on an AsyncTask worker thread instead of the main thread; the
     * result is discarded.
     */
    private void cacheAssetsAsync(final Ad nextAd) {
        (new AsyncTask<Object, Object, Object>() {
            protected Object doInBackground(Object... objects) {
                Impression.cacheAssets(VPInterstitialActivity.this, nextAd);
                return null;
            }
        }).execute();
    }

    private ElbeLorCore getCore() {
        return ElbeLor.getInstance().getCore();
    }

    /**
     * Closes the ad on screen by dropping the head of adList and showing the next. Example: with
     * two ads, one remains and is shown; with one, the list empties, a closed result with this
     * placement goes to treatInterstitialResult, and the activity finishes. A Vast payload has no
     * list entries, so it goes straight to the closed path.
     */
    public void executeClose() {
        if (adList != null && !adList.isEmpty()) {
            adList.remove(0);
        }

        if (adList != null && !adList.isEmpty()) {
            VPLog.v(TAG, "executeClose show next");
            createFirstAdView();
        } else {
            VPLog.v(TAG, "executeClose");
            Intent data = new Intent();
            data.putExtra("location", placement);
            treatInterstitialResult(200030301, data);
            finish();
        }
    }
}
