/*
 * Shows a security scan result page in which a panel slides up from the bottom of the screen,
 * carrying either an ad or a set of feature cards. Two triggers can start that slide: a 1.5 second
 * timer started in onCreate, or the ad listener's onAdShow. The shared adShown flag lets only the
 * first of them run it. If the ad is clicked while feature cards exist, the page replays the slide
 * on its next resume so that the feature cards appear. A matching TogglePair event from EventBus
 * closes the page, and back navigation goes through exitToMain.
 */
package com.obvivik.cleaner.security.applock.activity;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.obvivik.cleaner.security.applock.R;
import com.obvivik.cleaner.security.applock.ads.AdConfig;
import com.obvivik.cleaner.security.applock.ads.NativeAdController;
import com.obvivik.cleaner.security.applock.manager.HotDotManager;
import com.obvivik.cleaner.security.applock.manager.TypefaceHelper;
import com.obvivik.cleaner.security.applock.model.event.TogglePair;
import com.obvivik.cleaner.security.applock.task.TaskScheduler;
import com.obvivik.cleaner.security.applock.util.Analytics;
import com.obvivik.cleaner.security.applock.util.ScreenUtils;
import com.obvivik.cleaner.security.applock.view.FeatureFillView;

import de.greenrobot.event.EventBus;

import java.util.concurrent.atomic.AtomicBoolean;

public class SecurityResultAdActivity extends BaseActivity {

    /**
     * Set only by an ad click while feature cards exist, and read once in onResume to replay the
     * slide.
     */
    private boolean pendingShowAd;
    private NativeAdController adBanner;
    private View adView;
    /**
     * Number of feature cards from prepareContent. When it is zero, the ad panel is shown instead
     * of the cards, and an ad click leaves the page.
     */
    private int featureCount;
    /**
     * Type of the last picked feature card, compared against TogglePair counts. It stays 0 until a
     * card is picked, and onEventMainThread ignores a count of 0.
     */
    private int selectedFeature;
    /**
     * Read and set by both the delayed task and onAdShow, so the content slide starts from
     * whichever of them runs first.
     */
    private AtomicBoolean adShown = new AtomicBoolean(false);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security_ad_result);
        applySavedLocale();
        HotDotManager.resetHotDotInfo(16);
        // Runs after applySavedLocale, so the feature view the timer touches has already been
        // prepared.
        showAdDelayed();
    }

    @Override
    protected void logActivity() {
        Analytics.logEvent("结果页停留时间", true);
    }

    @Override
    public void onBackPressed() {
        exitToMain();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared right away so that later resumes, without a new ad click, do not replay the
        // slide.
        if (pendingShowAd) {
            // Passing true makes onAnimationEnd call showResultContent(false), which slides the
            // panel back in showing the feature cards.
            animateAdDown(true);
            pendingShowAd = false;
        }
    }

    private void applySavedLocale() {
        setPageTitle(R.string.result_page_security);
        adView = findViewById(R.id.ad_view);
        adBanner = new NativeAdController(new ResultAdListener(
                getWindow().getDecorView(), "", "ca-app-pub-0000000000000000/0000000000",
                2, "", false));
        adBanner.setRefreshWhenClicked(false);
        adBanner.refreshAD();
        TypefaceHelper.setFontTypeTransation(getWindow().getDecorView(),
                new int[]{R.id.tv_secure});
        // Picking a card records its type, puts that type in the intent under EXTRA_FEATURE_TYPE,
        // opens the target screen and finishes this page.
        featureCount = findViewById(FeatureFillView.class, R.id.view_feature_fill_view).prepareContent(this, shouldBackToMain(), new FeatureFillView.FeatureSelectListener() {
            @Override
            public void onFeatureSelected(int type, Intent intent) {
                selectedFeature = type;
                intent.putExtra(FeatureFillView.EXTRA_FEATURE_TYPE, type);
                startActivity(intent);
                finish();
            }
        });
        // EventBus register throws if this subscriber is already registered, so the check keeps a
        // repeated call harmless.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    private void exitToMain() {
        // The back destination is launched only when the main screen is not in the foreground and
        // shouldBackToMain allows it. Otherwise the page just finishes.
        if (!MainActivity.isForeground && shouldBackToMain())
            startActivity(HotDotManager.getBackDestIntent(this));
        finish();
        // Closes the timed event that logActivity opened under the same name.
        Analytics.endTimedEvent("结果页停留时间");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        adBanner = null;
    }

    private void showAdDelayed() {
        // If no ad has been shown within 1500 ms, the page shows its content with fromAd false,
        // which gives the feature cards unless none exist, and then prepares the feature view's
        // ad.
        TaskScheduler.scheduleTaskOnUiThread(1500,
                new Runnable() {

                    @Override
                    public void run() {
                        if (!adShown.get()) {
                            adShown.set(true);
                            showResultContent(false);
                            findViewById(FeatureFillView.class, R.id.view_feature_fill_view).prepareAdView();
                        }
                    }
                }
        );
    }

    /**
     * Slides ad_view from its resting place down to screen height over 1000 ms after a 100 ms
     * delay. When fromAd is true, it then slides the panel back in.
     */
    private void animateAdDown(final boolean fromAd) {
        // The ad already sits 16 dp below layout_des through the top margin set in
        // showResultContent, so the slide starts from zero translation.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(0,
                ScreenUtils.getScreenHeight());
        valueAnimator.setDuration(1000);
        valueAnimator
                .addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        findViewById(R.id.ad_view).setVisibility(View.VISIBLE);
                        int currentValue = (Integer) animation
                                .getAnimatedValue();
                        // A duration of 0 makes each frame jump straight to the animated value, so
                        // the pace comes from the ValueAnimator alone.
                        findViewById(R.id.ad_view).animate()
                                .translationY(currentValue).setDuration(0)
                                .start();
                    }
                });
        valueAnimator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (fromAd) {
                    showResultContent(false);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
        valueAnimator.setStartDelay(100);
        valueAnimator.start();
    }

    /**
     * Places ad_view under layout_des, sizes view_ad to the space that is left, then slides
     * ad_view up from off-screen. fromAd decides which panel is revealed.
     */
    private void showResultContent(final boolean fromAd) {
        RelativeLayout adView = (RelativeLayout) findViewById(R.id.ad_view);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) adView
                .getLayoutParams();
        // Depends on layout_des already being laid out. For example, if it ends at 400 px and
        // dp2Px(16) gives 48, the ad's top margin becomes 448.
        params.topMargin = findViewById(R.id.layout_des).getBottom()
                + ScreenUtils.dp2Px(16);
        adView.setLayoutParams(params);

        // For example, with a 1920 px screen, dp2Px(112) returning 336 and layout_des 400 px tall,
        // view_ad gets 1920 - 336 - 400 = 1184 px.
        findViewById(R.id.view_ad).getLayoutParams().height = ScreenUtils.getScreenHeight()
                - ScreenUtils.dp2Px(112)
                - findViewById(R.id.layout_des).getHeight();

        // At the start value the panel is a full screen height below its margin position, so it
        // begins off-screen, and at 0 it rests at the margin.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(
                ScreenUtils.getScreenHeight(), 0
        );
        valueAnimator.setDuration(1000);
        valueAnimator
                .addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        findViewById(R.id.ad_view).setVisibility(View.VISIBLE);
                        int currentValue = (Integer) animation
                                .getAnimatedValue();
                        findViewById(R.id.ad_view).animate()
                                .translationY(currentValue).setDuration(0)
                                .start();
                    }
                });
        valueAnimator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                // The ad panel is shown when the slide came from an ad display or there are no
                // feature cards. Otherwise the feature cards are shown and the display is logged,
                // with an extra event when the SmartLock card is among them.
                if (fromAd || featureCount == 0) {
                    findViewById(R.id.view_ad).setVisibility(View.VISIBLE);
                    findViewById(FeatureFillView.class, R.id.view_feature_fill_view).setVisibility(View.GONE);
                } else {
                    findViewById(FeatureFillView.class, R.id.view_feature_fill_view).setVisibility(View.VISIBLE);
                    findViewById(R.id.view_ad).setVisibility(View.GONE);
                    Analytics.logEvent("导量-安全扫描结果页显示");
                    if (findViewById(FeatureFillView.class, R.id.view_feature_fill_view).hasShowSmartLock()) {
                        Analytics.logEvent("显示SmartLock开启卡片");
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
        valueAnimator.setStartDelay(100);
        valueAnimator.start();
    }

    /**
     * Closes the page only when the event's count is nonzero, equals the picked feature type,
     * pair.enabled is false and the page is not already finishing.
     */
    public void onEventMainThread(final TogglePair pair) {
        if (pair.count != 0 && selectedFeature == pair.count && !isFinishing()
                && !pair.enabled) {
            finish();
        }
    }

    /**
     * Connects ad controller callbacks to this page's state: the display trigger, the click
     * handling, the ad height and the Facebook layout.
     */
    private class ResultAdListener extends AdConfig {

        public ResultAdListener(View adView, String adConfig, String admobKey,
                                int admobSubType, String facebookKey, boolean cardAdEnable) {
            super(adView, adConfig, admobKey, admobSubType, facebookKey,
                    cardAdEnable);
        }

        @Override
        public void onRefreshClicked() {
            adBanner.forceRefreshAD(true);
        }

        @Override
        public void onAdShow() {
            super.onAdShow();
            // If the timer has already shown the content, a later ad display does not slide the
            // panel again.
            if (!adShown.get()) {
                adShown.set(true);
                showResultContent(true);
            }
        }

        @Override
        public int getAdmobHeight() {
            // Half the screen height, so on a 1920 px screen the ad is 960 px tall.
            return ScreenUtils.getScreenHeight() / 2;
        }

        @Override
        public void onAdClicked(boolean advClicked) {
            // With feature cards present, the page stays open and onResume replays the slide to
            // show them. With none, the page exits to main after 1000 ms.
            if (featureCount > 0) {
                pendingShowAd = true;
                findViewById(FeatureFillView.class, R.id.view_feature_fill_view).prepareAdView();
            } else {
                TaskScheduler.scheduleTaskOnUiThread(1000, new Runnable() {
                    @Override
                    public void run() {
                        exitToMain();
                    }
                });
            }
        }

        @Override
        public int getFbViewRes() {
            return R.layout.layout_facebook_ad_big_result;
        }
    }
}
