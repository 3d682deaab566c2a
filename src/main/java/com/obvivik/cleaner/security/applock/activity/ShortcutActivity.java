/*
 * Runs a timed boost screen. It scans with a rotating icon, then moves to a boost area where app
 * icons fly to the centre while a progress ring and a percent counter run to 100, and finally
 * shows a result message and a native ad. Scan results from MemoryCleaner fill cleanableItems and
 * a deduplicated packageNames list. That list is padded from installed packages and read four
 * names at a time by the repeating iconTask. showResult returns early unless two flags are both
 * true: progressFinished, set by the progress timer, and resultAllowed, set when the last fly
 * animator ends after every icon has loaded. A boost recorded within the last thirty minutes skips
 * straight to the result.
 */
package com.obvivik.cleaner.security.applock.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.text.Html;
import android.util.SparseArray;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvivik.cleaner.security.applock.R;
import com.obvivik.cleaner.security.applock.ads.AdConfig;
import com.obvivik.cleaner.security.applock.ads.NativeAdController;
import com.obvivik.cleaner.security.applock.log.Logger;
import com.obvivik.cleaner.security.applock.manager.AppInfoManager;
import com.obvivik.cleaner.security.applock.manager.MemoryCleaner;
import com.obvivik.cleaner.security.applock.manager.PreferenceStore;
import com.obvivik.cleaner.security.applock.task.TaskScheduler;
import com.obvivik.cleaner.security.applock.util.FormatUtils;
import com.obvivik.cleaner.security.applock.util.LanguageManager;
import com.obvivik.cleaner.security.applock.util.PackageUtils;
import com.obvivik.cleaner.security.applock.util.ResourceUtils;
import com.obvivik.cleaner.security.applock.util.ScreenUtils;
import com.obvivik.cleaner.security.applock.model.event.TouchState;
import com.obvivik.cleaner.security.applock.model.pojo.AppLockItem;
import com.obvivik.cleaner.security.applock.view.CircleProgressBar;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 快捷方式加速页面: 先扫描, 再播放加速动画并显示结果.
 */
public class ShortcutActivity extends BaseActivity implements MemoryCleaner.CleanCallback
{
    RelativeLayout scanLayout;
    RelativeLayout boostLayout;
    ImageView scanIcon;
    CircleProgressBar progressBar;
    TextView percentText;

    Animation rotateAnimation;
    /**
     * Time the scan rotation started. startScan uses it to keep the scan phase on screen for at
     * least two seconds.
     */
    private long scanStartTime;

    private NativeAdController adLoader;

    /**
     * Deduplicates the package names of cleanable items, since several items can share one
     * package.
     */
    HashSet<String> uniquePackages = new HashSet<>();
    /**
     * Ordered list of package names whose icons are shown. iconIndex walks it from the front, and
     * startBoostAnim pads it up to twelve entries.
     */
    ArrayList<String> packageNames = new ArrayList<>();
    /**
     * Items returned by the scan. Their count picks the percentage in getBoostCount, and a clone
     * of the list is handed to the memory clean.
     */
    ArrayList<AppLockItem> cleanableItems = new ArrayList<>();

    /**
     * 管理小应用图标.
     */
    class IconHolder
    {
        ImageView icon;
        AnimatorSet animator;
        /**
         * Set when iconTask loads a new drawable into icon and cleared when startIconAnims starts
         * the animator, so each loaded drawable flies once.
         */
        boolean ready;
    }

    /**
     * Four holders keyed 0 to 3. The key doubles as the loop index in iconTask, startIconAnims and
     * onlyOneAnimating.
     */
    SparseArray<IconHolder> iconHolders = new SparseArray<>();

    /**
     * Position in packageNames of the next icon to load. It only grows.
     */
    int iconIndex = 0;
    /**
     * Becomes true once iconIndex passes the end of packageNames. Until then, an ending fly
     * animator cannot set resultAllowed.
     */
    AtomicBoolean allIconsLoaded = new AtomicBoolean(false);

    /**
     * Set by ShortcutAd.onAdShow. If it is still false three seconds after the result appears, the
     * activity finishes.
     */
    private boolean adShown = false;
    /**
     * Both flags start true so the early result path in onCreate passes the check in showResult.
     * startBoostAnim clears them, and each is reopened separately.
     */
    private boolean progressFinished = true;
    private boolean resultAllowed = true;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Turkish selects a separate layout. Both layouts must contain every view id looked up
        // below.
        setContentView(LanguageManager.get().getLanguage().equals("tr") ? R.layout.activity_shortcut_tr : R.layout.activity_shortcut);

        initViews();
        // Ad loading starts here, alongside the scan, so adShown can already be true when
        // showResult runs.
        initAd();

        // 30分钟内已加速过, 直接显示结果
        long lastBoost = PreferenceStore.getLong("last_boost_time", 0L);
        if (System.currentTimeMillis() - lastBoost < 1800000L)
        {
            // Passing false leaves the stored boost time unchanged, so the window still counts
            // from the last real boost. cleanableItems is empty here, so the best-performance text
            // is shown.
            showResult(false);
        }
        else
        {
            startScan();
        }

        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Stops the repeating icon loader, which would otherwise keep firing every second after
        // the screen is gone.
        TaskScheduler.removeScheduledTask(iconTask);
        EventBus.getDefault().unregister(this);

        adLoader = null;
    }

    public void onEventMainThread(TouchState touchState)
    {
        // TouchState events arrive through EventBus. Any touch that is not a long press closes
        // this screen.
        if (!touchState.longPress)
        {
            finish();
        }
    }

    private void initAd()
    {
        ShortcutAd ad = new ShortcutAd(getWindow().getDecorView(), "", "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", 2, "", false);
        adLoader = new NativeAdController(ad);
        // The request starts now, and its outcome reaches this activity through the ShortcutAd
        // callbacks.
        adLoader.refreshAD();
    }

    private void initViews()
    {
        scanLayout = (RelativeLayout) findViewById(R.id.layout_scan);
        boostLayout = (RelativeLayout) findViewById(R.id.layout_boost);
        scanIcon = (ImageView) findViewById(R.id.iv_scan);
        progressBar = (CircleProgressBar) findViewById(R.id.cpb_boost_circle_bar);
        percentText = (TextView) findViewById(R.id.tv_boost_percent);

        // The counter shows a locale-formatted 0 until startCountAnim drives it to 100.
        percentText.setText(FormatUtils.formatLocaleInteger(0));

        findViewById(TextView.class, R.id.tv_percent_unit).setText("%");

        // A top margin of the full screen height parks the ad container below the visible area.
        // slideAdView later moves it up with a translation.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) findViewById(R.id.linAdView).getLayoutParams();
        params.topMargin = ScreenUtils.getScreenHeight();
        findViewById(R.id.linAdView).setLayoutParams(params);
    }

    private void startScan()
    {
        Logger.d("ShortcutActivity", "startScan");

        scanLayout.setVisibility(View.VISIBLE);
        boostLayout.setVisibility(View.INVISIBLE);

        // This call also records scanStartTime, so it must run before the background task computes
        // its delay.
        startRotateAnimation();

        TaskScheduler.run(new Runnable()
        {
            @Override
            public void run()
            {
                // The query runs off the UI thread, and its list is then handed to the UI thread
                // below.
                final List<AppLockItem> canClean = MemoryCleaner.getInstance().getCanCleanList(true, true);
                // The delay tops the scan up to two seconds. If the query ends 600 ms after
                // scanStartTime, the result is applied 1400 ms later. A query longer than two
                // seconds gives a negative value, which Math.max clamps to 0.
                TaskScheduler.scheduleTaskOnUiThread(Math.max(0, 2000 - System.currentTimeMillis() + scanStartTime), new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The activity may be closing when this delayed task runs. Returning early
                        // avoids touching views and starting a clean for a closed screen.
                        if (isFinishing()) return;

                        cleanableItems.addAll(canClean);
                        for (AppLockItem item : canClean)
                        {
                            uniquePackages.add(item.packageName);
                        }

                        // HashSet order is unspecified, so icon order does not follow scan order.
                        packageNames.addAll(uniquePackages);

                        TaskScheduler.scheduleTaskOnUiThread(1000, new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // A clone is passed so the cleaner gets its own list while
                                // cleanableItems stays intact for getBoostCount. The clean starts
                                // one second after the transition begins.
                                MemoryCleaner.getInstance().doMemoryClean(ShortcutActivity.this, (ArrayList<AppLockItem>) cleanableItems.clone(), 50L);
                            }
                        });

                        // The transition starts at once, in parallel with the delayed clean.
                        hideDescription();
                    }
                });
            }
        });
    }

    private void startRotateAnimation()
    {
        rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.boost_scan_rotate_animation);
        // A linear interpolator keeps the spin speed constant.
        rotateAnimation.setInterpolator(new LinearInterpolator());
        scanIcon.startAnimation(rotateAnimation);

        scanStartTime = System.currentTimeMillis();
    }

    private void hideDescription()
    {
        findViewById(R.id.tv_desc).setVisibility(View.GONE);
        playTransition();
    }

    /**
     * 扫描图标缩小消失, 加速区域放大出现.
     */
    private void playTransition()
    {
        // scan frame part
        AlphaAnimation smallScanAlpha = new AlphaAnimation(1.0f, 0.0f);
        // The pivot at half width and half height shrinks the icon toward its own centre.
        ScaleAnimation smallScanScale = new ScaleAnimation(1f, 0f, 1f, 0f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);

        AnimationSet smallScanFrameAnim = new AnimationSet(true);
        smallScanFrameAnim.addAnimation(smallScanAlpha);
        smallScanFrameAnim.addAnimation(smallScanScale);

        // fillAfter keeps the scan icon at zero scale and alpha after 800 ms. Without it, the icon
        // would snap back into view.
        smallScanFrameAnim.setFillAfter(true);

        smallScanFrameAnim.setDuration(800);

        // A zero delay posts the boost-area animation to the UI queue, so it begins right after
        // the scan icon's shrink and both run together.
        TaskScheduler.scheduleTaskOnUiThread(0, new Runnable()
        {
            @Override
            public void run()
            {
                AlphaAnimation boostScanAlpha = new AlphaAnimation(0.0f, 1f);
                ScaleAnimation boostScanScale = new ScaleAnimation(0f, 1f, 0f, 1f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);

                AnimationSet boostAnim = new AnimationSet(true);
                boostAnim.addAnimation(boostScanAlpha);
                boostAnim.addAnimation(boostScanScale);
                boostAnim.setDuration(1000);
                boostAnim.setFillAfter(true);

                boostAnim.setAnimationListener(new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation)
                    {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        // Holders and their fly targets depend on view positions and sizes, so
                        // they are built only after the boost area is visible and laid out.
                        initIconHolders();

                        // startBoostAnim must run first. It pads packageNames, which sets the
                        // duration read by the ring, the counter and the result timer.
                        startBoostAnim();
                        startProgressAnim();
                        startCountAnim();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation)
                    {

                    }
                });

                boostLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.layout_anim_center).startAnimation(boostAnim);
            }
        });

        scanIcon.clearAnimation();
        scanIcon.startAnimation(smallScanFrameAnim);
    }

    /**
     * 取ANIM区域中点.
     */
    private float[] getAnimCenter()
    {
        RelativeLayout centerLayout = (RelativeLayout) findViewById(R.id.layout_anim_center);
        // The midpoint is in the parent's coordinates. It is summed as ints and halved with
        // integer division, so left 100 and right 301 give 200.
        float centerX = (centerLayout.getLeft() + centerLayout.getRight()) / 2;
        float centerY = (centerLayout.getTop() + centerLayout.getBottom()) / 2;
        return new float[]{centerX, centerY};
    }

    /**
     * 计算图标飞到动画中点时的目标坐标.
     *
     * @param view 图标
     * @return (x, y)
     */
    private float[] getTargetOffset(View view)
    {
        // A null view yields the origin instead of throwing.
        if (view == null)
        {
            return new float[]{0f, 0f};
        }

        float[] centerPoint = getAnimCenter();

        // Subtracting half the icon size gives the top-left corner that centres the icon on that
        // point. A 48-pixel icon aimed at centre (200, 300) targets (176, 276).
        float x = centerPoint[0] - view.getWidth() / 2;
        float y = centerPoint[1] - view.getHeight() / 2;
        return new float[]{x, y};
    }

    private AnimatorListenerAdapter animatorListener = new AnimatorListenerAdapter()
    {
        @Override
        public void onAnimationEnd(Animator animation)
        {
            // The result is unlocked only when all icons are loaded and the ending icon animator
            // is the only one left running. showResult still waits for progressFinished as well.
            if (allIconsLoaded.get() && onlyOneAnimating(animation))
            {
                Logger.d("shortcut", "all played ....");

                resultAllowed = true;
                showResult(true);
            }
        }
    };

    private boolean onlyOneAnimating(Animator ending)
    {
        // The ending animator is counted by identity because it may no longer report running
        // inside onAnimationEnd. A total of 1 means no other fly animator is still running.
        int count = 0;
        synchronized (iconHolders)
        {
            for (int i = 0; i < iconHolders.size(); i++)
            {
                IconHolder holder = iconHolders.get(i);
                if (holder.animator.isRunning() || holder.animator == ending)
                {
                    count++;
                }
            }
        }
        return count == 1;
    }

    private AnimatorSet createFlyAnimator(View view)
    {
        float[] targetOffset = getTargetOffset(view);
        // Start values are captured once here. Every later start of this set flies the icon from
        // its original spot again, and alpha and scale reset to 1.
        ObjectAnimator moveX = ObjectAnimator.ofFloat(view, "x", view.getX(), targetOffset[0]);
        ObjectAnimator moveY = ObjectAnimator.ofFloat(view, "y", view.getY(), targetOffset[1]);
        ObjectAnimator alpha = ObjectAnimator.ofFloat(view, "alpha", 1f, 0.0f);

        ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, "scaleX", 1f, 0.2f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, "scaleY", 1f, 0.2f);

        final AnimatorSet set = new AnimatorSet();
        set.setInterpolator(new AccelerateInterpolator());
        set.play(moveX).with(moveY).with(alpha).with(scaleX).with(scaleY);
        // At 500 ms, a flight normally ends before the one-second iconTask refills the same
        // holder.
        set.setDuration(500);
        set.addListener(animatorListener);

        return set;
    }

    private IconHolder createIconHolder(int index)
    {
        IconHolder holder = new IconHolder();
        // Only indices 0 to 3 map to a view, and initIconHolders passes no others.
        switch (index)
        {
            case 0:
                holder.icon = (ImageView) findViewById(R.id.iv_object_0);
                break;
            case 1:
                holder.icon = (ImageView) findViewById(R.id.iv_object_1);
                break;
            case 2:
                holder.icon = (ImageView) findViewById(R.id.iv_object_2);
                break;
            case 3:
                holder.icon = (ImageView) findViewById(R.id.iv_object_3);
                break;
        }
        holder.animator = createFlyAnimator(holder.icon);
        holder.ready = false;
        return holder;
    }

    private void initIconHolders()
    {
        // Four matches the number of icon views and the four icons per second assumed by
        // getAnimDuration.
        final int maxCount = 4;
        for (int i = 0; i < maxCount; i++)
        {
            iconHolders.put(i, createIconHolder(i));
        }
    }

    private void startBoostAnim()
    {
        Logger.d("ShortcutActivity", "startBoostAnim");

        // Twelve names give three one-second rounds of four icons. Shorter lists are topped up
        // with installed packages not already present, stopping at twelve. Longer scan lists are
        // kept whole.
        if (packageNames.size() < 12)
        {
            // fill up with installed packages
            List<PackageInfo> allPackages = AppInfoManager.getInstance().getPackageInfoList(false);
            for (PackageInfo info : allPackages)
            {
                String packageName = info.packageName;
                if (!packageNames.contains(packageName))
                {
                    packageNames.add(packageName);
                    if (packageNames.size() >= 12) break;
                }
            }
        }

        scanLayout.setVisibility(View.INVISIBLE);
        boostLayout.setVisibility(View.VISIBLE);

        // Closing both flags means neither the progress timer nor the icon animations alone can
        // show the result.
        progressFinished = false;
        resultAllowed = false;

        // With delay 0 and a 1000 ms period, the first batch of icons loads immediately and a new
        // batch loads each second until showResult removes the task.
        TaskScheduler.scheduleTaskAtFixedRateIncludingTaskRunningTime(0, 1000, iconTask);
    }

    private void startIconAnims()
    {
        for (int i = 0; i < iconHolders.size(); i++)
        {
            final IconHolder holder = iconHolders.get(i);
            // Starts are staggered: holder 0 at 0, 1 at 200, 2 at 400 and 3 at 600 ms. Only
            // holders marked ready fly, so slots left empty in the last round stay still.
            TaskScheduler.scheduleTaskOnUiThread(i * 200, new Runnable()
            {
                @Override
                public void run()
                {
                    if (isFinishing()) return;
                    if (holder.ready)
                    {
                        holder.icon.setVisibility(View.VISIBLE);
                        holder.animator.start();
                        holder.ready = false;
                    }
                }
            });
        }
    }

    /**
     * 获取动画总时长. 每4个应用1s, 另加0.5s.
     */
    private long getAnimDuration()
    {
        // Integer division drops the remainder. 12 names give 3 * 1000 + 500 = 3500 ms, and 14
        // names also give 3500 ms.
        long duration = packageNames.size() / 4 * 1000L + 500L;

        Logger.d("shortcut", "duration: " + duration);
        return duration;
    }

    private void startProgressAnim()
    {
        progressBar.setProgressAnim(100);
        progressBar.setAnimationDuration(getAnimDuration());

        progressBar.startCustomAnimation();

        // The timer uses the same duration as the ring and the counter, so progressFinished
        // becomes true as they reach 100.
        TaskScheduler.scheduleTaskOnUiThread(getAnimDuration(), new Runnable()
        {
            @Override
            public void run()
            {
                if (isFinishing()) return;

                progressFinished = true;
                // If icons are still flying, showResult returns early, and the last fly animator
                // shows the result instead.
                showResult(true);
            }
        });
    }

    private void startCountAnim()
    {
        ValueAnimator anim = ValueAnimator.ofInt(0, 100);
        anim.setDuration(getAnimDuration());
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                int value = (Integer) animation.getAnimatedValue();
                percentText.setText(FormatUtils.formatLocaleInteger(value));
            }
        });
        anim.start();
    }

    private Runnable iconTask = new Runnable()
    {
        @Override
        public void run()
        {
            // The scheduler runs this task off the UI thread, so all view work is handed to the UI
            // thread.
            TaskScheduler.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (isFinishing()) return;

                    synchronized (packageNames)
                    {
                        // Each tick fills up to four holders with the next names. With 14 names,
                        // ticks load 4, 4, 4 and then 2, leaving holders 2 and 3 not ready in the
                        // last round.
                        for (int i = 0; i < iconHolders.size(); i++)
                        {
                            if (iconIndex < packageNames.size())
                            {
                                String packageName = packageNames.get(iconIndex);
                                IconHolder holder = iconHolders.get(i);

                                holder.icon.setImageDrawable(PackageUtils.getPackageIcon(packageName));
                                holder.ready = true;

                                iconIndex++;
                            }
                        }
                    }

                    // This turns true on the tick that loads the last name. With an empty list it
                    // turns true on the first tick.
                    if (iconIndex >= packageNames.size())
                    {
                        allIconsLoaded.set(true);
                    }

                    startIconAnims();
                }
            });
        }
    };

    private void showResult(boolean saveToPrefs)
    {
        Logger.d("ShortcutActivity", "showResult");

        if (!resultAllowed || !progressFinished) return;

        if (saveToPrefs)
        {
            PreferenceStore.setLong("last_boost_time", System.currentTimeMillis());
        }

        // After this, no further icon batches are loaded.
        TaskScheduler.removeScheduledTask(iconTask);

        findViewById(R.id.linAdView).setVisibility(View.VISIBLE);

        boostLayout.setVisibility(View.INVISIBLE);

        // 内存优化 => 内存已经达到最优. xx%
        int count = getBoostCount();
        // The count is 0 only when the scan found nothing, which includes the early path from
        // onCreate.
        if (count > 0)
        {
            // The string resource is a format with one placeholder, filled with a value such as
            // "9%" and rendered as HTML.
            findViewById(TextView.class, R.id.tvAppOptimization).setText(Html.fromHtml(String.format(ResourceUtils.getString(R.string.boost_memory), count + "%")));
        }
        else
        {
            findViewById(TextView.class, R.id.tvAppOptimization).setText(R.string.best_performance);
        }

        slideAdView();

        if (!adShown)
        {
            // 广告未显示出来. 3s后直接关闭
            TaskScheduler.scheduleTaskOnUiThread(3000, new Runnable()
            {
                @Override
                public void run()
                {
                    if (!adShown)
                    {
                        finish();
                    }
                }
            });
        }
    }

    /**
     * 假的数字. 根据清理的应用数量而定.
     */
    private int getBoostCount()
    {
        int size = cleanableItems.size();
        Random random = new Random();

        int value;
        if (size == 0)
        {
            value = 0;
        }
        else if (size < 4)
        {
            // nextInt(5) yields 0 to 4. So 1 to 3 items give 2 to 6, 4 to 8 items give 7 to 11,
            // and 9 or more give 12 to 16. The value is drawn anew on each call.
            value = 2 + random.nextInt(5);
        }
        else if (size < 9)
        {
            value = 7 + random.nextInt(5);
        }
        else
        {
            value = 12 + random.nextInt(5);
        }
        return value;
    }

    @Override
    public void onCleanStart()
    {

    }

    @Override
    public void onClean(String pkg, long cleanSize)
    {

    }

    @Override
    public void onCleanFinish()
    {

    }

    private void slideAdView()
    {
        int height = ScreenUtils.getScreenHeight();
        int adShaft = ScreenUtils.dp2Px(300);

        // The container moves up by half the screen height plus 300 dp. With a 1920-pixel screen
        // and 900 pixels for 300 dp, it moves up 1410 pixels.
        ObjectAnimator animator = ObjectAnimator.ofFloat(findViewById(R.id.linAdView), "translationY", 0, -(height + adShaft) / 2);
        animator.setDuration(1000);
        animator.start();
    }

    private class ShortcutAd extends AdConfig
    {
        public ShortcutAd(View view, String fbPlaceId, String admobPlaceId, int showType, String showTag, boolean isSplash)
        {
            super(view, fbPlaceId, admobPlaceId, showType, showTag, isSplash);
        }

        @Override
        public int getFbViewRes()
        {
            return R.layout.layout_facebook_ad_for_shortcut;
        }

        @Override
        public int getAdmobViewRes(int type, boolean isAppInstall)
        {
            // admob 原生广告: app install/content 两种布局. for shortcut
            return isAppInstall ? R.layout.layout_admob_advanced_app_install_ad_for_shortcut : R.layout.layout_admob_advanced_content_ad_for_shortcut;
        }

        @Override
        public int getMediaViewPaddingLeft()
        {
            // The media view gets 8 dp of padding on each side.
            return ScreenUtils.dp2Px(8);
        }

        @Override
        public int getMediaViewPaddingRight()
        {
            return ScreenUtils.dp2Px(8);
        }

        @Override
        public void onAdShow()
        {
            super.onAdShow();
            // Marking the ad as shown cancels the three-second auto-close scheduled in showResult.
            adShown = true;
        }

        @Override
        public void onAdClicked(boolean adClicked)
        {
            super.onAdClicked(adClicked);
            // Clicking the ad also closes the boost screen.
            finish();
        }
    }
}
