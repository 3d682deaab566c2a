/*
 * Runs a security scan screen, then shows either a centered safe panel or a danger panel listing
 * flagged apps. onCreate binds the views, sets up a native ad and starts a ScanController. Its
 * listener stores each ScanResult by category and drives a percentage counter, while a rotation
 * and a grid of installed app icons, refilled in batches of five, play until scanning stops. When
 * the last scan action finishes or errors, showResult hides the scan layout and slides in the
 * panel chosen by the hasThreat flag that the listener builds up. A tap on the danger panel's
 * details view launches a result activity with the collected results; the safe panel closes the
 * screen after three seconds unless an ad has been shown.
 */
package com.obvivik.cleaner.security.applock.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvivik.cleaner.security.applock.R;
import de.greenrobot.event.EventBus;
import com.obvivik.cleaner.security.applock.ads.AdConfig;
import com.obvivik.cleaner.security.applock.ads.NativeAdController;
import com.obvivik.cleaner.security.applock.exclusion.InstalledPackages;
import com.obvivik.cleaner.security.applock.log.Logger;
import com.obvivik.cleaner.security.applock.manager.AppInfoManager;
import com.obvivik.cleaner.security.applock.manager.TypefaceHelper;
import com.obvivik.cleaner.security.applock.model.event.TouchState;
import com.obvivik.cleaner.security.applock.model.pojo.ScanResult;
import com.obvivik.cleaner.security.applock.model.pojo.SecurityProblemInfo;
import com.obvivik.cleaner.security.applock.scan.action.ScanCallbacks;
import com.obvivik.cleaner.security.applock.scan.action.ScanController;
import com.obvivik.cleaner.security.applock.task.TaskScheduler;
import com.obvivik.cleaner.security.applock.util.FormatUtils;
import com.obvivik.cleaner.security.applock.util.IntentUtils;
import com.obvivik.cleaner.security.applock.util.PackageUtils;
import com.obvivik.cleaner.security.applock.util.ScreenUtils;
import com.obvivik.cleaner.security.applock.view.FeatureFillView;
import com.obvivik.cleaner.security.applock.view.MyGridView;
import com.obvivik.cleaner.security.applock.view.ViewHolderUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ShortcutSecurityActivity extends BaseActivity {

    /**
     * shownPercent is the number on screen, raised by one per tick of percentUpdater;
     * targetPercent is picked in startScanning and is where the counter stops once the last scan
     * action is running.
     */
    private int shownPercent = 0, targetPercent = 0;
    private List<PackageInfo> installedApps = new ArrayList<>();
    private List<Drawable> scanIcons  = new ArrayList<>();
    /**
     * Position in installedApps of the next icon to add; addIconTask keeps it between zero and the
     * list size minus one.
     */
    private int iconIndex = 0;
    /**
     * True while icons keep cycling; addIconTask and collapseIconsTask only reschedule themselves
     * while it is set, so clearing it in stopIconLoading ends the loop after the current step.
     */
    private AtomicBoolean scanning = new AtomicBoolean(false);
    /**
     * Latest ScanResult per category type; a later start, update, finish or error for the same
     * category replaces the earlier entry, and the details click sends all entries on in ascending
     * key order.
     */
    private SparseArray<ScanResult> scanActions = new SparseArray<>();
    private ImageView scanIcon;
    private ScanIconAdapter scanAdapter;
    private MyGridView scanAppsGrid, dangerAppsGrid;
    private DangerAppAdapter dangerAdapter;
    /**
     * Package names flagged by a virus result, shown by dangerAdapter in the danger grid.
     */
    private List<String> dangerPackages = new ArrayList<>();
    /**
     * Steps the percentage counter still has to take, shared by the scan listener, which sets it,
     * and percentUpdater, which counts it down on the UI thread.
     */
    private int pendingPercent;
    LinearLayout layoutScan, layoutResultSafe, layoutResultDanger;
    TextView percentText;
    private ScanController scanner;
    private boolean resultLaunched = false;
    /**
     * Once true it stays true for the rest of the scan, because the listener only calls
     * handleScanResult while it is false; showResult reads it to pick the panel.
     */
    private boolean hasThreat;

    private Animation rotateAnimation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shortcut_security);
        bindViews();
        applySavedLocale();
        // isScanSkipped returns false, so the scan path is the one taken here.
        if (isScanSkipped()) {
            showResult(false);
        } else {
            startScanning();
        }
        // Registered after the scan starts; from here a posted TouchState reaches
        // onEventMainThread on the main thread.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the scanner so its callbacks no longer act on this finished activity;
        // stopScanAnimation then clears the scanning flag so the icon tasks stop rescheduling.
        if (scanner != null) {
            scanner.cancel();
        }
        stopScanAnimation();
        EventBus.getDefault().unregister(this);
        adManager = null;
    }

    /**
     * A touch that is not a long press ends the screen, whatever stage the scan or result display
     * has reached.
     */
    public void onEventMainThread(TouchState touchState){
        if (!touchState.longPress) {
            finish();
        }
    }

    /**
     * Builds the ad configuration over the window's decor view and requests an ad; ShortcutAd's
     * callbacks later set adShown or finish the activity.
     */
    private void applySavedLocale() {   adManager = new NativeAdController(new ShortcutAd(
            getWindow().getDecorView(),
            "",
            "YOUR_ADMOB_AD_UNIT_ID",
            2,
            "",
            false));

        // Refresh ad.
        adManager.refreshAD();

    }

    /**
     * Set by ShortcutAd.onAdShow; while false, the safe result closes the screen three seconds
     * after appearing.
     */
    private boolean adShown = false;
    private NativeAdController adManager;

    private void bindViews() {
        layoutScan = (LinearLayout) findViewById(R.id.layout_scan);
        scanIcon = (ImageView) findViewById(R.id.iv_scan);
        percentText = (TextView) findViewById(R.id.tv_percent);

        layoutResultSafe = (LinearLayout) findViewById(R.id.layout_result_safe);
        layoutResultDanger = (LinearLayout) findViewById(R.id.layout_result_danger);

        // Starts the icon grid empty so addIconTask fills it from the first slot.
        scanIcons.clear();
        scanAppsGrid = (MyGridView) findViewById(R.id.gv_scan_apps);
        scanAdapter = new ScanIconAdapter();
        scanAppsGrid.setAdapter(scanAdapter);

        dangerAppsGrid = (MyGridView) findViewById(R.id.grid_danger_apps);
        dangerAdapter = new DangerAppAdapter();
        dangerAppsGrid.setAdapter(dangerAdapter);

        //tv details
        findViewById(R.id.tv_danger_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //返回结果界面
                ArrayList<ScanResult> list = new ArrayList<>();
                boolean hasThrea = false;
                // Copies every stored result and marks a threat when any result's payload is a
                // non-empty list, whatever its category.
                for (int i = 0; i < scanActions.size(); i++) {
                    ScanResult scanResult = scanActions.valueAt(i);
                    list.add(scanResult);
                    if (scanResult.payload != null && ((List) scanResult.payload).size() > 0) {
                        hasThrea = true;
                    }
                }
                launchResult(hasThrea, list);
            }
        });

        //font
        TypefaceHelper.setFontTypeTransation(getWindow().getDecorView(),
                R.id.tv_safe_desc,
                R.id.tv_danger_title,
                R.id.tv_danger_view,
                R.id.tv_virus_found,
                R.id.tv_percent,
                R.id.tv_virus_scanning);
    }

    private boolean isScanSkipped() {
        return false;
    }



    private void launchResult(boolean hasThreat, ArrayList<ScanResult> results) {
        final Intent intent = IntentUtils.createActivityStartIntent(this, hasThreat ?
                SecurityScanResultActivity.class : SecurityResultAdActivity.class);
        // The caller's parent_type extra is passed through unchanged to the result activity.
        String parentType = getIntent().getStringExtra("parent_type");
        intent.putExtra("scan_result", results);
        intent.putExtra("parent_type", parentType);
        intent.putExtra(FeatureFillView.EXTRA_FEATURE_TYPE, 64);
        intent.putExtra("back_to_main", shouldBackToMain());
        resultLaunched = true;
        // The start is delayed by 500 and skipped if the activity is already finishing, for
        // example when a TouchState tap closed it in the meantime.
        TaskScheduler.scheduleTaskOnUiThread(500, new Runnable() {
            @Override
            public void run() {
                if(!isFinishing()) {
                    startActivity(intent);
                    finish();
                }
            }
        });
    }

    private void showSafeResult() {
        // Made visible but transparent so the panel can be laid out before animateSafeResult reads
        // its height half a second later.
        layoutResultSafe.setVisibility(View.VISIBLE);
        layoutResultSafe.setAlpha(0f);
        TaskScheduler.scheduleTaskOnUiThread(500, new Runnable() {
            @Override
            public void run() {
                layoutResultSafe.setAlpha(1f);
                animateSafeResult();
                //显示完3s后如果广告还没有显示，则finish
                if (!adShown) {
                    TaskScheduler.scheduleTaskOnUiThread(3000, new Runnable() {
                        @Override
                        public void run() {
                            // adShown is read again when the timer fires, so an ad that appears
                            // during the three seconds keeps the screen open.
                            if (!adShown) {
                                finish();
                            }
                        }
                    });
                }
            }
        });
    }

    private void showDangerResult() {
        // Unlike the safe panel, this one has no timer that closes the screen; it stays until the
        // details tap or a TouchState event.
        layoutResultDanger.setVisibility(View.VISIBLE);
        layoutResultDanger.setAlpha(0f);
        TaskScheduler.scheduleTaskOnUiThread(500, new Runnable() {
            @Override
            public void run() {
                layoutResultDanger.setAlpha(1f);
                animateDangerResult();
            }
        });
    }

    private void showResult(boolean hasThreat) {
        stopScanAnimation();
        layoutScan.setVisibility(View.GONE);
        // Branches on the hasThreat field collected by the scan listener, not on the parameter.
        if (this.hasThreat) {
            showDangerResult();
        } else {
            showSafeResult();
        }
    }

    private void startRotation() {
        rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.security_scan_rotate_animation);
        LinearInterpolator lin = new LinearInterpolator();
        rotateAnimation.setInterpolator(lin);
        scanIcon.startAnimation(rotateAnimation);
    }

    private void stopRotation() {
        scanIcon.clearAnimation();
    }

    /**
     * 获取系统已安装应用
     */
    private void loadApps() {
        // Excludes system apps and the packages in InstalledPackages.whitelistPackages. The icon
        // animation starts 1000 later.
        List<PackageInfo> infos = AppInfoManager.getInstance().getPackageInfoList(false);
        List<String> lockedApps = InstalledPackages.whitelistPackages;
        for (PackageInfo info : infos) {
            //过滤系统应用
            if(!PackageUtils.isSystemApp(info.packageName)){
                //过滤自选应用
                if (!lockedApps.contains(info.packageName)) {
                    installedApps.add(info);
                }
            }
        }
        // The flag is set before the first addIconTask is scheduled, since that task and its
        // successors only keep going while it is true.
        scanning.set(true);
        TaskScheduler.schedule(1000, addIconTask);
    }

    /**
     * Only stops new icon steps: an icon step already scheduled still adds its icon once, and a
     * running collapse animation still completes.
     */
    private void stopIconLoading() {
        scanning.set(false);
    }

    private void startScan() {
        startRotation();
        loadApps();
    }

    private void animateSafeResult() {
        float screenHeight =  ScreenUtils.getScreenHeight();
        float layoutSafeHeight =  layoutResultSafe.getHeight();
        // Height is 0 until the panel has been laid out, so 300 dp is used instead. Example:
        // screen 1920 px and panel 600 px give toY = 960 - 300 = 660, so the panel rises from y
        // 1920 to 660 over 1000 ms and ends centered.
        if (layoutSafeHeight == 0) {
            layoutSafeHeight = ScreenUtils.dp2Px(300);
        }
        float toY = screenHeight/2 - layoutSafeHeight/2;
        ObjectAnimator animator = ObjectAnimator.ofFloat(layoutResultSafe, "y", screenHeight, toY);
        animator.setDuration(1000).start();
    }

    private void animateDangerResult() {
        float screenHeight =  ScreenUtils.getScreenHeight();
        ViewGroup.LayoutParams params = layoutResultDanger.getLayoutParams();
        float layoutDangerHeight =  layoutResultDanger.getHeight();
        // Same centering as the safe panel, with a 176 dp fallback height when the panel has not
        // been laid out yet.
        if (layoutDangerHeight == 0) {
            layoutDangerHeight = ScreenUtils.dp2Px(176);
        }
        float toY = screenHeight/2 - layoutDangerHeight/2;
        ObjectAnimator animator = ObjectAnimator.ofFloat(layoutResultDanger, "y", screenHeight, toY);
        animator.setDuration(1000).start();
    }

    private void stopScanAnimation() {
        stopRotation();
        stopIconLoading();
    }

    private void startScanning() {
        // Math.random() is in [0, 1), so the cast yields a value from 90 to 98.
        targetPercent = (int) (90 + Math.random() * 9);
        // Cancels any earlier scanner so two listeners never feed the same counter.
        if (scanner != null) {
            scanner.cancel();
        }
        scanner = new ScanController(new ScanCallbacks.ScanListener() {
            @Override
            public void onScanActionStart(final ScanResult result) {
                //开启百分比闪动
                scanActions.put(result.category.getType(), result);
                // Spreads the steps up to the scanner's reported percentage over the result's
                // timestamp value. With getPercentage 40, shownPercent 10 and timestamp 3000,
                // there are 30 steps that tick at an interval of 100. A zero difference skips the
                // reschedule, which also avoids dividing by zero.
                pendingPercent = scanner.getPercentage() - shownPercent;
                if (pendingPercent != 0)
                    updatePercentage(result.timestamp / pendingPercent);
            }

            @Override
            public void onScanActionUpdated(ScanResult result) {
                scanActions.put(result.category.getType(), result);
            }

            @Override
            public void onScanActionFinish(final ScanResult result) {
                scanActions.put(result.category.getType(), result);
                TaskScheduler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Once a threat is found, handleScanResult is not called again, so danger
                        // packages come only from the first result that reports any.
                        if (!hasThreat) {
                            hasThreat = !handleScanResult(result);
                        }
                        // On the last action the counter is sped up to cover the rest up to 100 in
                        // about 1000. From 60, the 40 steps tick every 25. At least one step is
                        // used so the division never divides by zero, and the result panel appears
                        // 1200 later, after the counter has had time to run.
                        if (scanner.isLastAction()) {
                            pendingPercent = 100 - shownPercent;
                            if (pendingPercent == 0)
                                pendingPercent = 1;
                            updatePercentage(1000 / pendingPercent);
                            TaskScheduler.scheduleTaskOnUiThread(1200, new Runnable() {
                                @Override
                                public void run() {
                                    showResult(true);
                                }
                            });

                        }
                        // runNextAction is called after every finish, including the last one.
                        scanner.runNextAction();
                    }
                });
            }

            @Override
            public void onError(final ScanResult result) {
                scanActions.put(result.category.getType(), result);
                // The error path handles the result like a finish but shows the result panel right
                // away rather than after 1200.
                TaskScheduler.scheduleTaskOnUiThread(0, new Runnable() {
                    @Override
                    public void run() {
                        if (!hasThreat) {
                            hasThreat = !handleScanResult(result);
                        }
                        if (scanner.isLastAction()) {
                            pendingPercent = 100 - shownPercent;
                            if (pendingPercent == 0)
                                pendingPercent = 1;
                            updatePercentage(1000 / pendingPercent);
                            showResult(true);
                        }
                        scanner.runNextAction();
                    }
                });
            }
        }, 4);
        // The controller is created, initialised and started before the rotation and icon cycling
        // begin; percentUpdater reads scanner.isLastAction, so scanner is set before any counter
        // tick can run.
        scanner.init();
        scanner.start();
        startScan();
    }

    // Advances the shown percentage one step per tick until the pending steps are used up.
    Runnable percentUpdater = new Runnable() {
        @Override
        public void run() {
            // Decremented on the UI thread, where the count is also set and checked. The check
            // below treats a negative count as the end of this run of steps.
            TaskScheduler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pendingPercent--;
                    if (pendingPercent < 0) {
                        TaskScheduler.removeScheduledTask(percentUpdater);
                    } else {
                        // Example: with pendingPercent 3, the next three ticks each add one, and
                        // the fourth, taking the count to -1, removes the task.
                        shownPercent++;
                        final boolean isLastAction = scanner.isLastAction();
                        // During the last action the counter stops on reaching targetPercent, so
                        // it can end between 90 and 98 rather than 100; both operands of the
                        // single & are evaluated on every tick.
                        if (shownPercent == targetPercent & isLastAction) {
                            shownPercent = targetPercent;
                            TaskScheduler.removeScheduledTask(percentUpdater);
                        }
                        String template = getString(R.string.format_percent);
                        // The number is formatted for the locale, then inserted into the
                        // format_percent string.
                        String percentString = String.format(template, FormatUtils.formatLocaleInteger(shownPercent));
                        percentText.setText(percentString);
                    }

                }
            });
        }
    };

    /**
     * Replaces any running schedule so only one repeating percentUpdater exists; the first tick
     * runs at once and later ones follow every interval, regardless of how long each tick takes.
     * If scheduling throws, the exception is printed and, with the old schedule already removed,
     * the counter stays idle.
     */
    public void updatePercentage(long interval) {
        try {
            TaskScheduler.removeScheduledTask(percentUpdater);
            TaskScheduler.scheduleTaskAtFixedRateIgnoringTaskRunningTime(0, interval, percentUpdater);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Returns false when the result reports threats.
    private boolean handleScanResult(ScanResult result) {
        // Only ACTION_VIRUS results are inspected; any other category is logged as an error and
        // counted as clean. For a virus result, each SecurityProblemInfo's package goes to
        // dangerPackages and the danger grid refreshes.
        switch (result.category) {
            case ACTION_VIRUS:
                if (result.payload != null && ((List) result.payload).size() > 0) {
                    for (SecurityProblemInfo info : (List<SecurityProblemInfo>) result.payload) {
                        dangerPackages.add(info.packageName);
                    }
                    dangerAdapter.notifyDataSetChanged();
                    return false;
                } else {
                    return true;
                }
            default:
                Logger.error(new Exception("unhandled Action Result" + result.category));
                return true;

        }
    }

    Runnable collapseIconsTask = new Runnable() {
        @Override
        public void run() {
            // Runs only when the grid holds exactly five icons. After a 300 ms delay, each child
            // view that exists slides up by its own height plus 50 px over 300 ms, all together.
            if (scanIcons.size() == 5){
                Collection<Animator> animators = new ArrayList<>();
                AnimatorSet animatorSet = new AnimatorSet();
                for (int i = 0; i < scanAdapter.getCount(); i++) {
                    View childAt = scanAppsGrid.getChildAt(i);
                    if (childAt != null) {
                        ObjectAnimator animator = ObjectAnimator.ofFloat(childAt, "y", childAt.getY(), childAt.getY() - childAt.getHeight() - 50);
                        animator.setDuration(300);
                        animators.add(animator);
                    }
                }
                animatorSet.playTogether(animators);
                animatorSet.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // When the slide ends, the grid is emptied and, if scanning continues, a
                        // new batch of five starts 300 later.
                        scanIcons.clear();
                        scanAdapter.notifyDataSetChanged();
                        if (scanning.get()) {
                            TaskScheduler.schedule(300, addIconTask);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                animatorSet.setStartDelay(300);
                animatorSet.start();
            }
        }
    };

    Runnable addIconTask = new Runnable() {
        @Override
        public void run() {
            TaskScheduler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // No icons to show when no app is left after filtering in loadApps. iconIndex
                    // wraps, so the icons cycle through the list repeatedly.
                    if (installedApps.isEmpty()) {
                        return;
                    }
                    // Example with three apps: indices 0, 1, 2, 0, 1 fill the five slots.
                    PackageInfo packageInfo = installedApps.get(iconIndex % installedApps.size());
                    scanIcons.add(PackageUtils.getPackageIcon(packageInfo.packageName));
                    scanAdapter.notifyDataSetChanged();
                    iconIndex = (iconIndex + 1) % installedApps.size();
                    //要滚动动画了
                    if (scanIcons.size() < 5) {
                        if (scanning.get()) {
                            TaskScheduler.schedule(200, addIconTask);
                        }
                    } else if (scanIcons.size() == 5) {
                        //动画
                        TaskScheduler.runOnUiThread(collapseIconsTask);
                    }
                }
            });
        }
    };

    private class ScanIconAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return scanIcons.size();
        }

        @Override
        public Object getItem(int position) {
            return scanIcons.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row is inflated only when no view is recycled; ViewHolderUtils.get then finds the
            // image view inside it.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.layout_shortcut_app_grid_item, null);
            }
            Drawable icon = scanIcons.get(position);
            ImageView image = ViewHolderUtils.get(convertView, R.id.iv_image);
            image.setImageDrawable(icon);

            //如果是最后一个，则显示一个动画
            if (position == getCount()-1) {
                // The newest icon scales in from 0 to full size on both axes over 500 ms, so each
                // icon added by addIconTask pops in.
                ObjectAnimator animatorX = ObjectAnimator.ofFloat(convertView, "scaleX", 0.0f, 1.0f);
                ObjectAnimator animatorY = ObjectAnimator.ofFloat(convertView, "scaleY", 0.0f, 1.0f);
                AnimatorSet set = new AnimatorSet();
                set.setDuration(500);
                set.play(animatorX).with(animatorY);
                set.start();
            }

            return convertView;
        }
    }

    private class DangerAppAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return dangerPackages.size();
        }

        @Override
        public Object getItem(int position) {
            return dangerPackages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.layout_shortcut_app_grid_item, null);
            }
            String packageName = dangerPackages.get(position);
            // The icon is looked up by package name on every bind rather than kept.
            Drawable icon = PackageUtils.getPackageIcon(packageName);
            ImageView image = ViewHolderUtils.get(convertView, R.id.iv_image);
            image.setImageDrawable(icon);
            return convertView;
        }
    }

    private class ShortcutAd extends AdConfig {

        public ShortcutAd(View view, String placement, String admob, int admobType, String facebook, boolean autoFillHeight) {
            // Passes its arguments straight to AdConfig.
            super(view, placement, admob, admobType, facebook, autoFillHeight);
        }

        @Override
        public int getFbViewRes() {
            return R.layout.layout_facebook_ad_for_shortcut;
        }

        @Override
        public int getAdmobViewRes(int admobType, boolean autoDecide) {
            // Picks the app-install layout when autoDecide is true and the content layout
            // otherwise; admobType is not read here.
            if (autoDecide) {
                return R.layout.layout_admob_advanced_app_install_ad_for_shortcut;
            } else {
                return R.layout.layout_admob_advanced_content_ad_for_shortcut;
            }
        }

        @Override
        public int getMediaViewPaddingLeft() {
            // An 8 dp padding, converted to pixels; the right side uses the same value.
            return ScreenUtils.dp2Px(8);
        }

        @Override
        public int getMediaViewPaddingRight() {
            return ScreenUtils.dp2Px(8);
        }

        @Override
        public void onAdShow() {
            super.onAdShow();
            // Recorded after the super call, so the safe panel's three-second close is skipped
            // once an ad has shown.
            adShown = true;
        }

        @Override
        public void onAdClicked(boolean isFacebook) {
            super.onAdClicked(isFacebook);
            // Clicking the ad closes this screen.
            finish();
        }
    }
}
