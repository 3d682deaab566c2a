/*
 * Runs a memory boost and then animates into a result screen that ends with an ad or a list of
 * feature cards. onCreate either jumps straight to showResult, when a boost ran within the last 30
 * minutes, or calls initData. initData reads memory figures and builds the list of apps to clean
 * off the UI thread, then hands that list to MemoryCleaner with this activity as the callback.
 * Each onClean report shrinks cleanList and remainingSize until the list is empty, and then
 * showResult starts a chain: a 3D flip, an icon shrink, slideUpTop, and finally showFeatureArea
 * after scheduleAdCheck. The fields cleanStarted, canGoBack, adShown and pendingAdClick are shared
 * across these steps and decide when back navigation works and which content gets revealed.
 */
package com.obvivik.cleaner.security.applock.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvivik.cleaner.security.applock.R;
import com.obvivik.cleaner.security.applock.ads.AdConfig;
import com.obvivik.cleaner.security.applock.ads.NativeAdController;
import com.obvivik.cleaner.security.applock.app.ApplicationEx;
import com.obvivik.cleaner.security.applock.card.BoostCardPage;
import com.obvivik.cleaner.security.applock.log.Logger;
import com.obvivik.cleaner.security.applock.manager.HotDotManager;
import com.obvivik.cleaner.security.applock.manager.MemoryCleaner;
import com.obvivik.cleaner.security.applock.manager.PreferenceStore;
import com.obvivik.cleaner.security.applock.manager.TypefaceHelper;
import com.obvivik.cleaner.security.applock.model.event.TogglePair;
import com.obvivik.cleaner.security.applock.model.pojo.AppLockItem;
import com.obvivik.cleaner.security.applock.task.TaskScheduler;
import com.obvivik.cleaner.security.applock.util.Analytics;
import com.obvivik.cleaner.security.applock.util.FormatUtils;
import com.obvivik.cleaner.security.applock.util.MemoryUtils;
import com.obvivik.cleaner.security.applock.util.ResourceUtils;
import com.obvivik.cleaner.security.applock.util.ScreenUtils;
import com.obvivik.cleaner.security.applock.view.FeatureFillView;
import com.obvivik.cleaner.security.applock.view.Rotate3dAnimation;
import com.obvivik.cleaner.security.applock.view.wave.WaveView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements CleanCallback so that MemoryCleaner reports progress back here, one cleaned package
 * per onClean call.
 */
public class BoostResultActivity extends BaseActivity implements MemoryCleaner.CleanCallback {
    private View adContainer;
    private TextView resultTitle;
    private TextView resultDesc;
    private NativeAdController adManager;

    public static long animDelay = 1000;

    /**
     * usedPercent is used memory as a whole percentage of total memory. It stays 0 when the total
     * is unknown.
     */
    private int usedPercent;
    private long usedMemory;
    private long totalMemory;
    /**
     * boostSize is the sum of the cleanList items' lastTime values, set by computeBoostSize.
     * remainingSize starts equal to it and counts down as onClean reports freed sizes.
     */
    private long boostSize;
    private long remainingSize;

    /**
     * Set true when doMemoryClean starts and reset in showResult. While it is true,
     * applySavedLocale ignores the back key.
     */
    private boolean cleanStarted;

    private ValueAnimator rotateAnimator;
    private AnimatorSet iconAnimator;

    private ArrayList<AppLockItem> cleanList = new ArrayList<AppLockItem>();
    /**
     * Set false by showResult and back to true only when the showFeatureArea slide ends, so back
     * is blocked while the result animations play.
     */
    private boolean canGoBack = true;

    /**
     * Id of the feature card the user opened. onEventMainThread compares it against incoming
     * TogglePair events.
     */
    private int selectedFeatureId;
    /**
     * Number of feature cards that FeatureFillView prepared. With 0, an ad click leads to leaving
     * the screen instead of showing features.
     */
    private int featureCount;

    /**
     * Written from the ad callback and read by the delayed task in scheduleAdCheck.
     */
    private AtomicBoolean adShown = new AtomicBoolean(false);

    /**
     * Set when an ad is clicked while feature cards exist. The next onResume consumes it to slide
     * the ad away and show the cards.
     */
    private boolean pendingAdClick = false;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_boost_result);
        init();
        // Boosted within the last 30 minutes: go straight to the result
        if((System.currentTimeMillis() - PreferenceStore.getLong("last_boost_time", 0L)) < 1800000L){
            // Posted with a short delay instead of being called directly, because showResult reads
            // the top view's width and height for the rotation pivot, and these are only known
            // after layout. With false, the stored boost time and promotion value are left
            // unchanged.
            TaskScheduler.scheduleTaskOnUiThread(100, new Runnable() {
                @Override
                public void run() {
                    showResult(false);
                }
            });
        }else {
            initData();
        }

        HotDotManager.resetHotDotInfo(2);
        // Starts a timed analytics event. applySavedLocale ends it when the screen is left through
        // back.
        Analytics.logEvent("\u7ed3\u679c\u9875\u505c\u7559\u65f6\u95f4", true);
    }



    @Override
    public void onBackPressed() {
        // super is not called, so back never finishes the activity on its own. applySavedLocale
        // decides whether leaving is allowed.
        applySavedLocale();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reached when returning from a clicked ad. The flag is cleared so the slide runs only
        // once per click.
        if(pendingAdClick){
            slideInAd(true);
            pendingAdClick = false;
        }
    }

    /**
     * Starts the arc spinner and the wave, then gathers memory figures and the clean list in the
     * runnable given to TaskScheduler.run. Every view change inside it is posted back through
     * runOnUiThread.
     */
    public void initData(){
        startRotation();
        findViewById(WaveView.class, R.id.view_wave_result).onVisibleChanged(View.VISIBLE);
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                totalMemory = MemoryUtils.total();
                long available = MemoryUtils.available();
                usedMemory = totalMemory - available;
                // Guards against dividing by zero. For example, 3 GB used of 4 GB total gives 75.
                if(totalMemory != 0L){
                    usedPercent = (int)(usedMemory * 100 / totalMemory);
                }
                TaskScheduler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(WaveView.class, R.id.view_wave_result).setProgress(usedPercent);
                        // Chooses the wave colours by comparing usage with the boost card's
                        // threshold.
                        setWidgetColor(usedPercent < BoostCardPage.BOOST_THRESHOLD);
                    }
                });
                List<AppLockItem> canCleanList = (List<AppLockItem>)getIntent().getSerializableExtra("intent_data");
                // A missing or empty list in the intent falls back to the cleaner's own scan.
                if(canCleanList == null || canCleanList.size() == 0){
                    canCleanList = MemoryCleaner.getInstance().getCanCleanList(true, true);
                }
                // Drops apps that an earlier run already queued in pendingItems with the same
                // count. The loop walks backwards so that removing items leaves the indexes still
                // to visit unchanged.
                for(int i = canCleanList.size() - 1; i >= 0; i--){
                    AppLockItem item = canCleanList.get(i);
                    if(PreferenceStore.pendingItems.containsKey(item.packageName) && PreferenceStore.pendingItems.get(item.packageName).count == item.count){
                        canCleanList.remove(item);
                    }
                }
                final List<AppLockItem> list = canCleanList;
                TaskScheduler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The activity may have finished while the background work ran. Nothing is
                        // touched in that case.
                        if(!isFinishing()){
                            // Nothing to clean: the spinner stops, the wave empties, and the
                            // result is shown with boostSize 0.
                            if (list.size() == 0) {
                                if (rotateAnimator != null) {
                                    rotateAnimator.cancel();
                                }
                                findViewById(WaveView.class, R.id.view_wave_result).setProgress(0);
                                showResult(true);
                            } else {
                                cleanList.addAll(list);
                                computeBoostSize();

                                // Only the first pass may start a clean, which keeps doMemoryClean
                                // from running twice.
                                if (!cleanStarted) {
                                    cleanStarted = true;
                                    String[] totalSize = FormatUtils.formatSizeByteToArray(ApplicationEx.getInstance(), boostSize, true);
                                    findViewById(TextView.class, R.id.tv_memory_capacity).setText(totalSize[0]);
                                    findViewById(TextView.class, R.id.tv_memory_size_unit).setText(totalSize[1]);
                                    for(AppLockItem item : cleanList){
                                        // Marks each app as pending, so the filter above skips it
                                        // on a later run while its count is unchanged.
                                        PreferenceStore.pendingItems.put(item.packageName, item);
                                    }
                                    findViewById(WaveView.class, R.id.view_wave_result).setProgress(usedPercent);
                                    // The cleaner gets a clone, so onClean can remove items from
                                    // cleanList without touching the cleaner's list. The third
                                    // argument is 3000 divided by the item count, capped at 100:
                                    // 10 items give 100 and 60 items give 50. The list is never
                                    // empty in this branch, so there is no division by zero.
                                    MemoryCleaner.getInstance().doMemoryClean(BoostResultActivity.this, (ArrayList<AppLockItem>)cleanList.clone(), Math.min(100, 3000 / cleanList.size()));
                                }
                            }
                        }
                    }
                });

            }
        });
    }


    /**
     * Sets the starting texts and fonts, builds the native ad controller, fills the feature cards,
     * and registers for EventBus events. onCreate calls it before either result path.
     */
    public void init(){
        findViewById(TextView.class, R.id.tv_title).setText(ResourceUtils.getString(R.string.boost_do_boost));
        adContainer = findViewById(R.id.ad_view);
        resultTitle = (TextView)findViewById(R.id.tv_result_title);
        resultDesc = (TextView)findViewById(R.id.tv_result_des);
        findViewById(TextView.class, R.id.tv_memory_capacity).setText(FormatUtils.formatLocaleInteger(0));
        findViewById(TextView.class, R.id.tv_memory_size_unit).setText("%");
        TypefaceHelper.setFontTypeTransation(getWindow().getDecorView(), new int[]{R.id.tv_memory_capacity, R.id.tv_memory_size_unit, R.id.tv_ram_des, R.id.tv_optimal, R.id.clean_text, R.id.tv_boost_optimal});

        // The ad config is the inner listener class, so ad callbacks update this activity's
        // adShown, pendingAdClick and navigation.
        AdConfig adController = new BoostResultAdListener(getWindow().getDecorView(), "", "ca-app-pub-0000000000000000/0000000000", 2, "", false);
        adManager = new NativeAdController(adController);
        // Refreshes the ad every 300000 ms, which is five minutes.
        adManager.setRefreshInterval(300000L);
        adManager.setRefreshWhenClicked(false);
        adManager.refreshAD();
        findViewById(R.id.ad_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(adManager.performClick()){
                }
            }
        });
        // Asks for up to 4 cards. Choosing one tags the intent with its id, opens it and closes
        // this screen, and the remembered id lets onEventMainThread react to that feature later.
        featureCount = findViewById(FeatureFillView.class, R.id.view_feature_fill_view).prepareContent(this, 4, shouldBackToMain(), new FeatureFillView.FeatureSelectListener() {
            @Override
            public void onFeatureSelected(int id, Intent intent) {
                selectedFeatureId = id;
                intent.putExtra(FeatureFillView.EXTRA_SELECTED_FEATURE, id);
                startActivity(intent);
                BoostResultActivity.this.finish();
            }
        });
        // Guarded so that a second init never registers this activity twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onCleanStart() {

    }

    /**
     * Finds and removes the first cleanList item for the reported package. If no item matches, or
     * boostSize is 0, the failure is logged and the figures stay as they are. Otherwise the size
     * is subtracted and the display updated: with boostSize 400 MB and 300 MB freed, remainingSize
     * is 100 MB, the ratio is 0.25, and the wave shows 25.
     */
    @Override
    public void onClean(String currentPackage, long trafficSize) {
        boolean hited = false;
        for(AppLockItem item : cleanList){
            if(item.packageName.equals(currentPackage)){
                hited = true;
                cleanList.remove(item);
                // Leaves the for-each loop right after the removal, so the iterator is never
                // advanced over a modified list.
                break;
            }
        }
        if(!hited || boostSize == 0){
            Logger.error(new Exception("not found app info"));
        }else{
            remainingSize -= trafficSize;
            setWidgetColor((double)remainingSize / boostSize < 0.5);
            String[] totalSize = FormatUtils.formatSizeByteToArray(ApplicationEx.getInstance(), remainingSize, true);
            findViewById(TextView.class, R.id.tv_memory_capacity).setText(totalSize[0]);
            findViewById(TextView.class, R.id.tv_memory_size_unit).setText(totalSize[1]);
            findViewById(WaveView.class, R.id.view_wave_result).setProgress((int)(remainingSize * 100 /boostSize));
        }
        // Completion depends only on the list being empty, so an unmatched report does not stop
        // the result from appearing.
        if(cleanList.size() == 0){
            if(rotateAnimator != null){
                rotateAnimator.cancel();
            }

            showResult(true);
        }

    }

    @Override
    public void onCleanFinish() {

    }



    /**
     * Leaves the screen only when no clean is running and canGoBack is set. If MainActivity is not
     * in the foreground and shouldBackToMain holds, the back destination is opened first, and then
     * the timed analytics event is closed.
     */
    private void applySavedLocale() {
        if(!cleanStarted && canGoBack){
            if(!MainActivity.isForeground && shouldBackToMain()){
                startActivity(HotDotManager.getBackDestIntent(this));
            }
            finish();
            Analytics.endTimedEvent("\u7ed3\u679c\u9875\u505c\u7559\u65f6\u95f4");
        }
    }

    /**
     * Both initData and onClean call this with true once a fresh run ends, while the recent-boost
     * path passes false. Only the true case stores the boost time and the promotion percent.
     */
    private void showResult(boolean noNeedBoost){
        canGoBack = false;
        findViewById(TextView.class, R.id.tv_title).setText(ResourceUtils.getString(R.string.boost_result_title));
        findViewById(WaveView.class, R.id.view_wave_result).onVisibleChanged(View.GONE);
        if(noNeedBoost){
            PreferenceStore.setLong("last_boost_time", System.currentTimeMillis());
            // Example: 3 GB used, 512 MB freed and 4 GB total give 62; a negative result, or an
            // unknown total, is stored as 0.
            int promotePercent = totalMemory == 0 ? 0 : (int)((usedMemory - boostSize) * 100 / totalMemory);
            PreferenceStore.setKeepBoostPromotion(promotePercent <= 0 ? 0 : promotePercent);
        }else{
            // On the recent-boost path the wave is emptied, since no usage figure was loaded.
            findViewById(WaveView.class, R.id.view_wave_result).setProgress(0);
        }
        cleanStarted = false;
        float centerX = findViewById(RelativeLayout.class, R.id.layout_top_view).getWidth() / 2.0f;
        float centerY = findViewById(RelativeLayout.class, R.id.layout_top_view).getHeight() / 2.0f;

        // First half of the flip: the top view turns from 0 to 90 degrees around its centre in 500
        // ms. ResultAnimationListener then swaps the content and plays the remaining 270 to 360
        // degrees.
        Rotate3dAnimation rotation = new Rotate3dAnimation(0, 90, centerX, centerY, 310.0f, true);
        rotation.setDuration(500);
        rotation.setFillAfter(true);
        rotation.setInterpolator(new AccelerateInterpolator());
        rotation.setAnimationListener(new ResultAnimationListener());
        findViewById(RelativeLayout.class, R.id.layout_top_view).startAnimation(rotation);

        // The freed size shows only when it is positive. With 0, the best-performance title
        // replaces it and the description is hidden.
        resultDesc.setText(boostSize > 0 ? FormatUtils.formatFileSize(ApplicationEx.getInstance(), boostSize, true, "0B") : "");
        if(boostSize == 0){
            resultTitle.setText(ResourceUtils.getString(R.string.best_performance));
            resultDesc.setVisibility(View.GONE);
        }else{
            resultDesc.setVisibility(View.VISIBLE);
            resultTitle.setText(ResourceUtils.getString(R.string.boost_result_promote));
        }
        PreferenceStore.setBoolean("boost_show_main_anim", true);
    }



    /**
     * Second half of the flip. It swaps the wave and arc for the big check mark while the view is
     * edge-on, then queues the text fade, the icon shrink and the slide-up.
     */
    class ResultAnimationListener implements Animation.AnimationListener{

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            float centerX = findViewById(RelativeLayout.class, R.id.layout_top_view).getWidth() / 2.0f;
            float centerY = findViewById(RelativeLayout.class, R.id.layout_top_view).getHeight() / 2.0f;

            findViewById(R.id.layout_wave).setVisibility(View.GONE);
            findViewById(R.id.layout_arc).setVisibility(View.GONE);
            findViewById(R.id.iv_accept_big).setVisibility(View.VISIBLE);
            // Turning from 270 to 360 degrees lands the view facing front again, with its new
            // content.
            Rotate3dAnimation rotation = new Rotate3dAnimation(270, 360, centerX, centerY, 310.0f, false);
            rotation.setDuration(500);
            rotation.setFillAfter(true);
            rotation.setInterpolator(new AccelerateInterpolator());
            findViewById(R.id.layout_top_view).startAnimation(rotation);
            findViewById(TextView.class, R.id.tv_optimal).setVisibility(View.VISIBLE);
            findViewById(TextView.class, R.id.tv_boost_memory).setVisibility(View.VISIBLE);


            // With nothing freed, a fixed promotion message replaces the size text.
            if(boostSize == 0){
                findViewById(TextView.class, R.id.tv_boost_memory).setText(ResourceUtils.getString(R.string.boost_result_good_promotion));
            }else{
                findViewById(TextView.class, R.id.tv_boost_memory).setText(ResourceUtils.getString(R.string.boost_result_promote) + " "
                        + (boostSize > 0 ? FormatUtils.formatFileSize(ApplicationEx.getInstance(), boostSize, true, "0B") : ""));
            }

            // Waits one second after the flip, then fades the texts and shrinks the big icon.
            // slideUpTop runs when the shrink ends.
            TaskScheduler.scheduleTaskOnUiThread(1000, new Runnable() {
                @Override
                public void run() {
                    fadeOutTexts();
                    // playIconScale builds a new iconAnimator, so it has to run before
                    // iconAnimator is used on the next line.
                    playIconScale(findViewById(R.id.iv_accept_big), findViewById(R.id.iv_accept_small));
                    iconAnimator.start();
                    iconAnimator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            slideUpTop();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });

                }
            });
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    /**
     * Picks one of two colour pairs for the wave's upper and lower layers.
     */
    public void setWidgetColor(boolean isSafety){
        if(isSafety){
            findViewById(WaveView.class, R.id.view_wave_result).setmAboveWaveColor(ResourceUtils.getColor(R.color.color_FF17E269));
            findViewById(WaveView.class, R.id.view_wave_result).setmBlowWaveColor(ResourceUtils.getColor(R.color.color_3217E269));
        }else{
            findViewById(WaveView.class, R.id.view_wave_result).setmAboveWaveColor(ResourceUtils.getColor(R.color.color_FFE54646));
            findViewById(WaveView.class, R.id.view_wave_result).setmBlowWaveColor(ResourceUtils.getColor(R.color.color_FF4C323B));
        }
    }

    /**
     * Spins the arc through 0 to 359 degrees every 4 s with no end. It is cancelled when cleaning
     * ends with nothing left and in onDestroy.
     */
    private void startRotation(){
        rotateAnimator = ValueAnimator.ofInt(0, 359);
        rotateAnimator.setDuration(4000);
        rotateAnimator.setInterpolator(new LinearInterpolator());
        rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);

        rotateAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int v = (Integer)animation.getAnimatedValue();
                findViewById(RelativeLayout.class, R.id.layout_arc).setRotation(v);
            }
        });
        rotateAnimator.start();
    }

    /**
     * Shrinks src to zero on both axes together over one second. iconAnimator holds the set so its
     * caller can start it and listen for its end.
     */
    private void playIconScale(View src, View target){
        iconAnimator = new AnimatorSet();
        Animator[] animators = new Animator[]{
                ObjectAnimator.ofFloat(src, "scaleX", 1.0f, 0.0f),
                ObjectAnimator.ofFloat(src, "scaleY", 1.0f, 0.0f)
        };
        iconAnimator.playTogether(animators);
        iconAnimator.setDuration(1000);
    }

    /**
     * Both texts share one fade, and fillAfter keeps them hidden after it ends.
     */
    private void fadeOutTexts(){
        AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.0f);
        alpha.setDuration(1000);
        alpha.setFillAfter(true);
        findViewById(TextView.class, R.id.tv_optimal).startAnimation(alpha);
        findViewById(TextView.class, R.id.tv_boost_memory).startAnimation(alpha);
    }

    /**
     * Animates from the top layout's bottom edge down to 0 and applies each value as translationY
     * of the scroll view, so the scroll view rises from below the top area into place.
     */
    private void slideUpTop(){
        ValueAnimator anim = ValueAnimator.ofInt(findViewById(R.id.layout_top).getBottom(), 0);
        anim.setDuration(1000);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                findViewById(R.id.view_scroll).setVisibility(View.VISIBLE);
                int v = (Integer)animation.getAnimatedValue();
                findViewById(R.id.view_scroll).animate().translationY(v).setDuration(0).start();
            }
        });

        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Shows freed memory as a percentage of the total, never below 1 when something
                // was freed: 512 MB of 4 GB gives 12, and 20 MB of 4 GB rounds down to 0 and is
                // raised to 1. A zero boost or an unknown total gives 0.
                int percentToShow = 0;
                if(totalMemory != 0){
                    percentToShow = boostSize != 0 ? (int)Math.max(boostSize * 100 / totalMemory, 1) : 0;
                }else{
                    percentToShow = 0;
                }
                findViewById(TextView.class, R.id.clean_text).setText(Html.fromHtml(String.format(ResourceUtils.getString(R.string.boost_memory), percentToShow + "%")));
                findViewById(R.id.view_scroll).setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                findViewById(R.id.view_scroll).setVisibility(View.VISIBLE);
                // The top area is hidden once the scroll view covers its place. After that, the ad
                // or card reveal is scheduled.
                findViewById(R.id.layout_top).setVisibility(View.INVISIBLE);
                scheduleAdCheck();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        anim.setStartDelay(100);
        anim.start();
    }

    /**
     * Cancels the endless spinner so its listener no longer touches views, and drops the EventBus
     * registration that init added.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (rotateAnimator != null) {
            rotateAnimator.cancel();
        }
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Waits 1.5 s for an ad. If one was shown, only the ad slides in. Otherwise the feature cards,
     * if there are any, are revealed and FeatureFillView prepares its own ad view.
     */
    private void scheduleAdCheck(){
        TaskScheduler.scheduleTaskOnUiThread(1500, new Runnable() {
            @Override
            public void run() {
                if(adShown.get()){
                    showFeatureArea(true);
                }else{
                    showFeatureArea(false);
                    findViewById(FeatureFillView.class, R.id.view_feature_fill_view).prepareAdView();
                }
            }
        });
    }


    /**
     * Ad config whose callbacks write adShown and pendingAdClick and decide whether this screen
     * closes after an ad click.
     */
    private class BoostResultAdListener extends AdConfig{
        public BoostResultAdListener(View adContainer, String minaBannerSlot, String admobSlot, int adChoiceHeight, String admobInterstial, boolean useShimmer) {
            super(adContainer, minaBannerSlot, admobSlot, adChoiceHeight, admobInterstial, useShimmer);
        }

        @Override
        public void onRefreshClicked() {
            adManager.forceRefreshAD(true);
        }

        @Override
        public void onAdShow() {
            super.onAdShow();
            adShown.set(true);
        }

        @Override
        public int getAdmobHeight() {
            // The AdMob view gets half the screen height.
            return ScreenUtils.getScreenHeight() / 2;
        }

        /**
         * With feature cards available, the click is recorded so that returning to this screen
         * swaps the ad for the cards. Without cards, leaving is attempted one second later, and
         * applySavedLocale still refuses while cleaning runs or canGoBack is unset.
         */
        @Override
        public void onAdClicked(boolean isInterstitial) {
            if(featureCount > 0){
                pendingAdClick = true;
                findViewById(FeatureFillView.class, R.id.view_feature_fill_view).prepareAdView();
            }else{
                TaskScheduler.scheduleTaskOnUiThread(1000, new Runnable() {
                    @Override
                    public void run() {
                        applySavedLocale();
                    }
                });
            }
        }

        @Override
        public int getFbViewRes() {
            return R.layout.layout_facebook_ad_big_result;
        }
    }

    /**
     * Sums the items' lastTime values into boostSize and resets remainingSize to that sum. A
     * random estimate is written back into its item, so later calls reuse the same value. For
     * example, items of 50 MB, 0 (estimated at 30 MB) and 20 MB give 100 MB.
     */
    private void computeBoostSize(){
        boostSize = 0;
        int size = cleanList.size();
        for(int i = 0; i < size; i ++){
            AppLockItem item = cleanList.get(i);
            // Items without a known size get a random estimate of up to 100 MB
            if(item.lastTime == 0){
                item.lastTime = Math.round((100 << 20) * Math.random());
            }
            boostSize += item.lastTime;
        }
        remainingSize = boostSize;
    }

    /**
     * Moves the ad view from its place down by a full screen height, out of sight. When
     * showFeatureList is set, the cards are revealed afterwards.
     */
    private void slideInAd(final boolean showFeatureList){
        ValueAnimator anim = ValueAnimator.ofInt(0, ScreenUtils.getScreenHeight());
        anim.setDuration(1000);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                findViewById(R.id.ad_view).setVisibility(View.VISIBLE);
                int v = (Integer)animation.getAnimatedValue();
                findViewById(R.id.ad_view).animate().translationY(v).setDuration(0).start();
            }
        });

        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if(showFeatureList){
                    showFeatureArea(false);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        anim.setStartDelay(100);
        anim.start();
    }


    /**
     * Places the ad view 16 dp below the description block and sizes view_ad to fill the rest of
     * the screen. With a 1920 px screen, 112 dp at 336 px and a 400 px description, view_ad is
     * 1184 px tall. The ad view then slides up from one screen height to 0. At the start of the
     * slide, the cards show unless adOnly is set or there are none, and back is enabled again when
     * the slide ends.
     */
    private void showFeatureArea(final boolean adOnly){
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)findViewById(R.id.ad_view).getLayoutParams();
        lp.topMargin = findViewById(R.id.layout_des).getBottom() + ScreenUtils.dp2Px(16);
        findViewById(R.id.ad_view).setLayoutParams(lp);
        findViewById(R.id.view_ad).getLayoutParams().height = ScreenUtils.getScreenHeight() - ScreenUtils.dp2Px(112) - findViewById(R.id.layout_des).getHeight();
        ValueAnimator anim = ValueAnimator.ofInt(ScreenUtils.getScreenHeight(), 0);
        anim.setDuration(1000);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                findViewById(R.id.ad_view).setVisibility(View.VISIBLE);
                int v = (Integer)animation.getAnimatedValue();
                findViewById(R.id.ad_view).animate().translationY(v).setDuration(0).start();
            }
        });

        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if(!adOnly && featureCount != 0){
                    findViewById(FeatureFillView.class, R.id.view_feature_fill_view).setVisibility(View.VISIBLE);
                    findViewById(R.id.view_ad).setVisibility(View.GONE);
                    Analytics.logEvent("\u5bfc\u91cf-\u52a0\u901f\u9875\u9762\u7ed3\u679c\u9875\u663e\u793a");
                    if(findViewById(FeatureFillView.class, R.id.view_feature_fill_view).hasShowSmartLock()){
                        Analytics.logEvent("\u663e\u793aSmartLock\u5f00\u542f\u5361\u7247");
                    }
                }else{
                    findViewById(R.id.view_ad).setVisibility(View.VISIBLE);
                    findViewById(FeatureFillView.class, R.id.view_feature_fill_view).setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                canGoBack = true;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        anim.setStartDelay(100);
        anim.start();
    }

    /**
     * Runs on the main thread, as EventBus calls onEventMainThread methods there. The screen
     * closes when a disabled toggle arrives whose nonzero count equals the id of the feature card
     * opened from here.
     */
    public void onEventMainThread(TogglePair togglePair){
        if(togglePair.count != 0 && selectedFeatureId == togglePair.count && !isFinishing() && !togglePair.enabled){
            finish();
        }
    }
}
