package com.obvivik.cleaner.security.applock.ads;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.obvivik.cleaner.security.applock.util.StringUtils;

/**
 * Loads an ad into the host's AdMob container and keeps it fresh. The host hears onAdLoaded and
 * onAdShow only when an ad really filled, and onAdClicked when the user opened it; until then the
 * screens show their own content.
 */
public class NativeAdController {

    /** What a screen tells the controller about where and how its ad goes (ads/AdConfig). */
    public interface AdViewHost {
        FrameLayout getAdmobContainerView();

        LinearLayout getFbContainerView();

        int getFbViewRes();

        int getAdmobViewRes(int adType, boolean isNonJb);

        String getAdmobKey();

        String getFbKey();

        int getAdmobWidth();

        int getAdmobHeight();

        void onAdLoaded();

        void onAdShow();

        void onRefreshClicked();

        void onAdClicked(boolean isAdmob);

        boolean isBanner();

        int getAdViewMarginLeft();

        int getAdViewMarginRight();

        int getAdViewPaddingLeft();

        int getAdViewPaddingTop();

        int getAdViewPaddingRight();

        int getAdViewPaddingBottom();

        boolean shouldLogClickTime();

        int getMediaViewPaddingLeft();

        int getMediaViewPaddingRight();

        int getAdmobType();

        int getMediaViewHeight();

        int getBgColor();

        Drawable getBgDrawable();

        ImageView getSmallIconView();
    }

    private final AdViewHost host;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long refreshInterval;
    private boolean refreshWhenClicked = true;
    private boolean loading;
    private long lastLoadedTime;
    private AdView shownAd;

    private final Runnable intervalRefresh = new Runnable() {
        @Override
        public void run() {
            // Once the screen is gone the shown ad is off the window, and the refresh chain ends.
            if (shownAd == null || shownAd.getWindowToken() != null) {
                refreshAD();
            }
        }
    };

    public NativeAdController(AdViewHost host) {
        this.host = host;
    }

    /** How long a shown ad stays before it is replaced; 0 keeps it. */
    public void setRefreshInterval(long refreshInterval) {
        this.refreshInterval = refreshInterval;
    }

    /** Whether a new ad is loaded once the user comes back from a clicked one. */
    public void setRefreshWhenClicked(boolean refreshWhenClicked) {
        this.refreshWhenClicked = refreshWhenClicked;
    }

    /** Loads an ad unless one is loading or the shown one is younger than the refresh interval. */
    public void refreshAD() {
        if (shownAd != null && (refreshInterval <= 0
                || System.currentTimeMillis() - lastLoadedTime < refreshInterval)) {
            return;
        }
        load();
    }

    /** Loads a new ad now; discardShown drops the shown one first. */
    public void forceRefreshAD(boolean discardShown) {
        if (discardShown && shownAd != null) {
            FrameLayout container = host.getAdmobContainerView();
            if (container != null) {
                container.removeView(shownAd);
            }
            shownAd.destroy();
            shownAd = null;
        }
        load();
    }

    /** Clicks the shown ad; false when no ad has loaded. */
    public boolean performClick() {
        return shownAd != null && shownAd.performClick();
    }

    private void load() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                startLoad();
            }
        });
    }

    private void startLoad() {
        if (loading || 0 == host.getAdmobType() || StringUtils.isEmpty(host.getAdmobKey())) {
            return;
        }
        final FrameLayout container = host.getAdmobContainerView();
        if (container == null) {
            return;
        }
        loading = true;
        final AdView adView = new AdView(container.getContext());
        float density = container.getResources().getDisplayMetrics().density;
        adView.setAdSize(new AdSize((int) (host.getAdmobWidth() / density), (int) (host.getAdmobHeight() / density)));
        adView.setAdUnitId(host.getAdmobKey());
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                loading = false;
                lastLoadedTime = System.currentTimeMillis();
                if (shownAd != null) {
                    container.removeView(shownAd);
                    shownAd.destroy();
                }
                shownAd = adView;
                container.addView(adView, new FrameLayout.LayoutParams(host.getAdmobWidth(), host.getAdmobHeight()));
                host.onAdLoaded();
                host.onAdShow();
                handler.removeCallbacks(intervalRefresh);
                if (refreshInterval > 0) {
                    handler.postDelayed(intervalRefresh, refreshInterval);
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                loading = false;
            }

            @Override
            public void onAdOpened() {
                host.onAdClicked(true);
            }

            @Override
            public void onAdClosed() {
                if (refreshWhenClicked) {
                    forceRefreshAD(false);
                }
            }
        });
        adView.loadAd(new AdRequest.Builder().build());
    }
}
