/*
 * Runs one home-screen page that shows the security status, scan shortcuts, an app-lock suggestion
 * card, a CPU-cooler line and a native ad inside a MainPageScrollView. BasePage calls doInit,
 * which builds the views, creates the ad controller, binds clicks and then calls refreshStatus.
 * The problems list and lockerAppPkgs are filled by refreshStatus and pageOnResume and are read
 * later by the click handlers. onScroll sets scrolledToSecurity, which decides whether
 * becomeVisible restarts the circle animation or refreshes the ad.
 */
package com.obvivik.cleaner.security.applock.card;

import android.app.Activity;
import android.content.Intent;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvivik.cleaner.security.applock.R;
import com.obvivik.cleaner.security.applock.ads.AdConfig;
import com.obvivik.cleaner.security.applock.ads.NativeAdController;
import com.obvivik.cleaner.security.applock.activity.BatterySaveActivity;
import com.obvivik.cleaner.security.applock.activity.BoostResultActivity;
import com.obvivik.cleaner.security.applock.activity.ChildLockerActivity;
import com.obvivik.cleaner.security.applock.activity.JunkCleanActivity;
import com.obvivik.cleaner.security.applock.activity.SecurityScanActivity;
import com.obvivik.cleaner.security.applock.activity.SecurityScanResultActivity;
import com.obvivik.cleaner.security.applock.app.ApplicationEx;
import com.obvivik.cleaner.security.applock.manager.AppListManager;
import com.obvivik.cleaner.security.applock.manager.PreferenceStore;
import com.obvivik.cleaner.security.applock.manager.ServerConfigManager;
import com.obvivik.cleaner.security.applock.manager.TypefaceHelper;
import com.obvivik.cleaner.security.applock.model.dao.LockerAppDao;
import com.obvivik.cleaner.security.applock.model.dao.SecurityProblemDao;
import com.obvivik.cleaner.security.applock.model.pojo.SecurityProblemInfo;
import com.obvivik.cleaner.security.applock.task.TaskScheduler;
import com.obvivik.cleaner.security.applock.page.BasePage;
import com.obvivik.cleaner.security.applock.util.Analytics;
import com.obvivik.cleaner.security.applock.util.FormatUtils;
import com.obvivik.cleaner.security.applock.util.IntentUtils;
import com.obvivik.cleaner.security.applock.util.NetworkUtils;
import com.obvivik.cleaner.security.applock.util.PackageUtils;
import com.obvivik.cleaner.security.applock.util.PresetAppList;
import com.obvivik.cleaner.security.applock.util.ResourceUtils;
import com.obvivik.cleaner.security.applock.util.ScreenUtils;
import com.obvivik.cleaner.security.applock.util.ToastUtils;
import com.obvivik.cleaner.security.applock.view.MainPageScrollView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class HomeSecurityCard extends BasePage implements View.OnClickListener, MainPageScrollView.ScrollListener {
    /**
     * Card content inflated separately and handed to the scroll view; the cooler views are looked
     * up in it, not in the page root.
     */
    private ViewGroup rootCard;
    private MainPageScrollView scrollView;
    /**
     * Unhandled problems. The count picks the status style in refreshStatus and decides in onClick
     * whether to open a new scan or the results screen.
     */
    private ArrayList<SecurityProblemInfo> problems = new ArrayList<>();
    /**
     * Filled by the loadLockerApps callback and sent to ChildLockerActivity; it is empty until
     * that callback has run.
     */
    private ArrayList<String> lockerAppPkgs = new ArrayList<>();


    private NativeAdController adManager;
    /**
     * Set by SecurityAdConfig.onAdShow; once true, onScroll stops asking for new ads.
     */
    private boolean adShown;

    /**
     * True after an in-bound scroll in direction 4 and false after one in direction 3;
     * becomeVisible reads it to choose between an ad refresh and the animation.
     */
    private boolean scrolledToSecurity;
    private ImageView securityBgView;
    private Animation circleAnimation;

    private View adRootView;


    /**
     * Order matters: scrollView must be set before rootCard is passed to prepareContent, and
     * problems must be loaded before refreshStatus runs later in doInit.
     */
    private void initViews() {
        scrollView = findViewById(MainPageScrollView.class, R.id.view_suction_card_view);
        scrollView.setListener(this);
        // Inflated with no parent; it only joins the view tree through prepareContent below.
        rootCard = (ViewGroup) LayoutInflater.from(ApplicationEx.getInstance()).inflate(R.layout.layout_security_card_root, null);
        // The stub's height is overwritten with PresetAppList.stubHeight before the card is placed
        // in the scroll view.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) rootCard.findViewById(R.id.layout_stub).getLayoutParams();
        lp.height = PresetAppList.stubHeight;
        rootCard.findViewById(R.id.layout_stub).setLayoutParams(lp);
        adRootView=rootCard.findViewById(R.id.layout_ad_root);
        LinearLayout card_wrapper= (LinearLayout) rootCard.findViewById(R.id.layout_card_wrapper);
        card_wrapper.setMinimumHeight(PresetAppList.minCardHeight);
        scrollView.prepareContent(activityRef.get(), rootCard);
        scrollView.setShadowBrotherView(findViewById(R.id.shadow_brother_view));
        // Both stub ids are paired with the same layout_security_scan view in the page root.
        scrollView.bindStubAction(new HashMap<Integer, View>() {
            {
                put(R.id.tv_security_status_stub, findViewById(R.id.layout_security_scan));
                put(R.id.layout_security_scan_stub, findViewById(R.id.layout_security_scan));
            }
        });
        problems.addAll(SecurityProblemDao.getUnHandleProblem());
        TypefaceHelper.setFontTypeTransation(getView(), new int[]{R.id.tv_security_status});
        startCircleAnimation();
        initCooler();
        initClickCooler();
    }

    public void initCooler() {
        // Seeded with the current time. nextInt(10) gives 0–9 and the +5 shifts the range to 5–14;
        // for example, a draw of 7 puts "12" into the HTML-formatted description.
        Random random = new Random(System.currentTimeMillis());
        int cpuTemperature = random.nextInt(10) + 5;
        TextView cpuTemperatureDes = (TextView) rootCard.findViewById(R.id.tv_feature_fill_cooler_des);
        cpuTemperatureDes.setText(Html.fromHtml(String.format(ResourceUtils.getString(R.string.feature_fill_cooler_des), cpuTemperature + "")));
    }

    /**
     * The click is handed to the application object together with the current activity.
     */
    public void initClickCooler() {
        View coolTV = rootCard.findViewById(R.id.tv_cpu_cooler);
        coolTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ApplicationEx.getInstance().onClickCooler(activityRef.get());
            }
        });
    }

    /**
     * Shortcut buttons are tried first and return early. Scan launches are posted 200 ms later on
     * the UI thread, and activityRef.get() is read only when the runnable runs.
     */
    @Override
    public void onClick(View v) {
        if (onClickExtraButton(v))
            return;
        switch (v.getId()) {
            case R.id.layout_network_scan:
                // The network scan needs connectivity; without it, only a long toast is shown.
                if (!NetworkUtils.isConnected(activityRef.get()))
                    ToastUtils.showToast(R.string.scan_need_network_tips, Toast.LENGTH_LONG);
                else {
                    final Intent intent = IntentUtils.createActivityStartIntentWithFrom(activityRef.get(), SecurityScanActivity.class, "安全扫描-WIFI");
                    // Each scan card sends a different scan_type value to the same
                    // SecurityScanActivity.
                    intent.putExtra("scan_type", 1);
                    TaskScheduler.scheduleTaskOnUiThread(200, new Runnable() {
                        @Override
                        public void run() {
                            activityRef.get().startActivity(intent);
                        }
                    });

                }

                break;
            case R.id.layout_virus_scan:
                final Intent virusIntent = IntentUtils.createActivityStartIntentWithFrom(activityRef.get(), SecurityScanActivity.class, "安全扫描-病毒");
                virusIntent.putExtra("scan_type", 4);
                TaskScheduler.scheduleTaskOnUiThread(200, new Runnable() {
                    @Override
                    public void run() {
                        activityRef.get().startActivity(virusIntent);
                    }
                });
                break;
            case R.id.layout_spite_scan:
                final Intent intentHarmful = IntentUtils.createActivityStartIntentWithFrom(activityRef.get(), SecurityScanActivity.class, "安全扫描-恶意");
                intentHarmful.putExtra("scan_type", 32);
                TaskScheduler.scheduleTaskOnUiThread(200, new Runnable() {
                    @Override
                    public void run() {
                        activityRef.get().startActivity(intentHarmful);
                    }
                });
                break;
            case R.id.layout_card_locker:
                final Intent intentLocker = IntentUtils.createActivityStartIntentWithFrom(activityRef.get(), ChildLockerActivity.class, "应用锁-从主页卡片进入");
                // True only when no app is locked yet; the same flag is put into both extras.
                boolean isLockerCard = LockerAppDao.getLockerAppList().size() == 0 ? true : false;
                intentLocker.putExtra("comeFromlockerCard", isLockerCard);
                intentLocker.putExtra("main_cardview_open_guide_dialog", isLockerCard);
                // Sends the suggested packages as they stand at click time, which may be an empty
                // list if the locker-app callback has not fired yet.
                intentLocker.putStringArrayListExtra("showImportAppList", lockerAppPkgs);
                TaskScheduler.scheduleTaskOnUiThread(200, new Runnable() {
                    @Override
                    public void run() {
                        activityRef.get().startActivity(intentLocker);
                    }
                });
                break;
            case R.id.tv_security_status:
            case R.id.layout_security_scan:

                // With no problems, a full scan starts; otherwise the results screen opens with
                // the list. putExtra takes the Serializable overload because ArrayList is
                // Serializable.
                if (problems.size() == 0) {
                    final Intent intent = IntentUtils.createActivityStartIntentWithFrom(activityRef.get(), SecurityScanActivity.class, "安全扫描-全盘");
                    TaskScheduler.scheduleTaskOnUiThread(200, new Runnable() {
                        @Override
                        public void run() {
                            activityRef.get().startActivity(intent);
                        }
                    });
                } else {
                    final Intent intent = IntentUtils.createActivityStartIntent(activityRef.get(), SecurityScanResultActivity.class);
                    intent.putExtra("unHandle_problem", problems);
                    intent.putExtra("parent_type", "安全扫描-全盘");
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
     * With lazy false, BasePage schedules doInit at once; with true, nothing runs until initLazy.
     */
    public HomeSecurityCard(Activity activity, int layoutResId, boolean lazy) {
        super(activity, layoutResId, lazy);
    }

    /**
     * Handles the battery, boost and cleaner shortcut buttons.
     * @return true if the click was handled here
     */
    public boolean onClickExtraButton(View v){
        // Unlike the scan cards, these activities start immediately with no delay; false tells
        // onClick to continue with its own switch.
        boolean bHandle=false;
        Log.d("lol","onClickExtraButton "+v.getId());
        switch (v.getId()) {
            case R.id.layout_main_cleaner:
                final Intent intent = new Intent(activityRef.get(), JunkCleanActivity.class);
                activityRef.get().startActivity(intent);
                bHandle=true;
                break;
            case R.id.layout_main_boost:
                Intent boostIntent = new Intent(activityRef.get(), BoostResultActivity.class);
                activityRef.get().startActivity(boostIntent);
                bHandle=true;
                break;
            case R.id.layout_main_battery:
                Intent batteryIntent = new Intent(activityRef.get(), BatterySaveActivity.class);
                activityRef.get().startActivity(batteryIntent);
                bHandle=true;
                break;
        }
        return bHandle;
    }
    /**
     * initViews runs first so that scrollView and problems exist before bindClickListeners and
     * refreshStatus use them.
     */
    @Override
    protected void doInit() {
        initViews();
        setupAd();
        bindClickListeners();
        refreshStatus();
    }

    private void setupAd() {
        // Only the controller is built here; ads are requested later through refreshAD in onScroll
        // and becomeVisible.
        AdConfig adConfig = new SecurityAdConfig(this.getView(),
                "",
                "ca-app-pub-0000000000000000/0000000000",
                2,
                "",
                false);
        adManager = new NativeAdController(adConfig);
        // The ad reloads after it is clicked.
        adManager.setRefreshWhenClicked(true);

    }

    /**
     * Every id is looked up in the page root by bindClick, so each one must exist there or
     * setOnClickListener fails on null.
     */
    private void bindClickListeners() {
        int[] clickIds = new int[]{
                R.id.layout_network_scan,
                R.id.layout_virus_scan,
                R.id.layout_spite_scan,
                R.id.layout_security_scan,
                R.id.layout_card_locker,
                R.id.tv_security_status,
                R.id.layout_main_battery,
                R.id.layout_main_boost,
                R.id.layout_main_cleaner
        };
        bindClicks(clickIds, this);
    }

    /**
     * With problems present, the yellow style and the formatted count are shown; otherwise the
     * green style and the plain scan label appear. The chosen text is then copied onto the stub in
     * the scroll view.
     */
    private void refreshStatus() {
        if (problems.size() > 0) {
            findViewById(TextView.class, R.id.tv_security_status).setText(String.format(ResourceUtils.getString(R.string.un_deal_danger_tips), problems.size()));
            findViewById(TextView.class, R.id.tv_security_status).setBackgroundResource(R.drawable.btn_yellow_selector_round100dp);
            findViewById(ImageView.class, R.id.iv_security_bg).setImageDrawable(ResourceUtils.getDrawable(R.drawable.ic_security_bg_yellow));
            findViewById(ImageView.class, R.id.iv_security_center).setImageDrawable(ResourceUtils.getDrawable(R.drawable.ic_security_center_yellow));
        } else {
            findViewById(TextView.class, R.id.tv_security_status).setText(R.string.security_scan);
            findViewById(TextView.class, R.id.tv_security_status).setBackgroundResource(R.drawable.btn_green_selector_round100dp);
            findViewById(ImageView.class, R.id.iv_security_bg).setImageDrawable(ResourceUtils.getDrawable(R.drawable.ic_security_bg));
            findViewById(ImageView.class, R.id.iv_security_center).setImageDrawable(ResourceUtils.getDrawable(R.drawable.ic_security_center));

        }
        ((TextView) scrollView.getStubView(R.id.tv_security_status_stub))
                .setText(findViewById(TextView.class, R.id.tv_security_status).getText());
        // The hot dot is shown only when the stored last_hot_dot_feature value equals 16 (default
        // 0).
        this.findViewById(R.id.tv_hotDot_security).setVisibility(16 == PreferenceStore.getInt("last_hot_dot_feature", 0) ? View.VISIBLE : View.GONE);

        // Runs on every refresh, so pageOnResume also rebuilds the locker card.
        loadLockerApps();
    }

    /**
     * The view and animation are looked up once and reused; later calls only restart the same
     * Animation.
     */
    private void startCircleAnimation() {
        if (securityBgView == null) {
            securityBgView = findViewById(ImageView.class, R.id.iv_security_bg);
            circleAnimation = AnimationUtils.loadAnimation(activityRef.get(), R.anim.security_circle_animation);
        }
        if (securityBgView != null && circleAnimation != null) {
            securityBgView.startAnimation(circleAnimation);
        }
    }

    /**
     * Cancels without clearing the fields, so startCircleAnimation can restart the same animation.
     */
    private void stopCircleAnimation() {
        if (circleAnimation != null)
            circleAnimation.cancel();
    }


    /**
     * Scrolled to the security card means an ad refresh; otherwise the circle animation restarts.
     */
    @Override
    public void becomeVisible() {
        super.becomeVisible();
        if (scrolledToSecurity) {
            adManager.refreshAD();
        }
        if (!scrolledToSecurity) {
            startCircleAnimation();
        }
    }

    @Override
    public void becomeInVisible() {
        super.becomeInVisible();
        stopCircleAnimation();
    }

    @Override
    public void pageOnResume() {
        super.pageOnResume();
        if (didInit()) {
            problems.clear();
            problems.addAll(SecurityProblemDao.getUnHandleProblem());
            refreshStatus();
        }
    }

    private void loadLockerApps() {
        // The result is cast unchecked to a list of package names. The container is cleared first
        // so repeated refreshes don't stack icons.
        AppListManager.getInstance().getShouldAppLockerList(true, new AppListManager.ResultListener() {
            @Override
            public void OnResultListener(Object object) {
                List<String> apps = (List<String>) object;
                List<String> lockers = LockerAppDao.getLockerAppList();
                LinearLayout appsContainer = (LinearLayout) scrollView.findViewById(R.id.layout_card_locker_apps);
                appsContainer.removeAllViews();
                lockerAppPkgs.clear();
                lockerAppPkgs.addAll(apps);
                // Nothing locked yet means suggestions are shown; with no candidates, the
                // locker_tip text appears and no icons are added.
                if (lockers.size() == 0) {
                    scrollView.findViewById(R.id.tv_locker_card_check).setVisibility(View.VISIBLE);
                    scrollView.findViewById(TextView.class, R.id.tv_locker_card_des).setText(apps.size() == 0 ? ResourceUtils.getString(R.string.locker_tip) : ResourceUtils.getString(R.string.feature_fill_locker_des));
                    // Up to 4 candidates show every icon; more than 4 show 3 icons and a more
                    // icon. For example, 6 apps give 3 icons plus ico_more, and exactly 4 give 4
                    // icons.
                    int size = apps.size() > 4 ? 3 : apps.size();
                    for (int i = 0; i < size; ++i) {
                        ImageView appIcon = new ImageView(ApplicationEx.getInstance());
                        appIcon.setImageBitmap(PackageUtils.getPackageBitmapIcon(apps.get(i)));
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ScreenUtils.dp2Px(40), ScreenUtils.dp2Px(40));
                        lp.rightMargin = ScreenUtils.dp2Px(16);
                        lp.gravity = Gravity.BOTTOM;
                        appIcon.setLayoutParams(lp);
                        appsContainer.addView(appIcon);
                    }
                    // The same 40 dp size, 16 dp right margin and bottom gravity as the app icons
                    // keep the row aligned.
                    if (apps.size() > 4) {
                        ImageView moreIcon = new ImageView(ApplicationEx.getInstance());
                        moreIcon.setBackgroundResource(R.drawable.ico_more);
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ScreenUtils.dp2Px(40), ScreenUtils.dp2Px(40));
                        lp.rightMargin = ScreenUtils.dp2Px(16);
                        lp.gravity = Gravity.BOTTOM;
                        moreIcon.setLayoutParams(lp);
                        appsContainer.addView(moreIcon);
                    }
                } else {
                    // Once any app is locked, the check view is hidden and the description shows
                    // the locale-formatted count of locked apps.
                    scrollView.findViewById(R.id.tv_locker_card_check).setVisibility(View.GONE);
                    int size = lockers.size();
                    String lockerDes=ResourceUtils.getString(R.string.locker_card_des_none);
                    scrollView.findViewById(TextView.class, R.id.tv_locker_card_des).setText(Html.fromHtml(String.format(lockerDes, FormatUtils.formatLocaleInteger(size))));
                }


            }
        });
    }


    /**
     * Ads are requested while scrolling toward the card past 5 dp, only until one has shown and
     * only if the server config enables it, so each scroll step may call refreshAD again.
     */
    @Override
    public void onScroll(int offset, int to, boolean isInBound) {
        // direction 4: scrolling down toward the security card, 3: scrolling back up
        if (4 == to &&
                offset > ScreenUtils.dp2Px(5) &&
                !adShown &&
                ServerConfigManager.getInstance().isMainSecurityAdEnable()
                ) {
            adManager.refreshAD();
        }

        if (4 == to && isInBound) {
            // The analytics event fires only on the first in-bound scroll after the card was left,
            // not on every scroll event.
            if (!scrolledToSecurity) {
                Analytics.logEvent("安全主页上滑");
            }
            scrolledToSecurity = true;
            stopCircleAnimation();
        } else if (3 == to && isInBound) {
            scrolledToSecurity = false;
            startCircleAnimation();
        }

    }

    /**
     * Supplies the dp margins, paddings and Facebook layout for this page's ad and records the
     * first show into the outer adShown.
     */
    private class SecurityAdConfig extends AdConfig {
        public SecurityAdConfig(View rootView, String spotId, String admobId, int admobFullId, String fbId, boolean needPrefixAd) {
            super(rootView, spotId, admobId, admobFullId, fbId, needPrefixAd);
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
            // This stops further refreshAD calls from onScroll; becomeVisible still refreshes
            // while the page is scrolled to the card.
            adShown = true;
        }
    }
}
