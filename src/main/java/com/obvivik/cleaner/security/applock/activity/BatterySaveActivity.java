/*
 * Runs the battery-save flow. It lists apps to stop, sorted by their share of battery use, and
 * lets the user uncheck some. The stop button then starts a memory clean while the rows slide out,
 * and after that the result screen opens. CleanListManager.ignoredApps is shared static state:
 * onCleanStart refills it with the unchecked apps, and loadData reuses it instead of scanning
 * whenever it is non-empty. The result appears only after both the cleaner's finish callback and
 * the last row animation have set their flags. Whichever arrives second calls showAnimResult and
 * resets both flags. If no apps are ignored and the last save was under 30 minutes ago, onCreate
 * skips straight to the result screen.
 */
package com.obvivik.cleaner.security.applock.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.battery.core.PowerSaveManager;
import com.battery.model.AppStats;
import com.battery.model.StatsData;
import com.obvivik.cleaner.security.applock.R;
import com.obvivik.cleaner.security.applock.log.Logger;
import com.obvivik.cleaner.security.applock.manager.BatteryMonitor;
import com.obvivik.cleaner.security.applock.manager.CleanListManager;
import com.obvivik.cleaner.security.applock.manager.HotDotManager;
import com.obvivik.cleaner.security.applock.manager.MemoryCleaner;
import com.obvivik.cleaner.security.applock.manager.PreferenceStore;
import com.obvivik.cleaner.security.applock.model.event.TogglePair;
import com.obvivik.cleaner.security.applock.model.pojo.AppLockItem;
import com.obvivik.cleaner.security.applock.task.TaskScheduler;
import com.obvivik.cleaner.security.applock.util.Analytics;
import com.obvivik.cleaner.security.applock.util.FormatUtils;
import com.obvivik.cleaner.security.applock.util.FormatUtils;
import com.obvivik.cleaner.security.applock.util.IntentUtils;
import com.obvivik.cleaner.security.applock.util.PackageUtils;
import com.obvivik.cleaner.security.applock.util.ResourceUtils;
import com.obvivik.cleaner.security.applock.util.ScreenUtils;
import com.obvivik.cleaner.security.applock.view.FeatureFillView;
import com.obvivik.cleaner.security.applock.view.ViewHolderUtils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class BatterySaveActivity extends BaseActivity implements MemoryCleaner.CleanCallback {
    private TextView valueView;
    private ListView batteryList;
    private BatteryAdapter adapter;
    private StatsData statsData;
    private ArrayList<AppLockItem> selectedApps = new ArrayList<>();
    private ArrayList<AppItem> appItems = new ArrayList<>();
    /**
     * True from the stop tap until showResult. While it is set, onFinish does nothing, so back
     * presses cannot close the screen mid-clean.
     */
    private boolean cleaning;
    private Button stopButton;
    private int screenWidth;
    /**
     * Set once a result screen has been started, so onFinish does not also open the back
     * destination.
     */
    private boolean resultLaunched;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (CleanListManager.ignoredApps.size() == 0) {
            // ONE_MINUTE * 30 is 1,800,000 ms. Here resultLevel still holds its default of 0,
            // because computeResultLevel only runs on a stop tap.
            if (System.currentTimeMillis() - PreferenceStore.getLong("last_battery_save", 0) < ONE_MINUTE * 30) {
                Intent intent = IntentUtils.createActivityStartIntent(this, BatterySaveResultActivity.class);
                intent.putExtra("intent_data", resultLevel);
                intent.putExtra("back_to_main", shouldBackToMain());
                startActivity(intent);
                resultLaunched = true;
                // cleaning is still false at this point, so onFinish really finishes. The return
                // skips all layout setup.
                onFinish();
                return;
            }
        }
        setContentView(R.layout.activity_battery_save);
        iniAdsBanner();
        // Must precede loadData, which uses the adapter and stopButton created here.
        applySavedLocale();
        loadData();
        bindListeners();
    }

    public void iniAdsBanner() {
        AdRequest adRequest = new AdRequest.Builder().build(); //构造广告请求
        AdView adView = (AdView) findViewById(R.id.bannerAdView); //通过ID拿到AdView
        adView.loadAd(adRequest); //调用AdView的loadAd方法加载AdRequest中的广告请求
    }

    private void applySavedLocale() {
        setPageTitle(R.string.page_battery_save);
        valueView = (TextView) findViewById(R.id.current_value);
        stopButton = (Button) findViewById(R.id.stop_btn);
        // Kept disabled until loadData has filled the list.
        stopButton.setEnabled(false);
        batteryList = (ListView) findViewById(R.id.battery_list);
        adapter = new BatteryAdapter();
        batteryList.setAdapter(adapter);
        final String fmt = ResourceUtils.getString(R.string.format_percent);
        String text = String.format(fmt, FormatUtils.formatLocaleInteger(BatteryMonitor.getInstance().availBatteryPercent()));
        valueView.setText(text);

        screenWidth = ScreenUtils.getScreenWidth();
    }

    private void bindListeners() {
        findViewById(R.id.stop_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The guard blocks a second tap from starting another clean while one is running.
                if (!cleaning) {
                    findViewById(R.id.stop_btn).setEnabled(false);
                    cleaning = true;
                    for (AppItem item : appItems) {
                        if (item.appInfo.enabled) {
                            selectedApps.add(item.appInfo);
                        }
                    }
                    computeResultLevel(selectedApps);
                    // Hands the cleaner a shallow copy, so it holds a separate list from
                    // selectedApps, which showAnimResult later clears.
                    MemoryCleaner.getInstance().doMemoryClean(BatterySaveActivity.this, (ArrayList<AppLockItem>) selectedApps.clone(), 0);
                }
            }
        });
    }

    private void loadData() {
        // Must be loaded before any getPercentByPackage call below.
        statsData = PowerSaveManager.getInstance(this).getStatsData();

        if (CleanListManager.ignoredApps.size() == 0) {
            toggleScanTicker(true);
            // The app list is fetched off the UI thread: the "app_list" intent extra, or the clean
            // list when that extra is missing or empty. The rows are then built on the UI thread.
            TaskScheduler.run(new Runnable() {
                @Override
                public void run() {
                    List<AppLockItem> serializableExtra = (List<AppLockItem>) getIntent().getSerializableExtra("app_list");
                    final List<AppLockItem> apps = ((serializableExtra == null || serializableExtra.size() == 0) ? CleanListManager.getInstance().getCleanList() : serializableExtra);

                    TaskScheduler.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Skips touching views if the user left while the scan was running.
                            if (!isFinishing()) {
                                for (AppLockItem item : apps) {
                                    // Every listed app starts checked.
                                    item.enabled = true;
                                    AppItem i = new AppItem();
                                    i.packageName = item.packageName;
                                    i.percent = getPercentByPackage(item.packageName);
                                    i.appInfo = item;
                                    appItems.add(i);
                                }
                                sortItems();
                                adapter.notifyDataSetChanged();
                                stopButton.setEnabled(true);
                                toggleScanTicker(false);
                                findViewById(TextView.class, R.id.tv_advice).setText(R.string.battery_save_advice);
                            }
                        }
                    });
                }
            });
        } else {
            findViewById(TextView.class, R.id.tv_advice).setText(R.string.battery_save_advice);
            for (AppLockItem item : CleanListManager.ignoredApps) {
                item.enabled = true;
                AppItem i = new AppItem();
                i.packageName = item.packageName;
                i.percent = getPercentByPackage(item.packageName);
                i.appInfo = item;
                appItems.add(i);
            }
            stopButton.setEnabled(true);
            sortItems();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCleanStart() {
        boolean changed = false;
        // Rebuilt from the unchecked rows so the next visit starts from exactly these apps.
        CleanListManager.ignoredApps.clear();
        for (AppItem item : appItems) {
            if (!item.appInfo.enabled) {
                CleanListManager.ignoredApps.add(item.appInfo);
            }
        }
        // Removes from the end so a removal does not shift indices still to be visited.
        for (int i = appItems.size() - 1; i >= 0; i--) {
            if (!appItems.get(i).appInfo.enabled) {
                appItems.remove(i);
                changed = true;
            }
        }
        if (changed) {
            adapter.notifyDataSetChanged();
        }
        // Waits 500 ms after removals so the list can lay out its remaining rows before they are
        // animated.
        TaskScheduler.scheduleTaskOnUiThread(changed ? 500 : 0, new Runnable() {
            @Override
            public void run() {
                // Every remaining row is checked, so index ends as the last row, or -1 when the
                // list is empty.
                int index = -1;
                for (int i = appItems.size() - 1; i >= 0; i--) {
                    if (appItems.get(i).appInfo.enabled) {
                        index = i;
                        break;
                    }
                }

                // With nothing left to animate, the animation side counts as done right away.
                if (index == -1) {
                    animFinished.set(true);
                    if (animFinished.get() && cleanFinished.get()) {
                        animFinished.set(false);
                        cleanFinished.set(false);
                        showAnimResult();
                    }
                } else {
                    for (int i = 0; i < appItems.size(); i++) {
                        AppItem item = appItems.get(i);
                        if (item.appInfo.enabled) {
                            final int cur = i;
                            final int lastIdx = index;
                            // Staggers the slide-outs by 100 ms per row. For three rows they start
                            // at 0, 100 and 200 ms.
                            TaskScheduler.scheduleTaskOnUiThread(i * 100, new Runnable() {
                                @Override
                                public void run() {
                                    View v = batteryList.getChildAt(cur);
                                    if (v == null) {
                                        // Rows outside the screen have no view to animate
                                        if (cur == lastIdx) {
                                            animFinished.set(true);
                                            if (animFinished.get() && cleanFinished.get()) {
                                                animFinished.set(false);
                                                cleanFinished.set(false);
                                                showAnimResult();
                                            }
                                        }
                                        return;
                                    }
                                    v.clearAnimation();
                                    // Only the last row's animation reports completion through
                                    // animateRemove's listener.
                                    animateRemove(v, cur == lastIdx);
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onClean(String packageName, long size) {

    }

    /**
     * This flag and animFinished record which of the two completion events has happened. Each is
     * reset after the result is shown.
     */
    private AtomicBoolean cleanFinished = new AtomicBoolean(false);
    private AtomicBoolean animFinished = new AtomicBoolean(false);

    @Override
    public void onCleanFinish() {
        Logger.d("devtag", "clean finish");
        // The clean can finish before or after the animations. Only the second of the two events
        // triggers the result.
        cleanFinished.set(true);

        if (animFinished.get() && cleanFinished.get()) {
            animFinished.set(false);
            cleanFinished.set(false);
            showAnimResult();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Stops the dots ticker so it does not keep posting text updates after the screen is gone.
        toggleScanTicker(false);
        super.onDestroy();
    }

    private void showResult(final boolean saveTime) {
        Logger.d("devtag", "show result");
        if (!isFinishing()) {
            // Recording the time here starts the 30-minute window that onCreate checks.
            if (saveTime)
                PreferenceStore.setLong("last_battery_save", System.currentTimeMillis());
            // Cleared first so that onFinish below can actually finish.
            cleaning = false;
            Intent intent = IntentUtils.createActivityStartIntent(this, BatterySaveResultActivity.class);
            intent.putExtra("intent_data", resultLevel);
            intent.putExtra("back_to_main", shouldBackToMain());
            startActivity(intent);
            resultLaunched = true;
            // Posts false with the feature index. The back path in onBackPressed posts true
            // instead.
            EventBus.getDefault().post(new TogglePair(false, getIntent().getIntExtra(FeatureFillView.EXTRA_FEATURE_INDEX, 0)));
            onFinish();
        }
    }

    @Override
    public void onBackPressed() {
        Analytics.logEvent("\u7701\u7535\u9875\u9762-\u70b9\u51fb\u8fd4\u56de\u7684\u6b21\u6570");
        EventBus.getDefault().post(new TogglePair(true, getIntent().getIntExtra(FeatureFillView.EXTRA_FEATURE_INDEX, 0)));
        onFinish();
    }

    public void onFinish() {
        if (!cleaning) {
            // Opens the back destination only if no result screen was launched, the main screen is
            // not in front, and shouldBackToMain allows it.
            if (!resultLaunched && !MainActivity.isForeground && shouldBackToMain()) {
                startActivity(HotDotManager.getBackDestIntent(this));
            }
            finish();
        }
    }

    private class BatteryAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return appItems.size();
        }

        @Override
        public Object getItem(int position) {
            return appItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_batterysave, null);
            }
            AppItem item = appItems.get(position);
            ((TextView) ViewHolderUtils.get(convertView, R.id.consume_value)).setText(" " + FormatUtils.percentFormat(item.percent));
            ((TextView) ViewHolderUtils.get(convertView, R.id.app_item_name)).setText(PackageUtils.getNameByPackage(item.packageName));
            ((CheckBox) ViewHolderUtils.get(convertView, R.id.app_item_check)).setTag(position);
            ((CheckBox) ViewHolderUtils.get(convertView, R.id.app_item_check)).setChecked(item.appInfo.enabled);
            Drawable appIcon = PackageUtils.getPackageIcon(item.packageName);
            ((ImageView) ViewHolderUtils.get(convertView, R.id.app_item_icon)).setImageDrawable(appIcon);
            LinearLayout layout = (LinearLayout) ViewHolderUtils.get(convertView, R.id.linear_layout_app_item);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flips the row's checkbox and writes the new state into that app's enabled
                    // flag, which decides whether it is cleaned.
                    CheckBox appCheckBox = (CheckBox) v.findViewById(R.id.app_item_check);
                    boolean isChecked = appCheckBox.isChecked();
                    if (!isChecked) {
                        isChecked = true;
                    } else {
                        isChecked = false;
                    }
                    // Reads the layout's tag, which is set on every bind, so a recycled row maps
                    // to the item it now shows.
                    int position = (int) v.getTag();
                    appItems.get(position).appInfo.enabled = isChecked;
                    appCheckBox.setChecked(isChecked);
                    Set<AppItem> appItemSelected = new HashSet<AppItem>();
                    for (AppItem item : appItems) {
                        if (item.appInfo.enabled) {
                            appItemSelected.add(item);
                        }
                    }
                    // With nothing checked, the stop button is disabled, so a clean always starts
                    // with at least one app.
                    if (appItemSelected.size() == 0) {
                        stopButton.setEnabled(false);
                    } else {
                        stopButton.setEnabled(true);
                    }
                    adapter.notifyDataSetChanged();
                }
            });
            layout.setTag(position);
            return convertView;
        }
    }

    /**
     * Linear search of the snapshot by package name. Returns 0.00 when the package is not in it.
     */
    private double getPercentByPackage(String pkg) {
        for (AppStats item : statsData.appList) {
            if (item.packageName.equals(pkg)) {
                return item.batteryPercent;
            }
        }
        return 0.00;
    }

    private long resultLevel;

    /**
     * Buckets the selection count into a random level. 1 to 3 apps give 1 or 2, 4 to 8 give 3 or
     * 4, and 9 or more give 5 or 6. For example, 5 apps give 3 or 4.
     */
    private void computeResultLevel(ArrayList<AppLockItem> apps) {
        // More selected apps give a higher result level
        int n = apps.size();
        Random random = new Random();
        if (n == 0) {
            resultLevel = 0;
        } else if (n < 4) {
            resultLevel = random.nextInt(2) + 1;
        } else if (n < 9) {
            resultLevel = random.nextInt(2) + 3;
        } else {
            resultLevel = random.nextInt(2) + 5;
        }
    }

    /**
     * One list row. percent comes from the stats snapshot, and appInfo.enabled is the row's
     * checked state.
     */
    class AppItem {
        public String packageName;
        public double percent;
        public AppLockItem appInfo;
    }

    private static final long ONE_MINUTE = 60 * 1000;

    /**
     * Sorts ascending by percent and then reverses, which gives descending order. For example,
     * 0.1, 0.3 and 0.2 end as 0.3, 0.2 and 0.1.
     */
    private void sortItems() {
        synchronized (appItems) {
            ItemComparator comparator = new ItemComparator();
            Collections.sort(appItems, comparator);
            Collections.reverse(appItems);
        }
    }

    /**
     * Compares by percent only, so apps with equal percent count as equal.
     */
    class ItemComparator implements Comparator<AppItem> {

        @Override
        public int compare(AppItem lhs, AppItem rhs) {
            if (lhs.percent == rhs.percent) {
                return 0;
            } else if (lhs.percent > rhs.percent) {
                return 1;
            } else {
                return -1;
            }
        }
    }

    /**
     * The ticker cycles dotIndex through these four suffixes, giving zero to three trailing dots.
     */
    String[] scanDots = new String[]{"", " .", " ..", " ..."};
    private int dotIndex = 0;

    /**
     * Runs on the scheduler and posts the text change to the UI thread, since only that thread may
     * update views.
     */
    Runnable dotsTicker = new Runnable() {
        @Override
        public void run() {
            TaskScheduler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Wrapping before use keeps the index between 0 and 3 on every tick.
                    dotIndex %= scanDots.length;
                    String s = getText(R.string.scanning) + scanDots[dotIndex];
                    findViewById(TextView.class, R.id.tv_advice).setText(s);
                    dotIndex++;
                }
            });
        }
    };

    private void toggleScanTicker(boolean turnOn) {
        if (turnOn) {
            // Cycle the scanning dots every 400 ms
            TaskScheduler.scheduleTaskAtFixedRateIgnoringTaskRunningTime(0, 400, dotsTicker);
        } else {
            // Removal works on this same dotsTicker instance, which is the one that was scheduled.
            TaskScheduler.removeScheduledTask(dotsTicker);
        }
    }

    /**
     * Empties the list and drops the selection before leaving. showResult(true) then saves the
     * time and opens the result screen.
     */
    public void showAnimResult() {
        appItems.clear();
        selectedApps.clear();
        adapter.notifyDataSetChanged();
        showResult(true);
    }

    /**
     * Slides the row left by the full screen width over 600 ms and hides it on the last frame.
     * Only the call for the last row attaches the completion listener.
     */
    private void animateRemove(final View v, boolean showResult) {
        Animation anim = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    v.setVisibility(View.GONE);
                } else {
                    // The offset grows with time. With screenWidth 1080 at the halfway point, the
                    // row is moved 540 px to the left.
                    int dy = -(int) (screenWidth * interpolatedTime);
                    v.setTranslationX(dy);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        if (showResult) {
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    Logger.d("devtag", "anim finish");
                    animFinished.set(true);
                    if (animFinished.get() && cleanFinished.get()) {
                        animFinished.set(false);
                        cleanFinished.set(false);
                        showAnimResult();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
        anim.setDuration(600);
        anim.setRepeatCount(0);
        // Keeps the end state after the animation stops, so hidden rows do not snap back into
        // place.
        anim.setFillAfter(true);
        anim.setFillBefore(false);
        v.startAnimation(anim);
    }
}
