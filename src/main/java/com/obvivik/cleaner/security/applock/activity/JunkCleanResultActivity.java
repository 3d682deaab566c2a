/*
 * Shows the result of a junk clean: the cleaned size from the intent, plus a panel that slides up
 * from the bottom holding either a native ad or a FeatureFillView of suggested features. Whichever
 * comes first sets adShown and calls showAdView: the 1500 ms timer from scheduleAdReveal asks for
 * the feature view, and the ad's onAdShow asks for the ad. If the ad is clicked while features
 * exist, onResume slides the panel down and back up with the feature view. The activity registers
 * with EventBus and closes when a disabled TogglePair arrives for the chosen feature.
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
import com.obvivik.cleaner.security.applock.ads.NativeAdController;
import com.obvivik.cleaner.security.applock.ads.AdConfig;
import com.obvivik.cleaner.security.applock.manager.TypefaceHelper;
import com.obvivik.cleaner.security.applock.manager.HotDotManager;
import com.obvivik.cleaner.security.applock.model.event.TogglePair;
import com.obvivik.cleaner.security.applock.task.TaskScheduler;
import com.obvivik.cleaner.security.applock.util.Analytics;
import com.obvivik.cleaner.security.applock.util.ScreenUtils;
import com.obvivik.cleaner.security.applock.util.FormatUtils;
import com.obvivik.cleaner.security.applock.view.FeatureFillView;

import de.greenrobot.event.EventBus;

import java.util.concurrent.atomic.AtomicBoolean;

public class JunkCleanResultActivity extends BaseActivity {
    private long cleanedSize;
    private Context context;
    private NativeAdController adManager;
    /**
     * Keeps the timer and the ad callback from both revealing the panel: whichever runs later sees
     * true and returns.
     */
    private AtomicBoolean adShown = new AtomicBoolean(false);
    /**
     * Index passed to onFeatureSelected; onEventMainThread compares TogglePair.count against it.
     */
    private int selectedFeature;
    /**
     * Number of features FeatureFillView prepared. At 0, showAdView shows the ad container instead
     * of the features, and an ad click closes the page.
     */
    private int featureCount;
    /**
     * Set by an ad click while features exist, and consumed in onResume when the user returns from
     * the ad.
     */
    private boolean pendingAdShow;

    @Override
    final protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_junk_clean_result);
        applySavedLocale();
        HotDotManager.resetHotDotInfo(1);
        // Called after applySavedLocale so that the ad request and featureCount exist before the
        // timer can fire.
        scheduleAdReveal();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (pendingAdShow) {
            // Slides the panel down and, when that animation ends, back up with the feature view.
            hideAdView(true);
            pendingAdShow = false;
        }
    }

    @Override
    public void onBackPressed() {
        exitResultPage();
    }

    @Override
    protected void logActivity() {
        // The true flag starts a timed event, which exitResultPage ends.
        Analytics.logEvent("结果页停留时间", true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Guarded to match the conditional registration in applySavedLocale; unregistering stops
        // TogglePair delivery to a destroyed activity.
        if (EventBus.getDefault().isRegistered(JunkCleanResultActivity.this)) {
            EventBus.getDefault().unregister(JunkCleanResultActivity.this);
        }
        adManager = null;
    }

    private void applySavedLocale() {
        context = this;
        // A missing extra gives 0, which, like any non-positive size, shows the best-status text
        // instead of a cleaned amount.
        cleanedSize = getIntent().getLongExtra("intent_data", 0);
        setPageTitle(R.string.result_page_junk_clean);

        if (cleanedSize <= 0) {
            findViewById(TextView.class, R.id.tv_clean_result_status)
                    .setText(getResources().getString(R.string.junk_clean_result_status_best));
        } else {
            findViewById(TextView.class, R.id.tv_clean_result_status)
                    .setText(getResources().getString(R.string.cleaned) + ": "
                            + FormatUtils.formatFileSize(this, cleanedSize, true, "0B"));
        }

        adManager = new NativeAdController(new JunkCleanAdView(
                getWindow().getDecorView(), "", "ca-app-pub-0000000000000000/2222222222",
                2, "", false));
        adManager.setRefreshWhenClicked(false);
        adManager.refreshAD();
        TypefaceHelper.setFontTypeTransation(getWindow().getDecorView(), new int[]{
                R.id.tv_clean_result_title});

        //feature fill view
        featureCount = findViewById(FeatureFillView.class, R.id.view_feature_fill_view)
                .prepareContent(this, 1, shouldBackToMain(),
                        new FeatureFillView.FeatureSelectListener() {
                            @Override
                            public void onFeatureSelected(int selected, Intent targetIntent) {
                                // Choosing a feature records its index, forwards it in the intent
                                // under EXTRA_SELECTED_FEATURE, opens the target and closes this
                                // page.
                                selectedFeature = selected;
                                targetIntent.putExtra(FeatureFillView.EXTRA_SELECTED_FEATURE, selected);
                                startActivity(targetIntent);
                                finish();
                            }
                        });
        // Registering lets onEventMainThread receive TogglePair events; the isRegistered check
        // avoids registering twice.
        if (!EventBus.getDefault().isRegistered(JunkCleanResultActivity.this)) {
            EventBus.getDefault().register(JunkCleanResultActivity.this);
        }
    }

    private void exitResultPage() {
        // Starts the HotDotManager back destination only when MainActivity is not in the
        // foreground and shouldBackToMain agrees.
        if (!MainActivity.isForeground && shouldBackToMain()) {
            startActivity(HotDotManager.getBackDestIntent(this));
        }
        finish();
        // Ends the timed event begun in logActivity.
        Analytics.endTimedEvent("结果页停留时间");

    }

    private void scheduleAdReveal() {
        // After 1500 ms on the UI thread, reveals the feature view if no ad has appeared yet, and
        // lets FeatureFillView prepare its ad view.
        TaskScheduler.scheduleTaskOnUiThread(1500, new Runnable() {
            @Override
            public void run() {
                if (adShown.get()) {
                    return;
                }
                adShown.set(true);
                showAdView(false);
                findViewById(FeatureFillView.class, R.id.view_feature_fill_view).prepareAdView();
            }
        });
    }

    /**
     * Moves ad_view's translationY from 0 down to the screen height over 1000 ms, after a 100 ms
     * delay. When showAdView is true, the end of the animation calls showAdView(false), which
     * slides the panel back up.
     */
    private void hideAdView(final boolean showAdView) {
        //hide ad view
        ValueAnimator showValueAnimator = ValueAnimator.ofInt(0, ScreenUtils.getScreenHeight());
        showValueAnimator.setDuration(1000);
        showValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame applies the animated value as an immediate translation and keeps the
                // view visible.
                findViewById(R.id.ad_view).setVisibility(View.VISIBLE);
                int heightValue = (int) animation.getAnimatedValue();
                findViewById(R.id.ad_view).animate().translationY(heightValue)
                        .setDuration(0).start();
            }
        });
        showValueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (showAdView) {
                    showAdView(false);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        showValueAnimator.setStartDelay(100);
        showValueAnimator.start();
    }

    /**
     * @param skipFeature is skip features and select item,show ad content
     */
    private void showAdView(final boolean skipFeature) {
        //update ad view top margin
        RelativeLayout.LayoutParams layoutParams =
                (RelativeLayout.LayoutParams) ((RelativeLayout) findViewById(R.id.ad_view)).getLayoutParams();
        // Places the panel 16 dp below layout_des, then sizes view_ad to the screen height minus
        // 112 dp minus layout_des's height. For example, a 1920 px screen at 3 px per dp with a
        // 400 px layout_des gives 1920 - 336 - 400 = 1184 px.
        layoutParams.topMargin = findViewById(R.id.layout_des).getBottom() + ScreenUtils.dp2Px(16);
        ((RelativeLayout) findViewById(R.id.ad_view)).setLayoutParams(layoutParams);

        //update container view and ad view height
        findViewById(R.id.view_ad).getLayoutParams().height = ScreenUtils.getScreenHeight() - ScreenUtils.dp2Px(112)
                - findViewById(R.id.layout_des).getHeight();
        //start animator
        final ValueAnimator valueAnimator = ValueAnimator.ofInt(ScreenUtils.getScreenHeight(), 0);
        // Runs from the screen height down to 0, sliding the panel up into place over one second
        // after a 100 ms delay.
        valueAnimator.setDuration(1000);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                findViewById(R.id.ad_view).setVisibility(View.VISIBLE);
                int heightValue = (int) animation.getAnimatedValue();
                findViewById(R.id.ad_view).animate().translationY(heightValue)
                        .setDuration(0).start();
            }
        });
        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The ad container replaces the features when the caller asks for the ad or no
                // feature was prepared; otherwise the features are shown and their display is
                // logged.
                if (skipFeature || featureCount == 0) {
                    findViewById(R.id.view_ad).setVisibility(View.VISIBLE);
                    findViewById(FeatureFillView.class, R.id.view_feature_fill_view).setVisibility(View.GONE);
                } else {
                    findViewById(FeatureFillView.class, R.id.view_feature_fill_view).setVisibility(View.VISIBLE);
                    findViewById(R.id.view_ad).setVisibility(View.GONE);

                    Analytics.logEvent("导量-垃圾清理结果页显示");
                    if (findViewById(FeatureFillView.class, R.id.view_feature_fill_view).hasShowSmartLock()) {
                        Analytics.logEvent("显示SmartLock开启卡片");
                    }
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        valueAnimator.setStartDelay(100);
        valueAnimator.start();
    }

    private class JunkCleanAdView extends AdConfig {
        public JunkCleanAdView(View adView, String
                fad, String admob, int adUnitType, String fbShowName, boolean nativeView) {
            super(adView, fad, admob, adUnitType, fbShowName, nativeView);
        }

        @Override
        public void onRefreshClicked() {
            adManager.forceRefreshAD(true);
        }

        @Override
        public void onAdShow() {
            super.onAdShow();
            // Ignored if the timer already revealed the panel; otherwise the loaded ad itself is
            // shown in the panel.
            if (adShown.get()) {
                return;
            }
            adShown.set(true);
            showAdView(true);
        }

        @Override
        public int getAdmobHeight() {
            // AdMob gets half the screen height.
            return ScreenUtils.getScreenHeight() / 2;
        }

        @Override
        public int getFbViewRes() {
            return R.layout.layout_facebook_ad_big_result;
        }

        @Override
        public void onAdClicked(boolean isAdmob) {
            // With features present, the return from the ad replays the slide with the feature
            // view; without any, the page closes one second after the click.
            if (featureCount > 0) {
                pendingAdShow = true;
                findViewById(FeatureFillView.class, R.id.view_feature_fill_view).prepareAdView();
            } else {
                TaskScheduler.scheduleTaskOnUiThread(1000, new Runnable() {
                    @Override
                    public void run() {
                        exitResultPage();
                    }
                });
            }
        }
    }

    public void onEventMainThread(TogglePair event) {
        // Ignores count 0, counts other than the selected feature, and events arriving while the
        // activity is finishing; a disabled toggle closes the page.
        if (event.count == 0 || selectedFeature != event.count) return;
        if (isFinishing()) return;

        if (!event.enabled) {
            finish();
        }
    }
}
