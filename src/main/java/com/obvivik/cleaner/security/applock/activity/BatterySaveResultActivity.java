/*
 * Shows the battery-saving result screen. It reads a saved amount from the launching intent, shows
 * an estimated extension in minutes and fills a feature-card view. A native ad starts loading at
 * creation while a 1.5 second timer runs. Whichever comes first, ad display or the timer, is
 * guarded by the shared adShown flag and slides the result panel up with either the ad or the
 * cards. An ad click either brings the cards back on resume or closes the page. An EventBus
 * subscription lets a toggle event for the picked feature close the page.
 */
package com.obvivik.cleaner.security.applock.activity;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lib.battery.BatteryUtils;
import com.obvivik.cleaner.security.applock.R;
import com.obvivik.cleaner.security.applock.ads.AdConfig;
import com.obvivik.cleaner.security.applock.ads.NativeAdController;
import com.obvivik.cleaner.security.applock.manager.HotDotManager;
import com.obvivik.cleaner.security.applock.model.event.TogglePair;
import com.obvivik.cleaner.security.applock.task.TaskScheduler;
import com.obvivik.cleaner.security.applock.util.Analytics;
import com.obvivik.cleaner.security.applock.util.FormatUtils;
import com.obvivik.cleaner.security.applock.util.ResourceUtils;
import com.obvivik.cleaner.security.applock.util.ScreenUtils;
import com.obvivik.cleaner.security.applock.view.FeatureFillView;

import de.greenrobot.event.EventBus;

import java.util.concurrent.atomic.AtomicBoolean;

public class BatterySaveResultActivity extends BaseActivity{
    private TextView extendValueView;
    private TextView extendByView;
    /**
     * Card count returned by prepareContent; zero makes revealResult keep the ad slot and makes an
     * ad click close the page instead of swapping in cards.
     */
    private int featureCount;
    /**
     * Long extra "intent_data" from the launching intent; zero switches to the generic promotion
     * text.
     */
    private long batteryData;
    private NativeAdController adManager;
    /**
     * Set by whichever of the scheduleAdShow timer or onAdShow runs first, so only one of those
     * two paths starts revealResult.
     */
    private AtomicBoolean adShown = new AtomicBoolean(false);
    /**
     * Flag of the card the user picked, compared with TogglePair.count in onEventMainThread.
     */
    private int selectedFeature;
    /**
     * Set when an ad is clicked while cards exist; consumed and cleared in onResume.
     */
    private boolean adClicked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_battery_result);
        // Looks up views, so it must follow setContentView.
        applySavedLocale();

        setupAd();
        scheduleAdShow();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning from a clicked ad: the panel slides off the bottom and comes back with the
        // cards through revealResult(false); clearing the flag stops later resumes from repeating
        // this.
        if(adClicked){
            animateAdIn(true);
            adClicked=false;
        }
    }

    private void applySavedLocale() {
        setPageTitle(R.string.result_page_battery_save);
        extendValueView = (TextView) findViewById(R.id.tv_extend_value);
        extendByView = (TextView) findViewById(R.id.tv_extend_by);
        batteryData = getIntent().getLongExtra("intent_data", 0);
        if (batteryData == 0) {
            extendByView.setVisibility(View.GONE);
            extendValueView.setText(R.string.battery_result_good_promotion);
        } else {
            // Example: an available time of 600 gives 600/10 plus 2 to 4, so 62 to 64 is shown,
            // followed by the localized minute string.
            int batteryTime = BatteryUtils.availBatteryTime(this,(int)batteryData);
            // a tenth of the available time plus a random 2-4 extra minutes
            int time = batteryTime / 10 + (int) (Math.random() * 3 + 2);
            extendValueView.setText(FormatUtils.formatLocaleInteger(time) + ResourceUtils.getString(R
                    .string.minute));
        }
        // The listener stores the chosen flag, passes it on in the intent extra, opens the feature
        // and closes this page; the returned count later decides between cards and ad.
        featureCount = findViewById(FeatureFillView.class, R.id.view_feature_fill_view).prepareContent(this, 8,shouldBackToMain(),new FeatureFillView.FeatureSelectListener() {
            @Override
            public void onFeatureSelected(int featureFlag,Intent intent) {
                selectedFeature=featureFlag;
                intent.putExtra(FeatureFillView.EXTRA_FEATURE_FLAG,selectedFeature);
                startActivity(intent);
                finish();
            }
        });

        // The guard avoids registering twice; onDestroy removes the registration.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

    }

    private void setupAd() {
        // Ad callbacks come back through ResultAdListener, which reads and sets this activity's
        // fields.
        adManager = new NativeAdController(new ResultAdListener(getWindow().getDecorView(),"","ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", 2,"",false));
        // Clicks do not reload the ad automatically; refreshAD starts the first load, whose
        // display reaches onAdShow.
        adManager.setRefreshWhenClicked(false);
        adManager.refreshAD();
    }

    @Override
    public void onBackPressed() {
        // Back goes through onFinish so it gets the same return-to-main intent and timed-event end
        // as other exits.
        onFinish();
    }

    public void onFinish() {
        // Launches the back destination only when the main screen is not in the foreground and
        // shouldBackToMain allows it.
        if (!MainActivity.isForeground&&shouldBackToMain()) {
            startActivity(HotDotManager.getBackDestIntent(this));
        }
        finish();
        // Ends the timed event that logActivity started under the same event name.
        Analytics.endTimedEvent("\u7ed3\u679c\u9875\u505c\u7559\u65f6\u95f4");
    }

    @Override
    protected void logActivity() {
        Analytics.logEvent("\u7ed3\u679c\u9875\u505c\u7559\u65f6\u95f4", true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        adManager = null;
    }

    // Falls back to the feature cards if no ad has been shown after 1.5 seconds
    private void scheduleAdShow() {
        TaskScheduler.scheduleTaskOnUiThread(1500, new Runnable() {
            @Override
            public void run() {
                // If the ad already showed, onAdShow has set the flag and this run does nothing.
                if (!adShown.get()) {
                    adShown.set(true);
                    revealResult(false);
                    findViewById(FeatureFillView.class, R.id.view_feature_fill_view).prepareAdView();
                }
            }
        });
    }

    /**
     * Reverse of the reveal: ad_view's translationY goes from 0 to the screen height over one
     * second after a 100 ms delay, moving the panel off the bottom; with showAd true the end hands
     * over to revealResult(false).
     */
    private void animateAdIn(final boolean showAd) {
        ValueAnimator adViewTopMarginAnimator = ValueAnimator.ofInt(0, ScreenUtils.getScreenHeight());
        adViewTopMarginAnimator.setDuration(1000);
        adViewTopMarginAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Visibility is set on every frame so the view shows even if it was hidden;
                // setDuration(0) applies each value at once, so the ValueAnimator alone sets the
                // pace.
                findViewById(R.id.ad_view).setVisibility(View.VISIBLE);
                Integer value = (Integer) animation.getAnimatedValue();
                findViewById(R.id.ad_view).animate()
                        .translationY(value)
                        .setDuration(0).start();
            }
        });
        adViewTopMarginAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (showAd) {
                    revealResult(false);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        adViewTopMarginAnimator.setStartDelay(100);
        adViewTopMarginAnimator.start();
    }

    /**
     * Slides ad_view up from one screen height below into place under layout_des. fromAd true
     * keeps the ad content; false shows the cards when there are any.
     */
    private void revealResult(final boolean fromAd) {
        RelativeLayout adView = (RelativeLayout) findViewById(R.id.ad_view);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) adView.getLayoutParams();
        // Example: layout_des bottom at 400 px and 16 dp equal to 48 px give a top margin of 448
        // px.
        layoutParams.topMargin = findViewById(R.id.layout_des).getBottom() + ScreenUtils.dp2Px(16);
        adView.setLayoutParams(layoutParams);
        // view_ad fills the rest of the screen. Example: a 1920 px screen, 112 dp as 336 px and a
        // 300 px layout_des give 1284 px.
        findViewById(R.id.view_ad).getLayoutParams().height =
                ScreenUtils.getScreenHeight() - ScreenUtils.dp2Px(112) - findViewById(R.id.layout_des).getHeight();
        ValueAnimator adViewTopMarginAnimator = ValueAnimator.ofInt(ScreenUtils.getScreenHeight(), 0);
        adViewTopMarginAnimator.setDuration(1000);
        adViewTopMarginAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                findViewById(R.id.ad_view).setVisibility(View.VISIBLE);
                Integer value = (Integer) animation.getAnimatedValue();
                findViewById(R.id.ad_view).animate()
                        .translationY(value)
                        .setDuration(0).start();
            }
        });
        adViewTopMarginAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Feature cards replace the ad unless an ad triggered this or there are no cards
                if (!fromAd && featureCount != 0) {
                    // Content is switched when the slide starts, so the chosen view is already in
                    // place as it moves in.
                    findViewById(FeatureFillView.class, R.id.view_feature_fill_view).setVisibility(View.VISIBLE);
                    findViewById(R.id.view_ad).setVisibility(View.GONE);
                    Analytics.logEvent("\u5bfc\u91cf-\u7701\u7535\u7ed3\u679c\u9875\u663e\u793a");
                    // A second event is logged only when the card view reports the SmartLock card.
                    if(findViewById(FeatureFillView.class, R.id.view_feature_fill_view).hasShowSmartLock()){
                        Analytics.logEvent("\u663e\u793aSmartLock\u5f00\u542f\u5361\u7247");
                    }
                } else {
                    findViewById(R.id.view_ad).setVisibility(View.VISIBLE);
                    findViewById(FeatureFillView.class, R.id.view_feature_fill_view).setVisibility(View.GONE);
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
        adViewTopMarginAnimator.setStartDelay(100);
        adViewTopMarginAnimator.start();
    }

    public void onEventMainThread(TogglePair pair) {
        // Closes the page only for a nonzero count equal to the picked feature that is reported
        // disabled, and only if the page is not already finishing.
        if (pair.count != 0 && selectedFeature == pair.count&&!isFinishing()) {
            if (!pair.enabled) {
                finish();
            }
        }
    }

    /**
     * Routes ad lifecycle callbacks into this activity's fields and reveal logic.
     */
    private class ResultAdListener extends AdConfig {

        public ResultAdListener(View rootView, String facebookId, String admobId, int admobTemplate, String admobContentTemplate, boolean admobLongType) {
            super(rootView, facebookId, admobId, admobTemplate, admobContentTemplate, admobLongType);
        }

        @Override
        public void onRefreshClicked() {
            adManager.forceRefreshAD(true);
        }

        @Override
        public void onAdShow() {
            super.onAdShow();
            // Only the first of ad display and fallback timer starts the reveal; an ad that shows
            // after the timer fired does not start it again.
            if (!adShown.get()) {
                adShown.set(true);
                revealResult(true);
            }
        }

        @Override
        public int getAdmobHeight() {
            // Half the screen height, e.g. 960 px on a 1920 px screen.
            return ScreenUtils.getScreenHeight() / 2;
        }

        @Override
        public void onAdClicked(boolean fb) {
            // With cards, the swap to cards waits for onResume; without cards, the page closes
            // through onFinish one second after the click.
            if(featureCount>0) {
                adClicked=true;
                findViewById(FeatureFillView.class, R.id.view_feature_fill_view).prepareAdView();
            }
            else{
                TaskScheduler.scheduleTaskOnUiThread(1000, new Runnable() {
                    @Override
                    public void run() {
                        onFinish();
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
