/*
 * Runs a scrollable home card page that shows memory use as a wave gauge, CPU temperature, battery
 * level, network speed and name, a battery-usage ranking and a native ad. doInit builds and wires
 * the views, then schedules a RefreshTask every 2000 ms. The task samples memory and temperature
 * into atomic fields on a background thread, and updateData passes them to updateBoostView and
 * updateTemperatureView on the UI thread. becomeVisible and becomeInVisible start and stop that
 * task and the wave. The onEventMainThread overloads apply battery, speed, network-state and
 * real-time power events. Several cards choose a "best" or "normal" look by comparing a stored
 * timestamp with a 1800000 ms (30 minute) window, and taps launch follow-up activities after a
 * short delay.
 */
package com.obvivik.cleaner.security.applock.card;

import android.animation.ArgbEvaluator;
import android.animation.FloatEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.TransitionDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.battery.model.AppStats;
import com.battery.core.PowerSaveManager;
import com.obvivik.cleaner.security.applock.R;
import com.obvivik.cleaner.security.applock.activity.BatteryInstantActivity;
import com.obvivik.cleaner.security.applock.activity.BatteryRankActivity;
import com.obvivik.cleaner.security.applock.activity.BatterySaveActivity;
import com.obvivik.cleaner.security.applock.activity.BoostResultActivity;
import com.obvivik.cleaner.security.applock.activity.CoolerActivity;
import com.obvivik.cleaner.security.applock.activity.NetworkStatusActivity;
import com.obvivik.cleaner.security.applock.ads.AdConfig;
import com.obvivik.cleaner.security.applock.ads.NativeAdController;
import com.obvivik.cleaner.security.applock.app.ApplicationEx;
import com.obvivik.cleaner.security.applock.broadcast.NetworkChangeReceiver;
import com.obvivik.cleaner.security.applock.manager.BatteryInstantManager;
import com.obvivik.cleaner.security.applock.manager.BatteryMonitor;
import com.obvivik.cleaner.security.applock.manager.CleanListManager;
import com.obvivik.cleaner.security.applock.manager.MemoryCleaner;
import com.obvivik.cleaner.security.applock.manager.NetworkSpeedMonitor;
import com.obvivik.cleaner.security.applock.manager.PreferenceStore;
import com.obvivik.cleaner.security.applock.manager.ServerConfigManager;
import com.obvivik.cleaner.security.applock.manager.TypefaceHelper;
import com.obvivik.cleaner.security.applock.log.Logger;
import com.obvivik.cleaner.security.applock.model.event.BatteryInfo;
import com.obvivik.cleaner.security.applock.model.event.ItemListSummary;
import com.obvivik.cleaner.security.applock.model.event.NetworkState;
import com.obvivik.cleaner.security.applock.model.event.ServiceHolder;
import com.obvivik.cleaner.security.applock.model.pojo.AppLockItem;
import com.obvivik.cleaner.security.applock.model.pojo.TimedEntry;
import com.obvivik.cleaner.security.applock.page.BasePage;
import com.obvivik.cleaner.security.applock.task.TaskScheduler;
import com.obvivik.cleaner.security.applock.util.Analytics;
import com.obvivik.cleaner.security.applock.util.BatteryUtils;
import com.obvivik.cleaner.security.applock.util.FormatUtils;
import com.obvivik.cleaner.security.applock.util.FormatUtils;
import com.obvivik.cleaner.security.applock.util.IntentUtils;
import com.obvivik.cleaner.security.applock.util.MemoryUtils;
import com.obvivik.cleaner.security.applock.util.NetworkTypeNames;
import com.obvivik.cleaner.security.applock.util.NetworkUtils;
import com.obvivik.cleaner.security.applock.util.PackageUtils;
import com.obvivik.cleaner.security.applock.util.ResourceUtils;
import com.obvivik.cleaner.security.applock.util.PresetAppList;
import com.obvivik.cleaner.security.applock.util.ScreenUtils;
import com.obvivik.cleaner.security.applock.util.SpeedFormatter;
import com.obvivik.cleaner.security.applock.util.StringUtils;
import com.obvivik.cleaner.security.applock.util.ToastUtils;
import com.obvivik.cleaner.security.applock.view.BoostColorProgressBar;
import com.obvivik.cleaner.security.applock.view.CircleProgressBar;
import com.obvivik.cleaner.security.applock.view.MainPageScrollView;
import com.obvivik.cleaner.security.applock.view.wave.WaveView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Listens for taps on the card tiles and for scroll changes; the scroll callback sets
 * scrolledDown, which decides whether the wave animates, whether the ad reloads and whether live
 * speed and power events reach the views.
 */
public class BoostCardPage extends BasePage implements View.OnClickListener, MainPageScrollView.ScrollListener {

    /**
     * Memory-use percent at or above which updateBoostView paints the gauge red, unless a boost
     * happened within 30 minutes. It is a non-final static, so it applies to every instance of the
     * page.
     */
    public static int BOOST_THRESHOLD = 60;

    /**
     * Created at most once, in refreshBoostAd; stays null while the server flag is off or the page
     * was not visible when that method ran.
     */
    private NativeAdController boostAd;
    /**
     * Registered in doInit and unregistered in onDestroy, which also nulls it so unregistering
     * happens only once.
     */
    private BroadcastReceiver networkReceiver;

    private MainPageScrollView scrollView;
    private WaveView waveView;
    private ViewGroup cardRoot;
    private TextView downSpeedText, upSpeedText, networkNameText, cpuTempDesc;
    private BoostColorProgressBar batteryProgress, batteryBestProgress, temperatureProgress, temperatureBestProgress;
    /**
     * Width of the temperature description, captured once by updateTemperatureView; zero means not
     * measured yet, and afterwards every call pins cpuTempDesc to this width.
     */
    private int cpuTempWidth;

    /**
     * Holds a shallow copy of the items from the latest ItemListSummary event, so later changes to
     * the event's own list do not reach it.
     */
    private ArrayList networkSpeedList;
    private RefreshTask refreshTask;
    /**
     * Set by BoostNativeAd.onAdShow; while it is false, becomeVisible keeps asking for an ad.
     */
    private boolean adShown;
    /**
     * Refilled on a background thread in pageOnResume and cloned on the UI thread when a boost
     * starts; both sides lock on the list itself.
     */
    private ArrayList<AppLockItem> cleanList = new ArrayList<>();
    /**
     * Refilled by getBatterySaveCountText off the UI thread and cloned in onClick; both sides lock
     * on the list itself.
     */
    private ArrayList<AppLockItem> batterySaveList = new ArrayList<>();

    /**
     * Written by the refresh task's thread and read on the UI thread, so it is kept in an atomic
     * holder.
     */
    private AtomicInteger temperature = new AtomicInteger(0);
    /**
     * Totals shown in the two speed labels; loadNetworkSpeed and the ItemListSummary handler both
     * overwrite them.
     */
    private long upSpeed, downSpeed;

    /**
     * True after onScroll sees state 4 from a touch, false after state 3. While true the wave
     * stays hidden and speed and power events update the lower cards.
     */
    private boolean scrolledDown = false;

    /**
     * Listens for connectivity broadcasts on the activity held in activityRef, so that activity
     * must still be alive; onDestroy undoes the registration.
     */
    public void registerNetWorkStateChangeReceiver() {
        networkReceiver = new NetworkChangeReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        activityRef.get().registerReceiver(networkReceiver, intentFilter);
    }

    public BoostCardPage(final Activity context, int index, boolean visible) {
        super(context, index, visible);
    }

    /**
     * init must run first: it fills the view fields that click handling and later network events
     * use, and it starts the refresh timer.
     */
    @Override
    protected void doInit() {
        init();
        bindLifecycle();
        registerNetWorkStateChangeReceiver();
    }

    /**
     * Inflates the card content with no parent and hands it to the scroll view through
     * prepareContent. Card widgets are then looked up through cardRoot, and page-level widgets
     * through findViewById.
     */
    public void init() {
        scrollView = findViewById(MainPageScrollView.class, R.id.view_suction_card_view);
        scrollView.setListener(this);
        cardRoot = (ViewGroup) LayoutInflater.from(ApplicationEx.getInstance()).inflate(R.layout.layout_boost_card_root, null);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) cardRoot.findViewById(R.id.layout_stub).getLayoutParams();

        // The stub height and card minimum height both come from PresetAppList, so the stub offsets
        // the card content by that fixed amount.
        lp.height = PresetAppList.stubHeight;
        cardRoot.findViewById(R.id.layout_stub).setLayoutParams(lp);
        cardRoot.findViewById(R.id.layout_cardview_wrapper).setMinimumHeight(PresetAppList.minCardHeight);
        scrollView.prepareContent(activityRef.get(), cardRoot);
        scrollView.setShadowBrotherView(findViewById(R.id.shadow_brother_view));

        // Gives the scroll view pairs of views: the wave stub and memory-label stub inside the
        // scrolling content, each keyed to the matching page view. The anonymous map's initializer
        // block fills it inline.
        scrollView.bindStubAction(new HashMap<Integer, View>() {
            {
                put(R.id.layout_wave_stub, findViewById(R.id.view_wave));
                put(R.id.tv_memory_desc_stub, findViewById(R.id.tv_memory_desc));
            }
        });

        scrollView.setVerticalScrollBarEnabled(false);
        waveView = findViewById(WaveView.class, R.id.view_wave);
        // The wave starts animating here; becomeInVisible and scrolling down set it to GONE later.
        waveView.onVisibleChanged(View.VISIBLE);
        // Starts the label at 0 percent, which matches displayedPercent's initial 0, so the first
        // showAllAnim counts up from zero.
        findViewById(TextView.class, R.id.tv_memory_percent).setText(formatPercent(0));

        temperatureProgress = (BoostColorProgressBar) cardRoot.findViewById(R.id.view_temperature_progressbar);
        // The first level of 60 matches the cutoff above which updateTemperatureView turns the
        // temperature red.
        temperatureProgress.setFirstLevel(60);
        temperatureProgress.setFirstProgressColor(ResourceUtils.getColor(R.color.color_7AFFFFFF));
        temperatureProgress.setScoendProgressColor(ResourceUtils.getColor(R.color.color_7AFFFFFF));

        temperatureBestProgress = (BoostColorProgressBar) cardRoot.findViewById(R.id.view_temperature_progressbar_best);
        temperatureBestProgress.setScoendProgressColor(ResourceUtils.getColor(R.color.color_7A00C858));

        cpuTempDesc = (TextView) cardRoot.findViewById(R.id.tv_cpu_temp_des);

        batteryProgress = (BoostColorProgressBar) cardRoot.findViewById(R.id.view_battery_progressbar);
        batteryProgress.setScoendProgressColor(ResourceUtils.getColor(R.color.color_7AFFFFFF));
        // Seeds both battery bars from BatteryMonitor; later BatteryInfo events overwrite them.
        batteryProgress.setProgress(BatteryMonitor.getInstance().availBatteryPercent());

        batteryBestProgress = (BoostColorProgressBar) cardRoot.findViewById(R.id.view_battery_progressbar_best);
        batteryBestProgress.setScoendProgressColor(ResourceUtils.getColor(R.color.color_7A00C858));
        batteryBestProgress.setProgress(BatteryMonitor.getInstance().availBatteryPercent());

        downSpeedText = (TextView) cardRoot.findViewById(R.id.down_network_speed_txt);
        upSpeedText = (TextView) cardRoot.findViewById(R.id.up_network_speed_txt);
        networkNameText = (TextView) cardRoot.findViewById(R.id.tv_network_name);

        // Fills the battery, speed and ranking cards once so they show data before the timer's
        // first tick.
        refreshBatteryCard();
        reserveLayout();
        loadNetworkSpeed();
        refreshBatteryRankCard();

        // The null check keeps a repeated init from creating a second task. With a delay of 0 and
        // a period of 2000 ms, updateData runs right away and then every two seconds.
        if (refreshTask == null) {
            refreshTask = new RefreshTask();
            TaskScheduler.scheduleTaskAtFixedRateIncludingTaskRunningTime(0, 2000, refreshTask);
        }
        refreshBoostAd();

        // Applies the helper's typeface to each listed text view in the page.
        TypefaceHelper.setFontTypeTransation(getView(), new int[]{
                R.id.tv_app_num,
                R.id.tv_cpu_temp,
                R.id.tv_memory_percent,
                R.id.tv_memory_desc,
                R.id.tv_app_des,
                R.id.tv_ram_des,
                R.id.tv_cpu_temp_des,
                R.id.down_network_speed_txt,
                R.id.up_network_speed_txt,
                R.id.tv_network_name,
                R.id.tv_instant_battery_title,
                R.id.tv_boost_power,
                R.id.tv_boost_drain,
                R.id.tv_boost_instant_battery_check,
                R.id.tv_realtime_power,
                R.id.tv_realtime_drain,
                R.id.tv_battery_usage_rank,
                R.id.tv_battery_rank_app_name_0,
                R.id.tv_battery_rank_app_name_1,
                R.id.tv_battery_rank_app_name_2,
                R.id.tv_battery_rank_app_percent_0,
                R.id.tv_battery_rank_app_percent_1,
                R.id.tv_battery_rank_app_percent_2,
                R.id.tv_battery_rank_view_more,
                R.id.tv_network_security,
                R.id.tv_network_security_more,
                R.id.tv_network_name_title,
        });
    }

    /**
     * Makes this page the click listener for seven tiles; onClick tells them apart by view id.
     */
    private void bindLifecycle() {
        bindClicks(new int[]{
                R.id.layout_cpu_cooler,
                R.id.layout_battery_save,
                R.id.layout_network_security,
                R.id.view_wave,
                R.id.tv_memory_desc,
                R.id.layout_draining_battery,
                R.id.layout_boost_card_battery_usage_rank
        }, this);
    }

    /**
     * Ad layout settings: the big result layout, 8 dp side margins and 24 dp media padding.
     * onAdShow also records that an ad appeared, which stops becomeVisible from reloading.
     */
    private class BoostNativeAd extends AdConfig {
        public BoostNativeAd(View container, String adID, String admobID, int adType, String oldAdId, boolean alwaysUseNoAndroidID) {
            super(container, adID, admobID, adType, oldAdId, alwaysUseNoAndroidID);
        }

        @Override
        public int getFbViewRes() {
            return R.layout.layout_facebook_ad_big_boost_result;
        }

        @Override
        public int getAdViewMarginLeft() {
            return ScreenUtils.dp2Px(8);
        }

        @Override
        public int getAdViewMarginRight() {
            return ScreenUtils.dp2Px(8);
        }

        @Override
        public int getMediaViewPaddingLeft() {
            return ScreenUtils.dp2Px(24);
        }

        @Override
        public int getMediaViewPaddingRight() {
            return ScreenUtils.dp2Px(24);
        }

        @Override
        public void onAdShow() {
            super.onAdShow();
            adShown = true;
        }
    }

    /**
     * Builds the controller only when none exists, the server flag allows the main boost ad and
     * the page is visible, then asks for an ad at once and again after each click.
     */
    private void refreshBoostAd() {
        if (boostAd == null && ServerConfigManager.getInstance().isMainBoostAdEnable() && visible) {
            boostAd = new NativeAdController(
                    new BoostNativeAd(getView(), "", "ca-app-pub-0000000000000000/0000000000",
                            2, "", false));
            boostAd.setRefreshWhenClicked(true);
            boostAd.refreshAD();
        }
    }

    /**
     * Real-time battery stats start even before init; everything after the didInit check touches
     * view fields that are null until init has run.
     */
    @Override
    public void becomeVisible() {
        super.becomeVisible();
        BatteryInstantManager.getInstance().startRealTimeStats(this);
        if (!didInit()) {
            return;
        }

        // Asks for an ad again when none has been shown yet or when the page is scrolled down.
        if (!adShown || scrolledDown) {
            refreshBoostAd();
            if (boostAd != null) {
                boostAd.refreshAD();
            }
        }

        // Resumes the wave only when the page is not scrolled down, matching onScroll, which hides
        // it on scrolling down.
        if (!scrolledDown) {
            waveView.onVisibleChanged(View.VISIBLE);
        }

        // Redraws the battery and temperature cards at once, then restarts the two-second refresh
        // that becomeInVisible removed.
        refreshBatteryCard();
        updateTemperatureView();
        TaskScheduler.scheduleTaskAtFixedRateIncludingTaskRunningTime(0, 2000, refreshTask);
    }

    /**
     * Mirrors becomeVisible: stats stop even before init; once initialised, the wave pauses and
     * the periodic refresh is removed.
     */
    @Override
    public void becomeInVisible() {
        super.becomeInVisible();
        BatteryInstantManager.getInstance().stopRealTimeStats(this);
        if (!didInit()) {
            return;
        }
        waveView.onVisibleChanged(View.GONE);
        TaskScheduler.removeScheduledTask(refreshTask);
    }

    /**
     * Runs on the scheduler's thread; updateData does the sampling there and posts all view work
     * to the UI thread.
     */
    public class RefreshTask implements Runnable {
        @Override
        public void run() {
            updateData();
        }
    }

    /**
     * Reloads the list of cleanable items in the background. The list is cleared and refilled
     * under its lock, so a boost tap that clones it sees either the old or the new contents, never
     * a half-filled list.
     */
    @Override
    public void pageOnResume() {
        super.pageOnResume();
        if (!didInit()) {
            return;
        }
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                ArrayList<AppLockItem> temp = MemoryCleaner.getInstance().getCanCleanList(true, true);
                synchronized (cleanList) {
                    cleanList.clear();
                    cleanList.addAll(temp);
                }
            }
        });

        if (!didInit()) {
            return;
        }
        // When the stored "boost_show_main_anim" flag is set, the gauge is forced to a red 100%
        // and animRunning is reset. showAllAnim below then animates from 100 down to the current
        // percent and clears the flag, for example 100 to 45 over 1000 ms, with a 3000 ms
        // red-to-green fade.
        if (PreferenceStore.getBoolean("boost_show_main_anim", false)) {
            displayedPercent.set(100);
            waveView.setProgress(displayedPercent.get());
            waveView.setmAboveWaveColor(ResourceUtils.getColor(R.color.color_FFE54646));
            waveView.setmBlowWaveColor(ResourceUtils.getColor(R.color.color_FF4C323B));
            findViewById(TextView.class, R.id.tv_memory_desc).setBackgroundResource(R.drawable.btn_red_selector_round100dp);
            animRunning.set(false);
            percentVisible.set(false);
            findViewById(TextView.class, R.id.tv_memory_percent).setText(formatPercent(displayedPercent.get()));
        }

        // Refreshes every card on resume, since other screens may have changed the stored
        // timestamps that pick best or normal layouts.
        refreshBatteryCard();
        updateTemperatureView();
        reserveLayout();
        refreshBatteryRankCard();

        showAllAnim();
    }

    /**
     * Stops the periodic refresh and removes the network receiver, so neither outlives the page.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        TaskScheduler.removeScheduledTask(refreshTask);
        if (networkReceiver != null) {
            activityRef.get().unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }
    }

    /**
     * Each launch builds its intent now, so the extras capture the current state, and starts the
     * activity 150 or 200 ms later on the UI thread.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_cpu_cooler:
                startCoolerActivity();
                break;
            case R.id.layout_battery_save:
                // Holds the list's lock only while a clone is put in the intent;
                // BatterySaveActivity gets that copy, so later refills do not change it.
                synchronized (batterySaveList) {
                    final Intent intent = IntentUtils.createActivityStartIntent(activityRef.get(), BatterySaveActivity.class);
                    intent.putExtra("parent_type", "省电页面-首页按钮");
                    intent.putExtra("app_list", (ArrayList) batterySaveList.clone());
                    TaskScheduler.scheduleTaskOnUiThread(150, new Runnable() {
                        @Override
                        public void run() {
                            activityRef.get().startActivity(intent);
                        }
                    });
                }
                break;
            case R.id.layout_network_security:
                startNetworkStatus();
                break;
            // The wave and the memory button below it both start the boost flow.
            case R.id.view_wave:
                startBoostActivity();
                break;
            case R.id.tv_memory_desc:
                startBoostActivity();
                break;
            // The braces give each case its own scope for its local intent variable.
            case R.id.layout_draining_battery: {
                final Intent intent = IntentUtils.createActivityStartIntent(activityRef.get(), BatteryInstantActivity.class);
                intent.putExtra("parent_type", "实时耗电-主页");
                TaskScheduler.scheduleTaskOnUiThread(200, new Runnable() {
                    @Override
                    public void run() {
                        activityRef.get().startActivity(intent);
                    }
                });
            }
            break;
            case R.id.layout_boost_card_battery_usage_rank: {
                final Intent intent = IntentUtils.createActivityStartIntent(activityRef.get(), BatteryRankActivity.class);
                intent.putExtra("parent_type", "耗电排行-主页");
                TaskScheduler.scheduleTaskOnUiThread(200, new Runnable() {
                    @Override
                    public void run() {
                        activityRef.get().startActivity(intent);
                    }
                });
            }
            break;
        }
    }

    /**
     * Opens the network status screen only when connected and passes it the network name currently
     * shown on the card; otherwise it shows a long toast asking for a network.
     */
    private void startNetworkStatus() {
        if (NetworkUtils.isConnected(activityRef.get())) {
            Intent intent = IntentUtils.createActivityStartIntent(activityRef.get(), NetworkStatusActivity.class);
            intent.putExtra("network_currnet_status", networkNameText.getText());
            intent.putExtra("parent_type", "实时网速-从主页卡片进入");
            intent.putExtra("back_to_main", true);
            final Intent finalIntent = intent;
            TaskScheduler.scheduleTaskOnUiThread(200, new Runnable() {
                @Override
                public void run() {
                    activityRef.get().startActivity(finalIntent);
                }
            });
        } else {
            ToastUtils.showToast(R.string.scan_need_network_tips, Toast.LENGTH_LONG);
        }
    }

    /**
     * Runs on the refresh thread. Used memory is total minus available. A stored non-zero
     * temperature caps the reading and adds 0 to 2 degrees, since Math.random() * 3 truncates to
     * 0, 1 or 2. For example, real 48 and kept 40 give 40, 41 or 42; kept 0 shows the real value.
     */
    public void updateData() {
        totalMemory.set(MemoryUtils.total());
        long comingAvailableMemory = MemoryUtils.available();
        usedMemory.set(totalMemory.get() - comingAvailableMemory);
        // Stored cap for the memory percent, applied in updateBoostView; zero means no cap.
        keepBoostPromotion.set(PreferenceStore.getKeepBoostPromotion());

        int realTemperature = BatteryUtils.getDeviceTemperature(activityRef.get());
        int keepTemperature = PreferenceStore.getKeepTemperature();
        if (keepTemperature != 0) {
            keepTemperature = Math.min(realTemperature, keepTemperature) + ((int) (Math.random() * 3));
        } else {
            keepTemperature = realTemperature;
        }
        temperature.set(keepTemperature);

        // Views may only be touched on the UI thread, so both view updates are posted there.
        TaskScheduler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateBoostView();
                updateTemperatureView();
            }
        });
    }

    /**
     * True once showAllAnim has started its animations. Only the flag path in pageOnResume resets
     * it, so the count-up normally plays once per page.
     */
    private AtomicBoolean animRunning = new AtomicBoolean(false);
    /**
     * Once true, each refresh writes the computed percent straight into the label and into
     * displayedPercent.
     */
    private AtomicBoolean percentVisible = new AtomicBoolean(false);
    /**
     * Percent currently shown, used as the starting point of the next gauge animation.
     */
    private AtomicInteger displayedPercent = new AtomicInteger(0);
    private AtomicLong totalMemory = new AtomicLong(0);
    private AtomicLong usedMemory = new AtomicLong(0);
    private AtomicInteger keepBoostPromotion = new AtomicInteger(0);
    /**
     * Latest computed memory percent, the end point of the gauge animations.
     */
    private AtomicInteger boostPercent = new AtomicInteger(0);

    /**
     * isOptional is true when the last boost was less than 30 minutes ago. The percent is used *
     * 100 / total in long arithmetic: 3,000,000,000 used of 4,000,000,000 gives 75. With a stored
     * cap of 50 it becomes min(75, 50) + 0 or 1, so 50 or 51.
     */
    public void updateBoostView() {
        boolean isOptional = System.currentTimeMillis() - PreferenceStore.getLong("last_boost_time", 0L) < 1800000L;
        // A zero total means no sample yet; the gauge is skipped, which also avoids dividing by
        // zero, while the label below is still set.
        if (totalMemory.get() != 0) {
            boostPercent.set((int) (usedMemory.get() * 100 / totalMemory.get()));
            if (keepBoostPromotion.get() != 0) {
                boostPercent.set(Math.min(boostPercent.get(), keepBoostPromotion.get()) + ((int) (Math.random() * 2)));
            }
            waveView.setProgress(boostPercent.get());

            // red at or above the threshold unless boosted recently, else green
            if (boostPercent.get() >= BOOST_THRESHOLD && !isOptional) {
                waveView.setmAboveWaveColor(ResourceUtils.getColor(R.color.color_FFE54646));
                waveView.setmBlowWaveColor(ResourceUtils.getColor(R.color.color_FF4C323B));
                findViewById(TextView.class, R.id.tv_memory_desc).setBackgroundResource(R.drawable.btn_red_selector_round100dp);
            } else {
                waveView.setmAboveWaveColor(ResourceUtils.getColor(R.color.color_FF17E269));
                waveView.setmBlowWaveColor(ResourceUtils.getColor(R.color.color_3217E269));
                findViewById(TextView.class, R.id.tv_memory_desc).setBackgroundResource(R.drawable.btn_green_selector_round100dp);
            }

            // After its first run, showAllAnim returns at once, so on later ticks only the direct
            // setText below changes the number.
            showAllAnim();
            if (percentVisible.get()) {
                findViewById(TextView.class, R.id.tv_memory_percent).setText(formatPercent(boostPercent.get()));
            }

            if (percentVisible.get()) {
                displayedPercent.set(boostPercent.get());
            }
        }

        // Both the button and its stub copy in the scrolling content get the same text, either
        // "optimal" or the boost prompt, so the two always match.
        if (isOptional) {
            findViewById(TextView.class, R.id.tv_memory_desc).setText(ResourceUtils.getString(R.string.optimal));
            findViewById(TextView.class, R.id.tv_memory_desc_stub).setText(ResourceUtils.getString(R.string.optimal));
        } else {
            findViewById(TextView.class, R.id.tv_memory_desc).setText(ResourceUtils.getString(R.string.boost_do_boost));
            findViewById(TextView.class, R.id.tv_memory_desc_stub).setText(ResourceUtils.getString(R.string.boost_do_boost));
        }
    }

    /**
     * Fetches the list off the UI thread and adds it up on the UI thread. Each entry's startTime
     * is summed into the download total and its endTime into the upload total. Both totals are
     * reset first so repeated calls do not pile up.
     */
    private void loadNetworkSpeed() {
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                final ArrayList showList = NetworkSpeedMonitor.instance()
                        .getShowList();
                TaskScheduler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        upSpeed = downSpeed = 0;
                        for (Object i : showList) {
                            TimedEntry s = (TimedEntry) i;
                            downSpeed += s.startTime;
                            upSpeed += s.endTime;
                        }
                        downSpeedText.setText(" " + SpeedFormatter.speedToStringForColor(downSpeed, R.color.color_7A00C858));
                        upSpeedText.setText(" " + SpeedFormatter.speedToStringForColor(upSpeed, R.color.color_7A00C858));
                    }
                });
            }
        });
    }

    /**
     * Starts the animations only when none have run since the last reset. The text and the wave
     * both move from displayedPercent to boostPercent over 1000 ms.
     */
    public void showAllAnim() {
        if (!animRunning.get()) {
            animRunning.set(true);
            percentVisible.set(true);
        } else {
            return;
        }

        animateBoostPercentText(displayedPercent.get(), boostPercent.get());
        animateWaveProgress(displayedPercent.get(), boostPercent.get());

        // The flag is cleared before the button fade and wave-color fade start, so each plays once
        // per time the flag is set.
        if (PreferenceStore.getBoolean("boost_show_main_anim", false)) {
            PreferenceStore.setBoolean("boost_show_main_anim", false);
            playButtonTransition();
            animateBoostColor();
        }
    }

    /**
     * Shows the temperature twice: as a bare localized number, and with ℃ in the description.
     */
    public void updateTemperatureView() {
        findViewById(TextView.class, R.id.tv_cpu_temp).setText(FormatUtils.formatLocaleInteger(temperature.get()));
        findViewById(TextView.class, R.id.tv_cpu_temp_des).setText(FormatUtils.formatLocaleInteger(temperature.get()) + "℃");

        TextView targetView = findViewById(TextView.class, R.id.tv_cpu_temp_des);
        // The width is captured only once the view has been laid out wider than 24 dp. Reapplying
        // it on every call keeps the description the same width as the number of digits changes.
        if (cpuTempWidth == 0) {
            if (targetView.getWidth() > ScreenUtils.dp2Px(24)) {
                targetView.measure(targetView.getWidth() + View.MeasureSpec.EXACTLY, View.MeasureSpec.EXACTLY);
                cpuTempWidth = targetView.getWidth();
            }
        }

        if (cpuTempWidth != 0) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) cpuTempDesc.getLayoutParams();
            lp.width = cpuTempWidth;
            cpuTempDesc.setLayoutParams(lp);
        }
        temperatureProgress.setProgress(temperature.get());
        temperatureBestProgress.setProgress(temperature.get());

        // The normal look applies when the last cooling was more than 30 minutes ago: red above 60
        // degrees, yellow at 60 or below. A cooling within 30 minutes shows the best layout.
        boolean isOptionalForCpuCooler = System.currentTimeMillis() - PreferenceStore.getLong("last_cooler_time", 0L) > 1800000L;

        if (isOptionalForCpuCooler) {
            cardRoot.findViewById(R.id.layout_boost_temperature_best).setVisibility(View.GONE);
            cardRoot.findViewById(R.id.layout_boost_temperature_normal).setVisibility(View.VISIBLE);


            if (temperature.get() > 60) {
                findViewById(TextView.class, R.id.tv_cpu_temp).setTextColor(ResourceUtils.getColor(R.color.color_FFE54646));
                findViewById(ImageView.class, R.id.img_boost_temp_front_bg).setBackgroundResource(R.drawable.ico_boost_temp_red);
                findViewById(ImageView.class, R.id.iv_boost_temperature_bg).setBackgroundResource(R.drawable.ico_boost_red_dot);
                findViewById(TextView.class, R.id.tv_temperature_des).setTextColor(ResourceUtils.getColor(R.color.color_FFE54646));
            } else {
                findViewById(TextView.class, R.id.tv_cpu_temp).setTextColor(ResourceUtils.getColor(R.color.color_E0FFB446));
                findViewById(ImageView.class, R.id.img_boost_temp_front_bg).setBackgroundResource(R.drawable.ico_boost_temp_yellow);
                findViewById(ImageView.class, R.id.iv_boost_temperature_bg).setBackgroundResource(R.drawable.ico_boost_yellow_dot);
                findViewById(TextView.class, R.id.tv_temperature_des).setTextColor(ResourceUtils.getColor(R.color.color_E0FFB446));
            }
        } else {
            cardRoot.findViewById(R.id.layout_boost_temperature_best).setVisibility(View.VISIBLE);
            cardRoot.findViewById(R.id.layout_boost_temperature_normal).setVisibility(View.GONE);
        }
    }

    private void reserveLayout() {
    }

    /**
     * Within 30 minutes of the last battery save the best layout shows. Otherwise the normal
     * layout shows, and its app count is worked out in the background and posted to the UI thread.
     */
    private void refreshBatteryCard() {
        boolean isOptionalForBatterySave = System.currentTimeMillis() - PreferenceStore.getLong("last_battery_save", 0L) > 1800000L;
        if (isOptionalForBatterySave) {
            cardRoot.findViewById(R.id.layout_boost_battery_best).setVisibility(View.GONE);
            cardRoot.findViewById(R.id.layout_boost_battery_normal).setVisibility(View.VISIBLE);
            TaskScheduler.run(new Runnable() {
                @Override
                public void run() {
                    final String s = getBatterySaveCountText();
                    TaskScheduler.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            findViewById(TextView.class, R.id.tv_app_num).setText(s);
                        }
                    });
                }
            });
        } else {
            cardRoot.findViewById(R.id.layout_boost_battery_best).setVisibility(View.VISIBLE);
            cardRoot.findViewById(R.id.layout_boost_battery_normal).setVisibility(View.GONE);
        }
    }

    /**
     * With no ignored apps and a last save more than 30 minutes old, batterySaveList is refilled
     * from CleanListManager and its size is the count. With ignored apps, their number is the
     * count and the list is left alone; otherwise the count stays 0. For example, 3 ignored apps
     * give "3" in locale digits.
     */
    private String getBatterySaveCountText() {
        int count = 0;
        if (CleanListManager.ignoredApps.size() == 0 && System.currentTimeMillis() - PreferenceStore.getLong("last_battery_save", 0L) > 1800000L) {
            List<AppLockItem> temp = CleanListManager.getInstance().getCleanList();
            synchronized (batterySaveList) {
                batterySaveList.clear();
                batterySaveList.addAll(temp);
            }
            count = batterySaveList.size();
        } else if (CleanListManager.ignoredApps.size() != 0) {
            count = CleanListManager.ignoredApps.size();
        }
        if (count > 0) {
            return FormatUtils.formatLocaleInteger(count);
        }
        return FormatUtils.formatLocaleInteger(0);
    }

    /**
     * Both branches open BoostResultActivity after 200 ms with a copy of cleanList. Only when a
     * boost has been recorded and it was over an hour ago are pendingItems also cleared: 90
     * minutes is 5,400,000 ms, over 3,600,000, so they are cleared; 45 minutes only launches.
     */
    public void startBoostActivity() {
        long lastBoostTime = PreferenceStore.getLong("last_boost_time", 0L);
        long delta = System.currentTimeMillis() - lastBoostTime;
        boolean isOptional = delta > 1800000L;
        if (isOptional) {
            final Intent intent = IntentUtils.createActivityStartIntent(activityRef.get(), BoostResultActivity.class);
            intent.putExtra("parent_type", "加速页面-主页");
            synchronized (cleanList) {
                // Like the other branch, this puts a clone of the list into the intent.
                intent.putExtra("intent_data", (ArrayList) cleanList.clone());
            }
            TaskScheduler.scheduleTaskOnUiThread(200, new Runnable() {
                @Override
                public void run() {
                    activityRef.get().startActivity(intent);
                }
            });
            if (lastBoostTime != 0L && delta > 3600 * 1000) {
                PreferenceStore.pendingItems.clear();
            }
        } else {
            final Intent intent = IntentUtils.createActivityStartIntent(activityRef.get(), BoostResultActivity.class);
            intent.putExtra("parent_type", "加速页面-主页");
            synchronized (cleanList) {
                intent.putExtra("intent_data", (ArrayList) cleanList.clone());
            }
            TaskScheduler.scheduleTaskOnUiThread(200, new Runnable() {
                @Override
                public void run() {
                    activityRef.get().startActivity(intent);
                }
            });
        }
    }

    /**
     * Same shape as startBoostActivity: it always opens CoolerActivity after 200 ms, and clears
     * finishedItems only when a recorded cooling was more than an hour ago.
     */
    public void startCoolerActivity() {
        long lastTime = PreferenceStore.getLong("last_cooler_time", 0L);
        long delta = System.currentTimeMillis() - lastTime;
        boolean isOptionalForCpuCooler = delta > 1800000L;
        if (isOptionalForCpuCooler) {
            final Intent intent = IntentUtils.createActivityStartIntent(activityRef.get(), CoolerActivity.class);
            intent.putExtra("parent_type", "降温页面-主页");
            intent.putExtra("org_temperature", temperature);
            TaskScheduler.scheduleTaskOnUiThread(200, new Runnable() {
                @Override
                public void run() {
                    activityRef.get().startActivity(intent);
                }
            });
            if (lastTime != 0L && delta > 3600 * 1000) {
                PreferenceStore.finishedItems.clear();
            }
        } else {
            final Intent intent = IntentUtils.createActivityStartIntent(activityRef.get(), CoolerActivity.class);
            intent.putExtra("parent_type", "降温页面-主页");
            intent.putExtra("org_temperature", temperature);
            TaskScheduler.scheduleTaskOnUiThread(200, new Runnable() {
                @Override
                public void run() {
                    activityRef.get().startActivity(intent);
                }
            });
        }
    }

    /**
     * Fades the upper wave color from red to green over 3000 ms through ArgbEvaluator; the lower
     * wave color stays as it was.
     */
    private void animateBoostColor() {

        int startColor = ResourceUtils.getColor(R.color.color_FFE54646);
        int endColor = ResourceUtils.getColor(R.color.color_FF17E269);
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), startColor, endColor);
        colorAnimation.setDuration(3000);
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                waveView.setmAboveWaveColor((Integer) animator.getAnimatedValue());
            }

        });
        colorAnimation.start();
    }

    /**
     * FloatEvaluator reads the boxed int endpoints as Numbers and returns a Float, which is cut
     * down to an int before it reaches setProgress.
     */
    private void animateWaveProgress(int start, int end) {
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new FloatEvaluator(), start, end);
        colorAnimation.setDuration(1000);
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                int floatProgress = (int) ((Float) (animator.getAnimatedValue())).floatValue();
                waveView.setProgress(
                        floatProgress
                );
            }

        });
        colorAnimation.start();
    }

    /**
     * ofInt yields whole-number steps, so the label only ever shows integer percents.
     */
    private void animateBoostPercentText(int start, int end) {
        ValueAnimator colorAnimation = ValueAnimator.ofInt(start, end);
        colorAnimation.setDuration(1000);
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                findViewById(TextView.class, R.id.tv_memory_percent).setText(formatPercent((Integer) animator.getAnimatedValue()));
            }

        });
        colorAnimation.start();
    }

    /**
     * setBackground exists only from API 16, so older devices use setBackgroundDrawable. The 3000
     * ms transition lasts as long as the wave-color fade it runs beside.
     */
    private void playButtonTransition() {
        final TransitionDrawable transd = (TransitionDrawable) ResourceUtils.getDrawable(R.transition.boost_btn_bg_transition);
        if (Build.VERSION.SDK_INT < 16) {
            findViewById(TextView.class, R.id.tv_memory_desc).setBackgroundDrawable(transd);
        } else {
            findViewById(TextView.class, R.id.tv_memory_desc).setBackground(transd);
        }
        transd.startTransition(3000);
    }

    /**
     * Puts a localized integer into the percent format string, for example 45 with the locale's
     * digits.
     */
    private String formatPercent(int percent) {
        return String.format(ResourceUtils.getString(R.string.format_percent), FormatUtils.formatLocaleInteger(percent));
    }

    /**
     * True within 30 minutes of the last battery save, boundary included; the exact complement of
     * the check in refreshBatteryCard.
     */
    public static boolean isOptimalForBatterySave() {
        return System.currentTimeMillis() - PreferenceStore.getLong("last_battery_save", 0L) <= 1800000L;
    }

    /**
     * True within 30 minutes of the last cooling, boundary included; the exact complement of the
     * check in updateTemperatureView.
     */
    public static boolean isOptimalForCpuCooler() {
        return System.currentTimeMillis() - PreferenceStore.getLong("last_cooler_time", 0L) <= 1800000L;
    }

    /**
     * Events arriving before init are dropped, because both bars are still null then.
     */
    public void onEventMainThread(BatteryInfo batteryInfo) {
        int percent = batteryInfo.batteryPercent();
        if (didInit()) {
            batteryProgress.setProgress(percent);
            batteryBestProgress.setProgress(percent);
        }
    }

    /**
     * Applied only when the page is visible and scrolled down. The event's totalCount becomes the
     * download figure and its totalSize the upload figure.
     */
    public void onEventMainThread(ItemListSummary summary) {
        if (didInit() && visible && scrolledDown) {
            Logger.d("Speedxx", "OnNetworkSpeedDataUpdated: " + summary.totalSize + " " + summary.totalCount);
            networkSpeedList = (ArrayList) summary.items.clone();
            downSpeed = summary.totalCount;
            upSpeed = summary.totalSize;

            downSpeedText.setText(" " + SpeedFormatter.speedToStringForColor(downSpeed, R.color.color_7A00C858));
            upSpeedText.setText(" " + SpeedFormatter.speedToStringForColor(upSpeed, R.color.color_7A00C858));
        }
    }

    /**
     * Sets the network label from the state's connect type. "default" uses the name table for the
     * network type, or "disconnected" when the type is not in it. "connected" shows the Wi-Fi
     * title or the type name, or a failure text if the info reports no connection. Unknown types
     * leave the label unchanged.
     */
    public void onEventMainThread(NetworkState state) {
        if (!didInit()) {
            return;
        }
        switch (state.getNetworkConnectType()) {
            case "default":
                if (NetworkTypeNames.typeNames.containsKey(state.getNetworkType())) {
                    networkNameText.setText(NetworkTypeNames.typeNames.get(state.getNetworkType()));
                } else {
                    networkNameText.setText(R.string.network_disconnect);
                }
                break;
            case "connected":
                if (!state.getInfo().isConnected()) {
                    networkNameText.setText(ResourceUtils.getString(R.string.connect_fail_network));
                    break;
                }
                if (state.getNetworkType() == ConnectivityManager.TYPE_WIFI) {
                    networkNameText.setText(state.getTitle());
                } else {
                    networkNameText.setText(NetworkUtils.getNetWorkTypeName(activityRef.get(), state.getNetworkType()));
                }
                break;
            case "connecting":
                networkNameText.setText(ResourceUtils.getString(R.string.connect_network));
                break;
            case "scaning":
                networkNameText.setText(ResourceUtils.getString(R.string.scanning));
                break;
            default:
                break;
        }
    }

    /**
     * Applied only after init while visible and scrolled down. A stored draining-app marker older
     * than 30 minutes is cleared first. The title then shows the harmful-app tip with a count of 1
     * if a package name remains, or the plain title if it is empty.
     */
    public void onEventMainThread(ServiceHolder info) {
        if (!didInit()) {
            return;
        }
        if (!visible || !scrolledDown) {
            return;
        }
        if (System.currentTimeMillis() - PreferenceStore.getLong("last_drain_fast_time", 0L) >= 1800000L) {
            PreferenceStore.setString("draining_fast_package_name", "");
            PreferenceStore.setLong("last_drain_fast_time", 0L);
        }
        final String drainingFasetPackageName = PreferenceStore.getString("draining_fast_package_name", "");
        scrollView.findViewById(TextView.class, R.id.tv_instant_battery_title)
                .setText(StringUtils.isEmpty(drainingFasetPackageName) ? ResourceUtils.getString(R.string.page_battery_instant) : Html.fromHtml(String.format(ResourceUtils.getString(R.string.battery_harmful_app_tips), FormatUtils.formatLocaleInteger(1))));

        double realTimePower = info.service.totalPower;
        double realTimeDrain = info.service.totalDrain;

        scrollView.findViewById(TextView.class, R.id.tv_realtime_power).setText(FormatUtils.powerFormat(realTimePower));
        scrollView.findViewById(TextView.class, R.id.tv_realtime_drain).setText(FormatUtils.drainFormat(realTimeDrain));
    }

    /**
     * Copies the ranking list, then fills up to three rows in order and hides the rows it has no
     * entries for. batteryPercent is a fraction scaled by 100 for the circle bar, so 0.237 shows
     * as 23. An empty list shows only the no-data tip.
     */
    private void refreshBatteryRankCard() {
        ArrayList<AppStats> list = new ArrayList<>();
        list.addAll(PowerSaveManager.getInstance(ApplicationEx.getInstance().getApplicationContext()).getStatsData().appList);
        if (list.size() > 0) {
            cardRoot.findViewById(R.id.tv_battery_rank_tips_nodata).setVisibility(View.GONE);
            cardRoot.findViewById(R.id.tv_battery_rank_view_more).setVisibility(View.VISIBLE);
            cardRoot.findViewById(R.id.img_battery_rank_app_0).setVisibility(View.VISIBLE);
            AppStats item = list.get(0);
            ((ImageView) cardRoot.findViewById(R.id.img_battery_rank_app_icon_0)).setImageDrawable(PackageUtils.getPackageIcon(item.packageName));
            ((TextView) cardRoot.findViewById(R.id.tv_battery_rank_app_name_0)).setText(PackageUtils.getNameByPackage(item.packageName));
            ((CircleProgressBar) cardRoot.findViewById(R.id.view_battery_consume_circle_bar0)).setProgress((int) (item.batteryPercent * 100.0));
            ((TextView) cardRoot.findViewById(R.id.tv_battery_rank_app_percent_0)).setText(FormatUtils.percentFormatPrecise(item.batteryPercent, 0));
            if (list.size() > 1) {
                cardRoot.findViewById(R.id.img_battery_rank_app_1).setVisibility(View.VISIBLE);
                item = list.get(1);
                ((ImageView) cardRoot.findViewById(R.id.img_battery_rank_app_icon_1)).setImageDrawable(PackageUtils.getPackageIcon(item.packageName));
                ((TextView) cardRoot.findViewById(R.id.tv_battery_rank_app_name_1)).setText(PackageUtils.getNameByPackage(item.packageName));
                ((CircleProgressBar) cardRoot.findViewById(R.id.view_battery_consume_circle_bar1)).setProgress((int) (item.batteryPercent * 100.0));
                ((TextView) cardRoot.findViewById(R.id.tv_battery_rank_app_percent_1)).setText(FormatUtils.percentFormatPrecise(item.batteryPercent, 0));
                if (list.size() > 2) {
                    cardRoot.findViewById(R.id.img_battery_rank_app_2).setVisibility(View.VISIBLE);
                    item = list.get(2);
                    ((ImageView) cardRoot.findViewById(R.id.img_battery_rank_app_icon_2)).setImageDrawable(PackageUtils.getPackageIcon(item.packageName));
                    ((TextView) cardRoot.findViewById(R.id.tv_battery_rank_app_name_2)).setText(PackageUtils.getNameByPackage(item.packageName));
                    ((CircleProgressBar) cardRoot.findViewById(R.id.view_battery_consume_circle_bar2)).setProgress((int) (item.batteryPercent * 100.0));
                    ((TextView) cardRoot.findViewById(R.id.tv_battery_rank_app_percent_2)).setText(FormatUtils.percentFormatPrecise(item.batteryPercent, 0));
                } else {
                    cardRoot.findViewById(R.id.img_battery_rank_app_2).setVisibility(View.GONE);
                }
            } else {
                cardRoot.findViewById(R.id.img_battery_rank_app_1).setVisibility(View.GONE);
                cardRoot.findViewById(R.id.img_battery_rank_app_2).setVisibility(View.GONE);
            }

        } else {
            cardRoot.findViewById(R.id.tv_battery_rank_tips_nodata).setVisibility(View.VISIBLE);
            cardRoot.findViewById(R.id.tv_battery_rank_view_more).setVisibility(View.GONE);
            cardRoot.findViewById(R.id.img_battery_rank_app_0).setVisibility(View.GONE);
            cardRoot.findViewById(R.id.img_battery_rank_app_1).setVisibility(View.GONE);
            cardRoot.findViewById(R.id.img_battery_rank_app_2).setVisibility(View.GONE);
        }
    }

    /**
     * A touch scroll reaching state 4 sets scrolledDown and hides the wave. The analytics event is
     * logged only when scrolledDown was false, so once per downward scroll. A touch scroll
     * reaching state 3 clears scrolledDown and shows the wave again.
     */
    @Override
    public void onScroll(int scrollY, int currentState, boolean scrollTouch) {
        if (4 == currentState && scrollTouch) {
            if (!scrolledDown) {
                Analytics.logEvent("加速主页上滑");
            }
            scrolledDown = true;

            waveView.onVisibleChanged(View.GONE);
        } else if (3 == currentState && scrollTouch) {
            scrolledDown = false;
            waveView.onVisibleChanged(View.VISIBLE);
        }
    }
}
