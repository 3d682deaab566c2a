/*
 * Shows a full-screen charging page over the lock screen: clock, date, battery percent, estimated
 * time to full, two wave views whose level follows the battery, rising bubble animations and a
 * native ad slot. doInit reads the battery percent first, then binds views, attaches the menu
 * listeners, sets the window flags, creates the ad controller and fills in the text. The event
 * handlers update the shared fields charging and batteryPercent on every event, but they touch
 * views only once didInit() is true. They refresh the text and start or stop the waves and
 * bubbles. The overflow menu opens a dialog, and its OK callback hides the more button.
 */
package com.obvivik.cleaner.security.applock.page.charging;

import android.app.Activity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvivik.cleaner.security.applock.R;
import com.obvivik.cleaner.security.applock.ads.AdConfig;
import com.obvivik.cleaner.security.applock.ads.NativeAdController;
import com.obvivik.cleaner.security.applock.manager.BatteryMonitor;
import com.obvivik.cleaner.security.applock.manager.TypefaceHelper;
import com.obvivik.cleaner.security.applock.model.event.AppScanStub;
import com.obvivik.cleaner.security.applock.model.event.BatteryInfo;
import com.obvivik.cleaner.security.applock.model.event.ChargingStoppedEvent;
import com.obvivik.cleaner.security.applock.page.BasePage;
import com.obvivik.cleaner.security.applock.task.TaskScheduler;
import com.obvivik.cleaner.security.applock.util.BatteryUtils;
import com.obvivik.cleaner.security.applock.util.DateUtils;
import com.obvivik.cleaner.security.applock.util.ResourceUtils;
import com.obvivik.cleaner.security.applock.util.ScreenUtils;
import com.obvivik.cleaner.security.applock.view.dialog.QuickChargingDisableDialog;
import com.obvivik.cleaner.security.applock.view.wave.WaveView;

import java.util.concurrent.atomic.AtomicBoolean;

public class QuickChargingPage extends BasePage implements QuickChargingDisableDialog.QuickChargingListener {

    /**
     * Starts true so that the first showBubble(true) in bindLifecycle runs before any BatteryInfo
     * event has arrived. Each BatteryInfo event overwrites it.
     */
    private boolean charging = true;
    /**
     * Set by initBattery and by each BatteryInfo event. The value 100 selects the "finish" text
     * instead of a time estimate.
     */
    private int batteryPercent;

    private NativeAdController adManager;

    //Views
    private TextView batteryPercentText;
    private TextView timeText;
    private TextView dateText;
    private TextView chargingTimeText;

    private RelativeLayout quickChargingMoreLayout;
    private WaveView foregroundWave;
    private WaveView backgroundWave;

    /**
     * True once the bubble loop has been started and false after showBubble(false). Together with
     * lastBubblePercent it keeps battery events from restarting the bubbles when nothing has
     * changed.
     */
    private AtomicBoolean bubbleShowing = new AtomicBoolean(false);
    /**
     * Percent at the last bubble restart. It starts at 0, so the first charging event with any
     * other percent restarts the bubbles.
     */
    private int lastBubblePercent;

    public QuickChargingPage(Activity activity, int pageId, boolean visible) {
        super(activity, pageId, visible);
    }

    @Override
    public boolean onBackPressed() {
        // Back hides an open menu, but the method returns false in both branches.
        if (findViewById(R.id.layout_menu_quick_charging_disable).getVisibility() == View.VISIBLE) {
            findViewById(R.id.layout_menu_quick_charging_disable).setVisibility(View.GONE);
            return false;
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * 根据上滑距离调整文字透明度
     */
    public void doUnlockAnimation(int offSet) {
        // Alpha falls linearly from 1 at offset 0 to 0 at a third of the screen height, and goes
        // below 0 past that. Example: height 1920 gives a third of 640, so offset 320 gives (640 -
        // 320) / 640 = 0.5.
        float alpha = (ScreenUtils.getScreenHeight() / 3 - offSet) * 1f / (ScreenUtils.getScreenHeight() / 3);
        timeText.setAlpha(alpha);
        dateText.setAlpha(alpha);
        batteryPercentText.setAlpha(alpha);
        findViewById(R.id.tv_battery_percent_unit).setAlpha(alpha);
        chargingTimeText.setAlpha(alpha);
        findViewById(R.id.tv_left_time_desc).setAlpha(alpha);
        findViewById(R.id.iv_charging).setAlpha(alpha);
    }

    @Override
    protected void doInit() {
        // Must run before bindLifecycle, which sets the wave level from batteryPercent.
        initBattery();

        bindLifecycle();
        // Depends on quickChargingMoreLayout, which is assigned in bindLifecycle.
        initMenuListeners();

        //add flags
        Window window = activityRef.get().getWindow();
        // These flags let the page appear above the keyguard in fullscreen.
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        //init ad mgr
        if (adManager == null) {
            adManager = new NativeAdController(new QuickChargingAdView(
                    getView(),
                    "",
                    "ca-app-pub-0000000000000000/0000000000",
                    2,
                    "",
                    false));
        }

        // Needs the text views that bindLifecycle bound.
        refreshTimeAndBattery();
    }

    /**
     * Looks up the views, gives the charging view and the filler a full screen height each, sets
     * the initial wave level and fonts, then starts the waves and bubbles.
     */
    private void bindLifecycle() {
        foregroundWave = findViewById(WaveView.class, R.id.wave_foreground);
        backgroundWave = findViewById(WaveView.class, R.id.wave_background);
        timeText = findViewById(TextView.class, R.id.tv_time);
        dateText = findViewById(TextView.class, R.id.tv_date);
        batteryPercentText = findViewById(TextView.class, R.id.tv_battery_percent);
        chargingTimeText = findViewById(TextView.class, R.id.tv_charging_time_left);
        quickChargingMoreLayout = findViewById(RelativeLayout.class, R.id.layout_quick_charging_more);

        findViewById(R.id.layout_charging_view).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ScreenUtils.getScreenHeight()));
        findViewById(R.id.tv_fill_content).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ScreenUtils.getScreenHeight()));
        backgroundWave.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        // The level is floored at 20, so 8% battery still draws the wave at 20.
        backgroundWave.setProgress(Math.max(20, batteryPercent));

        //set Typeface
        TypefaceHelper.setFontTypeTransation(getView(), new int[]{R.id.tv_time, R.id.tv_date, R.id.tv_battery_percent, R.id.tv_battery_percent_unit, R.id.tv_left_time_desc, R.id.tv_charging_time_left, R.id.tv_title_security, R.id.tv_title_power});

        enableWaveView(true);
        // Runs after enableWaveView because each delayed bubble task reads backgroundWave's
        // progress to size its rise.
        showBubble(true);
    }

    private void initBattery() {
        batteryPercent = BatteryMonitor.getInstance().availBatteryPercent();
    }

    private void initMenuListeners() {
        quickChargingMoreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping "more" reveals the menu row; tapping the row hides it again and opens
                // the disable dialog.
                findViewById(R.id.layout_menu_quick_charging_disable).setVisibility(View.VISIBLE);
            }
        });

        findViewById(R.id.layout_menu_quick_charging_disable).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.layout_menu_quick_charging_disable).setVisibility(View.GONE);
                Activity activity = activityRef.get();
                // Avoids showing a dialog on an activity that is already being torn down.
                if (!activity.isFinishing()) {
                    QuickChargingDisableDialog dialog = new QuickChargingDisableDialog(activity);
                    dialog.setCanceledOnTouchOutside(true);
                    // This page receives the dialog's onOK and onCancel callbacks.
                    dialog.setListener(QuickChargingPage.this);

                    dialog.show();
                }
            }
        });
    }

    public boolean isMenuShowed() {
        return findViewById(R.id.layout_menu_quick_charging_disable).getVisibility() == View.VISIBLE;
    }

    public void hideMenu() {
        findViewById(R.id.layout_menu_quick_charging_disable).setVisibility(View.GONE);
    }

    /**
     * On enable, the foreground wave starts at once and the background wave starts one second
     * later through a UI-thread task. On disable, both stop immediately.
     */
    public void enableWaveView(boolean enable) {
        if (enable) {
            foregroundWave.onVisibleChanged(View.VISIBLE);

            TaskScheduler.scheduleTaskOnUiThread(1000, new Runnable() {
                @Override
                public void run() {
                    backgroundWave.onVisibleChanged(View.VISIBLE);
                }
            });
        } else {
            foregroundWave.onVisibleChanged(View.GONE);
            backgroundWave.onVisibleChanged(View.GONE);
        }
    }

    /**
     * Writes the 24-hour time, a date of the form "week , month day+unit", the percent, the
     * floored wave level and the charging-time text.
     */
    private void refreshTimeAndBattery() {
        long currentTime = System.currentTimeMillis();
        timeText.setText(DateUtils.formatTimeWithStyle(currentTime, "HH:mm"));

        String week = DateUtils.getWeekString();
        String month = DateUtils.getMonthString();
        String day = DateUtils.getDayInMonth(currentTime) + ResourceUtils.getString(R.string.date_unit);
        dateText.setText(week + " , " + month + " " + day);

        batteryPercentText.setText("" + batteryPercent);

        backgroundWave.setProgress(Math.max(batteryPercent, 20));

        // The description text is reset on every call because the branches below only toggle its
        // visibility.
        findViewById(TextView.class, R.id.tv_left_time_desc).setText(R.string.charging_time_consuming);
        if (batteryPercent == 100) {
            chargingTimeText.setText(R.string.charging_finish);
            findViewById(R.id.tv_left_time_desc).setVisibility(View.GONE);
        } else {
            // Remaining time is the per-percent time multiplied by the percent still missing. At
            // 85% that is 15 times the per-percent value.
            long timeLeft = BatteryUtils.getChargingTimeForOnePercent(charging) * (100 - batteryPercent);
            long[] chargingTime = DateUtils.getHMStringByTime(timeLeft);

            String hour = "";
            String minute = "";

            // With any result other than two values, hour and minute stay empty and the text
            // becomes a single space.
            if (chargingTime.length == 2) {
                // Pads single digits with a leading zero, so 5 becomes "05" followed by the unit
                // string.
                hour = (chargingTime[0] < 10 ? "0" + chargingTime[0] : chargingTime[0]) + ResourceUtils.getString(R.string.hour);
                minute = (chargingTime[1] < 10 ? "0" + chargingTime[1] : chargingTime[1]) + ResourceUtils.getString(R.string.minute);
            }

            chargingTimeText.setText(hour + " " + minute);
            findViewById(R.id.tv_left_time_desc).setVisibility(View.VISIBLE);
        }

        // When not charging, these views become INVISIBLE and keep their space. The last line
        // keeps the description hidden when the battery is full.
        findViewById(R.id.iv_charging).setVisibility((charging) ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.tv_charging_time_left).setVisibility((charging) ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.tv_left_time_desc).setVisibility((!charging) ? View.INVISIBLE : (batteryPercent == 100 ? View.GONE : View.VISIBLE));
    }

    /**
     * Showing starts the three bubbles staggered at 1, 3 and 6 seconds, and only while charging. A
     * show request when not charging does nothing and leaves the flag as it is. Hiding clears
     * every bubble and resets the flag.
     */
    public void showBubble(boolean show) {
        final ImageView imgBubble1 = findViewById(ImageView.class, R.id.img_bubble1);
        final ImageView imgBubble2 = findViewById(ImageView.class, R.id.img_bubble2);
        final ImageView imgBubble3 = findViewById(ImageView.class, R.id.img_bubble3);

        if (show) {
            if (charging) {
                bubbleShowing.set(true);
                showBubbleAnim(imgBubble1, 1000);
                showBubbleAnim(imgBubble2, 3000);
                showBubbleAnim(imgBubble3, 6000);
            }
        } else {
            bubbleShowing.set(false);
            imgBubble1.clearAnimation();
            imgBubble2.clearAnimation();
            imgBubble3.clearAnimation();
        }
    }

    /**
     * Clears any running animation, then after the delay builds a 15-second upward move sized to
     * the current wave level. When it ends it replays while charging.
     */
    public void showBubbleAnim(final View bubble, int startDelay) {
        bubble.clearAnimation();
        TaskScheduler.scheduleTaskOnUiThread(startDelay, new Runnable() {
            @Override
            public void run() {
                int progress = backgroundWave.getProgress();
                // The math is integer before the float conversion. For example, 1920 * 60 / 100 =
                // 1152, so the bubble moves from 0 to -1112 px.
                float currentY = ScreenUtils.getScreenHeight() * progress / 100;

                TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, -currentY + 40);
                translateAnimation.setDuration(15000);
                translateAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (charging) {
                            // The same animation object is replayed, so its distance stays fixed
                            // until showBubble rebuilds it after a percent change.
                            bubble.startAnimation(animation);
                        } else {
                            bubble.clearAnimation();
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                bubble.startAnimation(translateAnimation);
            }
        });
    }

    /**
     * Fields update even before init. Bubbles restart when they are not running or the percent has
     * moved, so the rise distance follows the new wave level.
     */
    public void onEventMainThread(BatteryInfo batteryInfo) {
        batteryPercent = batteryInfo.batteryPercent();
        charging = batteryInfo.charging;
        if (didInit()) {
            refreshTimeAndBattery();

            if (!charging) {
                showBubble(false);
            } else {
                //若气泡动画没有显示或电量已经变化
                if (!bubbleShowing.get() || lastBubblePercent != batteryPercent) {
                    lastBubblePercent = batteryPercent;

                    showBubble(true);
                }
            }
        }
    }

    /**
     * Stops the waves and bubbles but leaves the charging field as it is.
     */
    public void onEventMainThread(ChargingStoppedEvent stoppedEvent) {
        if (didInit()) {
            enableWaveView(false);
            showBubble(false);
        }
    }

    /**
     * Restarts the waves, and the bubbles too if charging is still true.
     */
    public void onEventMainThread(AppScanStub appScanStub) {
        if (didInit()) {
            enableWaveView(true);
            showBubble(true);
        }
    }

    @Override
    public void becomeVisible() {
        super.becomeVisible();

    }

    @Override
    public void pageOnResume() {
        super.pageOnResume();

        // Runs at once if init is done, otherwise after one second. If init is still pending by
        // then, the refresh and the ad reload are skipped.
        TaskScheduler.scheduleTaskOnUiThread(didInit() ? 0 : 1000, new Runnable() {
            @Override
            public void run() {
                if (didInit()) {
                    refreshTimeAndBattery();
                    adManager.refreshAD();
                }
            }
        });
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onOK() {

        //隐藏按钮
        quickChargingMoreLayout.setVisibility(View.GONE);
    }

    /**
     * Ad settings for this page: the charging-specific ad layouts, 24 dp side margins, and no
     * click-time logging.
     */
    private class QuickChargingAdView extends AdConfig {

        public QuickChargingAdView(View adContainer, String text, String admobId, int adtype, String facebookId, boolean isDebug) {
            super(adContainer, text, admobId, adtype, facebookId, isDebug);
        }

        @Override
        public boolean shouldLogClickTime() {
            return false;
        }

        @Override
        public int getFbViewRes() {
            return R.layout.layout_ad_for_quick_charging;
        }

        @Override
        public int getAdmobViewRes(int admobLayoutType, boolean isDownloadType) {
            // Picks the app-install layout or the content layout from isDownloadType only, and
            // ignores admobLayoutType.
            return isDownloadType ? R.layout.layout_admob_advanced_app_install_ad_for_charging : R.layout.layout_admob_advanced_content_ad_for_charging;
        }

        @Override
        public int getAdViewMarginLeft() {
            // Converts 24 dp to pixels for the device density.
            return ScreenUtils.dp2Px(24);
        }

        @Override
        public int getAdViewMarginRight() {
            return ScreenUtils.dp2Px(24);
        }
    }
}
