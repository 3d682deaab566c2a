/*
 * Result screen shown after a cooling run. It shows how many degrees were reduced, or an optimal
 * message when the value is zero, then slides a panel up from the bottom that holds either
 * feature-promotion cards or a native ad. Two triggers compete to reveal that panel: a 1.5 s timer
 * started in onCreate and the ad config's onAdShow callback. The adShown flag lets only the first
 * one run showFeatureOrAd. The activity registers with EventBus in initViews and unregisters in
 * onDestroy, and a TogglePair event can close it when the feature the user picked here is switched
 * off. Leaving by back or after an ad click may first open a back destination from HotDotManager.
 */
package com.obvivik.cleaner.security.applock.activity;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvivik.cleaner.security.applock.R;
import com.obvivik.cleaner.security.applock.ads.AdConfig;
import com.obvivik.cleaner.security.applock.ads.NativeAdController;
import com.obvivik.cleaner.security.applock.manager.HotDotManager;
import com.obvivik.cleaner.security.applock.model.event.TogglePair;
import com.obvivik.cleaner.security.applock.task.TaskScheduler;
import com.obvivik.cleaner.security.applock.util.Analytics;
import com.obvivik.cleaner.security.applock.util.ResourceUtils;
import com.obvivik.cleaner.security.applock.util.ScreenUtils;
import com.obvivik.cleaner.security.applock.view.FeatureFillView;

import de.greenrobot.event.EventBus;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class CoolerResultActivity extends BaseActivity {

    private Context context;
    private NativeAdController adManager;
    private View adView;
    private TextView titleView, descView;
    /**
     * Degrees reduced, read from the intent_data extra; 0 when the extra is absent.
     */
    private long dataValue;

    private static final String IntentKeyDatavalue = "intent_data";
    /**
     * Claimed by whichever of the timer or onAdShow reveals the panel first, so the other path
     * skips its reveal.
     */
    private AtomicBoolean adShown = new AtomicBoolean(false);
    /**
     * Number of feature cards that prepareContent filled in; 0 means the ad panel is shown in
     * their place.
     */
    private int featureCount;
    /**
     * Feature id the user picked from a card, matched against TogglePair.count; stays 0 until a
     * card is chosen.
     */
    private int selectedFeature;
    /**
     * Set when the ad is clicked while feature cards exist; onResume consumes it after the user
     * comes back.
     */
    private boolean pendingReveal;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cooler_result);
        // initViews must run before scheduleAdReveal because the timer's reveal reads featureCount
        // and the views set up there.
        initViews();
        prepareExtras();
        scheduleAdReveal();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After returning from an ad click, slideAdDown(true) drops the ad panel off screen and,
        // when that ends, slides it back up showing the feature cards. Clearing the flag makes
        // this happen once per click.
        if (pendingReveal) {
            slideAdDown(true);
            pendingReveal = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        adManager = null;
    }

    @Override
    public void onBackPressed() {
        leaveResult();
    }

    @Override
    protected void logActivity() {
        // Starts a timed analytics event that leaveResult ends under the same name.
        Analytics.logEvent("结果页停留时间", true);
    }

    private void initViews() {
        context = this;
        dataValue = getIntent().getLongExtra(IntentKeyDatavalue, 0);
        adView = findViewById(R.id.ad_view);
        titleView = (TextView) findViewById(R.id.tv_result_title);
        descView = (TextView) findViewById(R.id.tv_result_des);

        // For dataValue 5 the title is "5℃" and the reduction text is shown. For 0 the title
        // becomes the optimal string and the description is hidden. A negative value leaves the
        // title empty but keeps the description visible.
        String title = dataValue > 0 ? (String.format(Locale.getDefault(), "%d", dataValue) + "℃") : "";
        titleView.setText(title);
        if (dataValue == 0) {
            titleView.setText(ResourceUtils.getString(R.string.optimal_upper));
            descView.setVisibility(View.GONE);
        } else {
            descView.setVisibility(View.VISIBLE);
            descView.setText(ResourceUtils.getString(R.string.cooler_result_reduce));
        }
        setPageTitle(R.string.result_page_cooler);

        adManager = new NativeAdController(new CoolerAdView(getWindow().getDecorView(), "", "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", 2, "", false));
        // Refreshes the ad every 5 × 60 × 1000 = 300000 ms and not on click.
        adManager.setRefreshInterval(5 * 60 * 1000L);
        adManager.setRefreshWhenClicked(false);
        adManager.refreshAD();
        findViewById(R.id.ad_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adManager.performClick()) {
                }
            }
        });
        // prepareContent returns how many cards it filled, which decides cards versus ad. Picking
        // a card records its id for TogglePair matching, passes it as EXTRA_FEATURE, launches the
        // card's intent and finishes.
        featureCount = findViewById(FeatureFillView.class, R.id.view_feature_fill_view).prepareContent(this,
                16, shouldBackToMain(), new FeatureFillView.FeatureSelectListener() {
                    @Override
                    public void onFeatureSelected(int feature, Intent intent) {
                        selectedFeature = feature;
                        intent.putExtra(FeatureFillView.EXTRA_FEATURE, feature);
                        startActivity(intent);
                        finish();
                    }
                });
        // Guarded so the activity is never registered with EventBus twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    private void prepareExtras() {
    }

    /**
     * Animates ad_view's translationY from 0 down to the full screen height over 1000 ms after a
     * 100 ms delay. Each frame applies the value through a zero-duration ViewPropertyAnimator.
     * When fromAd is true, the end of the slide calls showFeatureOrAd(false), which brings the
     * panel back up.
     */
    private void slideAdDown(final boolean fromAd) {
        ValueAnimator va1 = ValueAnimator.ofInt(0, ScreenUtils.getScreenHeight());
        va1.setDuration(1000);
        va1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                findViewById(R.id.ad_view).setVisibility(View.VISIBLE);
                int currentValue = (Integer) animator.getAnimatedValue();
                findViewById(R.id.ad_view)
                        .animate().translationY(currentValue).setDuration(0).start();
            }
        });
        va1.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (fromAd) {
                    showFeatureOrAd(false);
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }
        });
        va1.setStartDelay(100);
        va1.start();
    }

    private void scheduleAdReveal() {
        // After 1500 ms on the UI thread, unless onAdShow got there first, this path claims
        // adShown and reveals with fromAd false, so feature cards win when any exist. It then
        // calls prepareAdView on the card view.
        TaskScheduler.scheduleTaskOnUiThread(1500, new Runnable() {
            @Override
            public void run() {
                if (!adShown.get()) {
                    adShown.set(true);
                    showFeatureOrAd(false);
                    findViewById(FeatureFillView.class, R.id.view_feature_fill_view).prepareAdView();
                }
            }
        });
    }

    private void leaveResult() {
        // Opens the back destination only when MainActivity is not in the foreground and
        // shouldBackToMain() holds; in every case it finishes and ends the timed event.
        if (!MainActivity.isForeground && shouldBackToMain()) {
            startActivity(HotDotManager.getBackDestIntent(CoolerResultActivity.this));
        }
        finish();
        Analytics.endTimedEvent("结果页停留时间");
    }

    /**
     * Places ad_view 16 dp below layout_des and sizes view_ad to the screen height minus 112 dp
     * minus layout_des's height. For example, a 1920 px screen at density 3 (112 dp = 336 px) with
     * a 400 px layout_des gives 1920 − 336 − 400 = 1184 px. The panel then slides from the screen
     * height up to 0 over 1000 ms after a 100 ms delay.
     */
    private void showFeatureOrAd(final boolean fromAd) {
        RelativeLayout adView = (RelativeLayout)findViewById(R.id.ad_view);
        RelativeLayout.LayoutParams layoutParam = (RelativeLayout.LayoutParams) adView.getLayoutParams();
        layoutParam.topMargin = findViewById(R.id.layout_des).getBottom() + ScreenUtils.dp2Px(16);
        adView.setLayoutParams(layoutParam);
        findViewById(R.id.view_ad).getLayoutParams().height = ScreenUtils.getScreenHeight() - ScreenUtils.dp2Px(112) - findViewById(R.id.layout_des).getHeight();
        ValueAnimator va1 = ValueAnimator.ofInt(ScreenUtils.getScreenHeight(), 0);
        va1.setDuration(1000);
        va1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                findViewById(R.id.ad_view).setVisibility(View.VISIBLE);
                int currentValue = (Integer) animator.getAnimatedValue();
                findViewById(R.id.ad_view)
                        .animate().translationY(currentValue).setDuration(0).start();
            }
        });
        va1.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                // Content is chosen when the animation starts: cards only when this reveal did not
                // come from the ad and at least one card exists. A reveal from onAdShow therefore
                // always shows the ad, even when cards are available.
                if (!fromAd && featureCount != 0) {
                    findViewById(FeatureFillView.class, R.id.view_feature_fill_view).setVisibility(View.VISIBLE);
                    findViewById(R.id.view_ad).setVisibility(View.GONE);
                    Analytics.logEvent("导量-降温页面结果页显示");
                    if (findViewById(FeatureFillView.class, R.id.view_feature_fill_view).hasShowSmartLock()) {
                        Analytics.logEvent("显示SmartLock开启卡片");
                    }
                } else {
                    findViewById(R.id.view_ad).setVisibility(View.VISIBLE);
                    findViewById(FeatureFillView.class, R.id.view_feature_fill_view).setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }
        });
        va1.setStartDelay(100);
        va1.start();
    }

    public void onEventMainThread(TogglePair pair) {
        // Closes only when the toggled feature is the one selected here and it was turned off. A
        // count of 0 is ignored, which also means nothing happens while selectedFeature is still
        // 0.
        if (pair.count != 0 && selectedFeature == pair.count) {
            if (!isFinishing() && !pair.enabled) {
                finish();
            }
        }
    }

    /**
     * Ad configuration bound to this activity's decor view; its callbacks drive the reveal,
     * refresh and leave logic above.
     */
    private class CoolerAdView extends AdConfig {

        public CoolerAdView(View decoractor, String facebookAdId, String mWeiMeiAdId, int adPriority, String sourcePkg, boolean bigAd) {
            super(decoractor, facebookAdId, mWeiMeiAdId, adPriority, sourcePkg, bigAd);
        }

        @Override
        public void onRefreshClicked() {
            adManager.forceRefreshAD(true);
        }

        @Override
        public void onAdShow() {
            super.onAdShow();
            // Uses the same claim on adShown as the timer, so only the first trigger reveals the
            // panel.
            if (!adShown.get()) {
                adShown.set(true);
                showFeatureOrAd(true);
            }
        }

        @Override
        public int getAdmobHeight() {
            // Requests an ad height of half the screen height.
            return ScreenUtils.getScreenHeight() / 2;
        }

        @Override
        public void onAdClicked(boolean isBigAD) {
            // When cards exist, the click only arms pendingReveal for onResume and prepares the
            // card view; with no cards, the screen leaves 1000 ms later.
            if (featureCount > 0) {
                pendingReveal = true;
                CoolerResultActivity.this.findViewById(FeatureFillView.class, R.id.view_feature_fill_view).prepareAdView();
            } else {
                TaskScheduler.scheduleTaskOnUiThread(1000, new Runnable() {
                    @Override
                    public void run() {
                        leaveResult();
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
