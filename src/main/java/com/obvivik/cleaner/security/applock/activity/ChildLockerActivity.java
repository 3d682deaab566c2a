/*
 * Shows every launchable installed app, other than this one, in three collapsible lists
 * (recommended, system and other) and lets the user lock or unlock each app behind a password,
 * storing the choice through LockerAppDao. A delayed background scan posts one AppCategoryInfo
 * event per app; the main-thread handler buffers them in pendingPackages, and flushPendingApps
 * sorts each batch into the three lists before updateUI redraws. The password panel and the
 * usage-stats permission screen come before any lock change. When a tap has to wait for them, the
 * tap is kept in pendingPackage and carried out in onActivityResult or onPasswordViewHide. When
 * the activity is opened from the locker card, comeFromLockerCard is set and the apps passed in
 * importAppList are locked together once a password and the permission are in place.
 */
package com.obvivik.cleaner.security.applock.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvivik.cleaner.security.applock.R;
import com.obvivik.cleaner.security.applock.app.ApplicationEx;
import com.obvivik.cleaner.security.applock.lock.LockTimer;
import com.obvivik.cleaner.security.applock.manager.AppInfoManager;
import com.obvivik.cleaner.security.applock.manager.PermissionUtils;
import com.obvivik.cleaner.security.applock.manager.TypefaceHelper;
import com.obvivik.cleaner.security.applock.util.Analytics;
import com.obvivik.cleaner.security.applock.util.FormatUtils;
import com.obvivik.cleaner.security.applock.util.PackageUtils;
import com.obvivik.cleaner.security.applock.util.PresetAppList;
import com.obvivik.cleaner.security.applock.util.ScreenUtils;
import com.obvivik.cleaner.security.applock.util.StringUtils;
import com.obvivik.cleaner.security.applock.model.event.AppCategoryInfo;
import com.obvivik.cleaner.security.applock.model.event.EventStub;
import com.obvivik.cleaner.security.applock.model.event.ListStub;
import com.obvivik.cleaner.security.applock.model.event.LockerAppsChangedEvent;
import com.obvivik.cleaner.security.applock.model.event.RequestStub;
import com.obvivik.cleaner.security.applock.model.dao.IllegalAccessDao;
import com.obvivik.cleaner.security.applock.model.dao.LockerAppDao;
import com.obvivik.cleaner.security.applock.model.pojo.IllegalAccessInfo;
import com.obvivik.cleaner.security.applock.task.TaskScheduler;
import com.obvivik.cleaner.security.applock.view.ListViewForScrollView;
import com.obvivik.cleaner.security.applock.view.dialog.EmailSetDialog;
import com.obvivik.cleaner.security.applock.view.ViewHolderUtils;
import com.obvivik.cleaner.security.applock.log.Logger;

import thirdparty.locker.util.LockPreferences;

import de.greenrobot.event.EventBus;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * <p/>
 * 应用锁的界面
 */
public class ChildLockerActivity extends BaseActivity implements
        View.OnClickListener ,LockTimer.PasswordCallback, EmailSetDialog.EmailSetListener {
    /**
     * Used by bindItemView to print the last illegal access time of a row; the activity only
     * formats with it on the main thread.
     */
    private final static DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private Button guideConfirmButton;
    /**
     * Packages passed in the showImportAppList intent extra; the guide dialog shows their icons,
     * and the locker-card paths flip the lock on each of them.
     */
    private ArrayList<String> importAppList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_child_locker);

        app = ApplicationEx.getInstance();

        // These lists must exist before initViews, because each adapter keeps a reference to the
        // same list object and shows whatever later flushes add to it.
        recommendedApps = new ArrayList<String>();
        otherApps = new ArrayList<String>();
        systemApps = new ArrayList<String>();
        pendingPackages = new ArrayList<String>();
        lockedApps = new ArrayList<String>();

        appComparator = new AppComparator();
        importAppList = new ArrayList<String>();

        // The stored lock list replaces the empty list above; the comparator, the adapters and
        // toggleLock all read and change this one list.
        lockedApps = LockerAppDao.getLockerAppList();

        // EventBus throws if a subscriber registers twice, so the call is guarded; the activity is
        // unregistered in onDestroy.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // initViews creates passwordView, so it has to run before verifyPasswordOrPermission uses
        // it.
        initViews();
        bindClickListeners();

        // When no panel was shown the lists load now; otherwise they load from the
        // onPasswordViewHide callback, after the user logs in or sets a password.
        if (!verifyPasswordOrPermission()) {
            reloadAppLists();
        }

        Intent mintent = getIntent();
        // Replaces the empty list created above with the list the caller passed in.
        importAppList = mintent.getStringArrayListExtra("showImportAppList");
        boolean m_appLocker = mintent.getBooleanExtra("comeFromlockerCard", false);
        if (m_appLocker)
        {
            // The lock list is read again for the locker-card case.
            lockedApps = LockerAppDao.getLockerAppList();
            comeFromLockerCard.set(true);

            // With no password yet the guide is always shown; once a password exists it is shown
            // only if the caller also set main_cardview_open_guide_dialog.
            if(LockTimer.isPasswordStored(this))
            {

                boolean openGuideDialog = mintent.getBooleanExtra("main_cardview_open_guide_dialog", false);
                if(openGuideDialog)
                {
                    showGuideDialog();
                }

            }else{
                showGuideDialog();
            }
        }
    }

    private Dialog guideDialog;
    /**
     * Builds the guide dialog that lists the imported apps and has a confirm button, which onClick
     * handles under btn_locker_guide_confirm.
     */
    private void showGuideDialog() {

        View lockerDialogView = getLayoutInflater().inflate(R.layout.dialog_locker_guide, null);
        TypefaceHelper.setFontTypeTransation(lockerDialogView, new int[]{R.id.tv_locker_guide_title,
                R.id.tv_locker_guide_content});
        guideConfirmButton = (Button) lockerDialogView.findViewById(R.id.btn_locker_guide_confirm);
        LinearLayout contentLayout = (LinearLayout) lockerDialogView.findViewById(R.id.layout_featrue_fill_locker_apps);

        // Shows at most four icons. With more than four apps, three icons and a "more" image are
        // drawn: six apps give three icons and the more image, while four apps give four icons and
        // no more image.
        for (int i = 0; i < (importAppList.size()>4 ? 3 : importAppList.size()); i++) {
            ImageView imageView = null;

            RelativeLayout view2 = (RelativeLayout) getLayoutInflater().inflate(R.layout.layout_guide_locker_item, null);
            View rootView = view2.getRootView();
            // The inflated item has no parent, so getRootView returns the item itself, and its
            // first child is the icon view.
            imageView = ((ImageView) ((RelativeLayout)rootView).getChildAt(0));
            Bitmap bitmap = PackageUtils.getPackageBitmapIcon(importAppList.get(i));
            imageView.setImageBitmap(bitmap);

            // Each icon is 40 dp square with a 24 dp gap on its right.
            LinearLayout.LayoutParams para2 = new LinearLayout.LayoutParams(ScreenUtils.dp2Px(40), ScreenUtils.dp2Px(40));
            para2.rightMargin = ScreenUtils.dp2Px(24);
            rootView.setLayoutParams(para2);
            contentLayout.addView(rootView);

        }

        if(importAppList.size()>4){
            ImageView imageMore = new ImageView(ApplicationEx.getInstance());
            imageMore.setBackgroundResource(R.drawable.ico_more);

            LinearLayout.LayoutParams para4 = new LinearLayout.LayoutParams(ScreenUtils.dp2Px(40), ScreenUtils.dp2Px(40));
            para4.rightMargin = ScreenUtils.dp2Px(24);
            imageMore.setLayoutParams(para4);
            contentLayout.addView(imageMore);
        }

        guideDialog = new Dialog(this, R.style.dialog);
        guideDialog.setCanceledOnTouchOutside(true);
        guideDialog.setContentView(lockerDialogView);
        // Any dismissal, whether by the confirm button or by a touch outside, ends locker-card
        // mode; the confirm handler may set the flag again afterwards.
        guideDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialog) {
                comeFromLockerCard.set(false);
            }
        });
        guideDialog.getWindow().setWindowAnimations(R.style.lokerGuideDialogWindowAnim);
        guideDialog.show();

        guideConfirmButton.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Back first closes a change-password panel, then takes focus off the filter box, and only
        // after that finishes the activity. Panels in LOG_IN or SET_PASSWORD mode are not closed
        // here.
        if (passwordView != null
                && passwordView.currentMode() == LockTimer.PasswordMode.CHANGE_PASSWORD) {
            passwordView.hidePasswordView();
            findViewById(R.id.switch_input_panel_ripple).setVisibility(View.GONE);
        } else if(filterEditText.isFocused()) {
            filterEditText.clearFocus();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // EventBus keeps a reference to each registered subscriber, so this activity is removed
        // from it when destroyed.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any exception in the result handling is logged and swallowed, so a failure here never
        // crashes the activity.
        try {
            if (4096 == requestCode) {

                // Locker-card path: with the permission granted and a password set, every imported
                // app is flipped at once; with no password the set-password panel opens, and the
                // flag stays set so that onPasswordViewHide can finish the job. If the permission
                // was refused, card mode ends.
                if (comeFromLockerCard.get()) {
                    if (PermissionUtils.isStatAccessPermissionAllow(ChildLockerActivity.this, false)) {
                        if (LockTimer.isPasswordStored(this)) {
                            for (int i = 0; i < importAppList.size(); i++) {
                                recommendAdapter.toggleLock(importAppList.get(i));
                                recommendAdapter.notifyDataSetChanged();
                            }
                            comeFromLockerCard.set(false);
                        } else {
                            Analytics.logEvent("应用锁-授权-成功");
                            showPasswordPanel(LockTimer.PasswordMode.SET_PASSWORD);
                        }
                    }else{
                        comeFromLockerCard.set(false);
                    }
                } else {
                    // A refused permission, or no tap waiting, leaves early, and then the
                    // LockerAppsChangedEvent below is not posted.
                    if (!PermissionUtils.isStatAccessPermissionAllow(
                            ChildLockerActivity.this, false) || pendingPackage == null) {
                        return;
                    }

                    if (LockTimer.isPasswordStored(this)) {
                        if (!StringUtils.isEmpty(pendingPackage)) {
                            // The pending package is toggled in whichever list holds it, a system
                            // app only once an email is set. pendingPackage is then cleared so it
                            // is not toggled twice.
                            if (recommendAdapter.items.contains(pendingPackage)) {
                                recommendAdapter.toggleLock(pendingPackage);
                            } else if (systemAppsAdapter.items.contains(pendingPackage)) {
                                LockPreferences pref = new LockPreferences(ApplicationEx.getInstance());
                                if (StringUtils.isEmpty(pref.getString(R.string.pref_key_lock_emailaddr))) {
                                    EmailSetDialog dialog = new EmailSetDialog(ChildLockerActivity.this);
                                    dialog.setCanceledOnTouchOutside(true);
                                    dialog.setData(pendingPackage);
                                    dialog.setListener(ChildLockerActivity.this);
                                    dialog.getWindow().clearFlags(
                                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                                    | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                                    dialog.getWindow().setSoftInputMode(
                                            WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                                    dialog.show();
                                } else {
                                    systemAppsAdapter.toggleLock(pendingPackage);
                                }
                            } else {
                                otherAppsAdapter.toggleLock(pendingPackage);
                            }
                        }

                        // Cleared even when the email dialog was shown, because that dialog
                        // carries the package itself through setData and hands it back to
                        // onEmailSetSuc.
                        pendingPackage = null;
                    } else {
                        // The permission was granted but no password exists yet, so the user sets
                        // one first; the pending tap is carried out later in onPasswordViewHide.
                        Analytics.logEvent("应用锁-授权-成功");
                        showPasswordPanel(LockTimer.PasswordMode.SET_PASSWORD);
                    }
                    // Posted after every path of this branch that gets past the early return.
                    EventBus.getDefault().post(new LockerAppsChangedEvent());
                }

            } else if (8192 == requestCode) {
                // A result code of 1 from the menu activity opens the change-password panel.
                if (1 == resultCode) {
                    showPasswordPanel(LockTimer.PasswordMode.CHANGE_PASSWORD);
                }
            }
        } catch(Exception e) {
            Logger.error(e);
        }
    }

    private void showPasswordPanel(LockTimer.PasswordMode mode) {
        // The confirmation state is reset, and the switch button's image follows
        // LockTimer.inputType in the same way as the switch_input_panel case in onClick.
        LockTimer.inputConfirmed = false;

        if(LockTimer.InputType.DIGITS4 == LockTimer.inputType) {
            findViewById(ImageView.class, R.id.switch_input_panel).setBackgroundResource(R.drawable.switch_shoushi);
        } else {
            findViewById(ImageView.class, R.id.switch_input_panel).setBackgroundResource(R.drawable.switch_jianpan);
        }

        passwordView.showPasswordView(mode);
    }

    public void onContainerClicked(View v) {
        filterEditText.clearFocus();
    }

    public void onMenuClicked(View v) {
        // The menu is opened for a result with request code 8192, which onActivityResult handles.
        startActivityForResult(new Intent(this, ChildLockerMenuActivity.class), 8192);
    }

    private void initViews() {
        filterEditText = (EditText)findViewById(R.id.et_app_filter);
        recommendListView = (ListViewForScrollView) findViewById(R.id.recomendgamelist);
        otherAppsListView = (ListViewForScrollView) findViewById(R.id.otherappsList);
        systemAppsListView = (ListViewForScrollView) findViewById(R.id.system_app_list);
        TypefaceHelper.setFontTypeTransation(getWindow().getDecorView(), new int[]{R.id.tv_locker_title,
                R.id.tv_important_app, R.id.tv_app_others, R.id.tv_app_sys});
        // The last argument is the adapter mode; mode 2, used only for the system list, makes a
        // lock tap ask for an email address first if none is stored.
        recommendAdapter = new AppListAdapter(this, recommendListView, recommendedApps, 1);
        recommendListView.setAdapter(recommendAdapter);
        otherAppsAdapter = new AppListAdapter(this, otherAppsListView, otherApps, 3);
        otherAppsListView.setAdapter(otherAppsAdapter);
        systemAppsAdapter = new AppListAdapter(this, systemAppsListView, systemApps, 2);
        systemAppsListView.setAdapter(systemAppsAdapter);

        // The activity is passed as both the context and the PasswordCallback that receives
        // onPasswordViewHide.
        passwordView = new LockTimer(this, this);

        setPageTitle(R.string.page_app_locker);
        findViewById(ImageView.class, R.id.img_right_titile).setBackgroundResource(R.drawable.ic_settings);
        filterEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Lowercased, so matching ignores case. With an empty filter, filterApps returns
                // each source list itself, so the adapters share the backing lists again. With
                // text, each adapter holds a snapshot that is rebuilt on the next edit.
                filterText = ("" + s).toLowerCase();
                recommendAdapter.items = filterApps(recommendedApps);
                otherAppsAdapter.items = filterApps(otherApps);
                systemAppsAdapter.items = filterApps(systemApps);

                // Before the first load there is nothing to redraw; dataLoaded is set by
                // reloadAppLists.
                if (dataLoaded) {
                    updateUI();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void bindClickListeners() {
        // Each of these ids is routed to onClick.
        bindClicks(new int[]{R.id.img_right_titile, R.id.switch_input_panel, R.id.otherapps,
                R.id.recommendgames, R.id.system_apps}, this);
    }

    /**
     * Returns true when a password panel is opened: a login panel (taking showPasswordView's own
     * result) if a password is stored, otherwise a set-password panel on KitKat or later when stat
     * access is allowed. With no password and no permission, or below KitKat, it returns false and
     * nothing is shown.
     */
    private boolean verifyPasswordOrPermission() {
        boolean hasShown = true;

        if (LockTimer.isPasswordStored(this)) {
            Log.d("pwd", "password isn't empty, have to log in...");
            hasShown = passwordView.showPasswordView(LockTimer.PasswordMode.LOG_IN);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                    && PermissionUtils.isStatAccessPermissionAllow(this, true)) {
                passwordView.showPasswordView(LockTimer.PasswordMode.SET_PASSWORD);
            } else {
                hasShown = false;
            }
        }

        return hasShown;
    }

    /**
     * Returns the given list unchanged when the filter is empty; otherwise returns a new list of
     * the packages whose cached app name, lowercased, contains the filter. For example, "ma" keeps
     * both "Maps" and "Gmail".
     */
    private List<String> filterApps(List<String> items) {
        if (!StringUtils.isEmpty(filterText)) {
            ArrayList<String> subItems = new ArrayList<String>();

            for (String item : items) {
                if (AppInfoManager.getInstance().getAppNameFromCache(item).toLowerCase().contains(filterText)) {
                    subItems.add(item);
                }
            }

            items = subItems;
        }

        return items;
    }

    /**
     * Returns true only when a lock change may go ahead now. Below Lollipop a password is all that
     * is needed: without one, the tap is kept (outside card mode), the set-password panel opens,
     * and false is returned. On Lollipop and later the usage-stats permission is needed: outside
     * card mode it is requested; in card mode false is returned without a request. With the
     * permission but no password, true is returned.
     */
    private boolean checkAccessPermission(String pkg) {
        boolean canAddToLockList = true;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (!LockTimer.isPasswordStored(this)) {
                // In card mode the imported list is what waits, so a single tap is not remembered.
                if (!comeFromLockerCard.get()) {
                    pendingPackage = pkg;
                }
                showPasswordPanel(LockTimer.PasswordMode.SET_PASSWORD);
                canAddToLockList = false;
            }
        } else if (!PermissionUtils.isStatAccessPermissionAllow(this, true)) {
            if (comeFromLockerCard.get()) {
                canAddToLockList = false;
            } else {
                Analytics.onStartSession(ApplicationEx.getInstance());
                Analytics.logEvent("应用锁-授权");
                Analytics.onEndSession(ApplicationEx.getInstance());
                PermissionUtils.requestStatAccessPermission(this);
                canAddToLockList = false;
            }
        }

        return canAddToLockList;
    }

    private AppListAdapter recommendAdapter;
    private List<String> recommendedApps;
    private AppListAdapter otherAppsAdapter;
    private List<String> otherApps;
    private AppListAdapter systemAppsAdapter;
    private List<String> systemApps;
    private List<String> pendingPackages;
    private List<String> lockedApps;
    private int pendingCount;
    /**
     * Number of buffered scan events that triggers a flush; the scan sets it to max(packages / 30,
     * 5), so 300 packages give 10 and 90 packages give 5.
     */
    private int batchSize = 5;
    /**
     * At most one tapped package waits for the permission or password step; a newer tap replaces
     * it.
     */
    private String pendingPackage;
    /**
     * Packages already sorted into a list; later events for them are ignored.
     */
    Set<String> processedPackages = new HashSet<String>();
    private LockTimer passwordView;
    private AppComparator appComparator;
    private List<IllegalAccessInfo> illegalAccessInfos;
    /**
     * Guards the reload of illegalAccessInfos and the merge into lastIllegalAccessTimes, which run
     * on both the main thread and EventBus's background thread.
     */
    private Object listLock = new Object();
    /**
     * Latest illegal access timestamp for each package; entries are added or moved forward and
     * never removed.
     */
    private HashMap<String, Long> lastIllegalAccessTimes = new HashMap<String, Long>();

    private EditText filterEditText;
    private ListViewForScrollView recommendListView;
    private ListViewForScrollView otherAppsListView;
    private ListViewForScrollView systemAppsListView;
    private int scrollCounter = 0;
    private String filterText = "";
    private boolean dataLoaded = false;
    private AtomicBoolean otherAppsExpanded = new AtomicBoolean(false);
    private AtomicBoolean recommendExpanded = new AtomicBoolean(false);
    private AtomicBoolean comeFromLockerCard = new AtomicBoolean(false);
    private AtomicBoolean guideDismissed = new AtomicBoolean(false);
    private AtomicBoolean systemExpanded = new AtomicBoolean(false);


    /**
     * Lists load only once per activity instance. dataLoaded is set as soon as the scan is
     * scheduled, not when it finishes, so a second call during the scan does not start another
     * one.
     */
    private void reloadAppLists() {
        // Once a password exists the settings icon is shown and listeners are told the locked set
        // may have changed.
        if (LockTimer.isPasswordStored(this)) {
            findViewById(R.id.img_right_titile).setVisibility(View.VISIBLE);
            EventBus.getDefault().post(new LockerAppsChangedEvent());
        }

        if (!dataLoaded) {
            processedPackages.clear();
            recommendedApps.clear();
            otherApps.clear();
            systemApps.clear();
            lockedApps = LockerAppDao.getLockerAppList();
            synchronized (listLock) {
                illegalAccessInfos = IllegalAccessDao.getIllegalAccessInfoList();
                updateIllegalAccessTimes();
            }

            scanInstalledApps();
            dataLoaded = true;
        }
    }

    /**
     * Hides the header of each empty section. For each non-empty one it sorts the items in place,
     * with locked apps first, and shows the count. When there is no filter, the sort reorders the
     * backing list itself.
     */
    private void updateUI() {
        Logger.d("ChildLockerActivity", "updateUI start");

        if (recommendAdapter.items.size() == 0) {
            findViewById(R.id.recommendgames).setVisibility(View.GONE);
        } else {
            findViewById(R.id.recommendgames).setVisibility(View.VISIBLE);
            Collections.sort(recommendAdapter.items, appComparator);
            findViewById(TextView.class, R.id.tv_recommendgamescount).setText(
                    FormatUtils.formatLocaleInteger(recommendAdapter.items.size()));
        }

        recommendAdapter.notifyDataSetChanged();

        if (otherAppsAdapter.items.size() == 0) {
            findViewById(R.id.otherapps).setVisibility(View.GONE);
        } else {
            findViewById(R.id.otherapps).setVisibility(View.VISIBLE);
            Collections.sort(otherAppsAdapter.items, appComparator);
            findViewById(TextView.class, R.id.tv_otherAppCount).setText(
                    FormatUtils.formatLocaleInteger(otherAppsAdapter.items.size()));
        }

        if (systemAppsAdapter.items.size() == 0) {
            findViewById(R.id.system_apps).setVisibility(View.GONE);
        } else {
            findViewById(R.id.system_apps).setVisibility(View.VISIBLE);
            Collections.sort(systemAppsAdapter.items, appComparator);
            findViewById(TextView.class, R.id.tv_sys_app_count).setText(
                    FormatUtils.formatLocaleInteger(systemAppsAdapter.items.size()));
        }

        otherAppsAdapter.notifyDataSetChanged();
        systemAppsAdapter.notifyDataSetChanged();
        scrollCounter = 0;

        Logger.d("ChildLockerActivity", "updateUI end");
    }

    /**
     * Keeps the largest timestamp for each package, whatever the order of the list: records at 250
     * and then 100 for one package leave 250.
     */
    private void updateIllegalAccessTimes() {
        for (IllegalAccessInfo info : illegalAccessInfos) {
            if (lastIllegalAccessTimes.containsKey(info.packageName)) {
                long stamp = lastIllegalAccessTimes.get(info.packageName);
                if (info.timeStamp > stamp) {
                    lastIllegalAccessTimes.put(info.packageName, info.timeStamp);
                }
            } else {
                lastIllegalAccessTimes.put(info.packageName, info.timeStamp);
            }
        }
    }

    /**
     * EventBus runs onEventAsync handlers on a background thread; this one refreshes only the
     * timestamps and does not redraw the rows.
     */
    public void onEventAsync(RequestStub rs) {
        synchronized (listLock) {
            illegalAccessInfos = IllegalAccessDao.getIllegalAccessInfoList();
            updateIllegalAccessTimes();
        }
    }

    /**
     * Runs on the main thread for each app posted by the scan. Only the four listed system
     * packages go into the system list; every other app, even one posted as SYS, is sorted by
     * flushPendingApps into recommended or other.
     */
    public void onEventMainThread(AppCategoryInfo appInfo) {
        if (!isFinishing() && !processedPackages.contains(appInfo.name)) {
            if (appInfo.category == AppCategoryInfo.AppCategory.SYS
                    && (appInfo.name.equals("com.android.systemui")
                    || appInfo.name.equals("com.android.dialer")
                    || appInfo.name.equals("com.android.settings")
                    || appInfo.name.equals("com.android.packageinstaller"))) {
                systemApps.add(appInfo.name);
            }

            pendingPackages.add(appInfo.name);
            pendingCount++;

            // With a batchSize of 5, the fifth buffered app triggers a flush and a redraw.
            if (pendingCount >= batchSize) {
                flushPendingApps();
                updateUI();
            }
        }
    }

    /**
     * EventStub is queued after every app by the scan, so this flushes the remainder: 23 apps with
     * a batch size of 5 give four flushes of 5, then this one flushes the last 3.
     */
    public void onEventMainThread(EventStub ev) {
        if (!isFinishing() && pendingCount > 0) {
            flushPendingApps();
            updateUI();
        }
    }

    private void flushPendingApps() {
        for (int i = 0; i < pendingPackages.size(); ++i) {
            String pkg = pendingPackages.get(i);

            // Membership in the system list takes priority; otherwise the preset recommended list
            // decides between recommended and other.
            if (!systemApps.contains(pkg)) {
                if (PresetAppList.recommendedPackages.contains(pkg)) {
                    recommendedApps.add(pkg);
                } else {
                    otherApps.add(pkg);
                    Log.d("app", pkg);
                }
            }

            processedPackages.add(pkg);
        }

        // Resetting the count with the buffer keeps pendingCount equal to pendingPackages.size().
        pendingPackages.clear();
        pendingCount = 0;
    }

    /**
     * Collects the launchable installed apps off the UI thread and posts them as events,
     * so that the UI is updated in batches.
     */
    private void scanInstalledApps() {
        // The scan starts after 500 ms and stops early once the activity is finishing.
        TaskScheduler.schedule(500L, new Runnable() {
            @Override
            public void run() {
                Logger.d("ChildLockerActivity", "start parseApps");
                List<PackageInfo> packages = AppInfoManager.getInstance().getPackageInfoList(false);
                // Scaling the batch size to about one thirtieth of the packages limits the number
                // of redraws for large installs while keeping at least 5 per batch.
                batchSize = Math.max(packages.size() / 30, 5);

                for (int i = 0; i < packages.size() && !isFinishing(); ++i) {
                    final PackageInfo packageInfo = packages.get(i);
                    final String packageName = packageInfo.packageName;

                    // Apps without a launcher intent, and this app itself, are never listed.
                    if (getPackageManager().getLaunchIntentForPackage(packageInfo.packageName) == null
                            || (packageInfo.packageName.equals(ChildLockerActivity.this.getPackageName()))) {
                        continue;
                    }

                    // Each post is queued rather than made directly, so categories reach the main
                    // thread in queue order ahead of the final EventStub.
                    TaskScheduler.scheduleInQueue(new Runnable() {
                        @Override
                        public void run() {
                            // Any set FLAG_SYSTEM bit marks the app as SYS; all others are sent as
                            // NOTDECISION.
                            if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0) {
                                EventBus.getDefault().post(new AppCategoryInfo(packageName,
                                        AppCategoryInfo.AppCategory.SYS));
                            } else {
                                EventBus.getDefault().post(new AppCategoryInfo(packageName,
                                        AppCategoryInfo.AppCategory.NOTDECISION));
                            }
                        }
                    });
                }

                // Queued after all the per-app tasks, so the end marker is posted last.
                TaskScheduler.scheduleInQueue(new Runnable() {
                    @Override
                    public void run() {
                        EventBus.getDefault().post(new EventStub());
                    }
                });

                Logger.d("ChildLockerActivity", "end parseApps");
            }
        });
    }

    /**
     * Locked apps sort before unlocked ones; within each group apps are ordered by cached app
     * name, and a missing name counts as equal. String.compareTo is case-sensitive, so "Zoom"
     * comes before "alarm", and a locked "Zoom" comes before an unlocked "Alarm".
     */
    public class AppComparator implements Comparator<String> {
        @Override
        public int compare(String lhs, String rhs) {
            boolean lhsLocked = lockedApps.contains(lhs);
            boolean rhsLocked = lockedApps.contains(rhs);

            if (lhsLocked || rhsLocked) {
                if (lhsLocked == rhsLocked) {
                    String lhsLabel = AppInfoManager.getInstance().getAppNameFromCache(lhs);
                    String rhsLabel = AppInfoManager.getInstance().getAppNameFromCache(rhs);

                    if (lhs != null && rhs != null && lhsLabel != null && rhsLabel != null) {
                        return lhsLabel.compareTo(rhsLabel);
                    } else {
                        return 0;
                    }
                } else {
                    return lhsLocked ? -1 : 1;
                }
            } else {
                String lhsLabel = AppInfoManager.getInstance().getAppNameFromCache(lhs);
                String rhsLabel = AppInfoManager.getInstance().getAppNameFromCache(rhs);

                if (lhs != null && rhs != null && lhsLabel != null && rhsLabel != null) {
                    return lhsLabel.compareTo(rhsLabel);
                } else {
                    return 0;
                }
            }
        }
    };

    /**
     * Serves one section's rows from items and handles the lock button on each row.
     */
    private class AppListAdapter extends BaseAdapter {
        private ListView listView;
        /**
         * Starts as the activity's backing list; the filter watcher may replace it with a filtered
         * snapshot.
         */
        private List<String> items;
        private int mode;

        public AppListAdapter(Context context, ListView listView, List<String> items, int mode) {
            this.listView = listView;
            this.items = items;
            this.mode = mode;
        }

        /**
         * Finds the package's index in items and rebinds the child view at that index, so its lock
         * image updates without a full notifyDataSetChanged. Nothing happens if the package is not
         * in items or there is no child view at that index.
         */
        private void refreshItemForPackage(String pkg) {
            int pos = -1;

            for (int i = 0; i < items.size(); ++i) {
                if (items.get(i).equals(pkg)) {
                    pos = i;
                    break;
                }
            }

            if (pos != -1) {
                View convertView = listView.getChildAt(pos);

                if (convertView != null) {
                    bindItemView(convertView, pos);
                }
            }
        }

        /**
         * The in-memory lock state and the visible row are updated at once. Saving to LockerAppDao
         * and posting LockerAppsChangedEvent happen on TaskScheduler's serial queue, so toggles are
         * saved in tap order.
         */
        private void toggleLock(String pkg) {
            boolean toggleToUnlock = false;

            // The in-memory list is changed first, so the row refresh and the comparator see the
            // new state before the stored copy is updated.
            if (lockedApps.contains(pkg)) {
                lockedApps.remove(pkg);
                toggleToUnlock = true;
            } else {
                lockedApps.add(pkg);

                Analytics.logEvent("应用锁-加锁成功");
            }

            refreshItemForPackage(pkg);
            // The runnable needs a final copy of the direction chosen at tap time.
            final boolean finalToggleToUnlock = toggleToUnlock;
            TaskScheduler.scheduleInQueue(new Runnable() {
                @Override
                public void run() {
                    if (finalToggleToUnlock) {
                        LockerAppDao.removeLockerApp(pkg);
                    } else {
                        LockerAppDao.addLockerApp(pkg);
                    }

                    EventBus.getDefault().post(new LockerAppsChangedEvent());
                }
            });
        }

        /**
         * Fills a row from items at position. The position is stored as the lock button's tag, and
         * both click listeners read it to find the row's current package.
         */
        private void bindItemView(View convertView, int position) {
            String item = items.get(position);
            ((ImageView) ViewHolderUtils.get(convertView, R.id.process_icon)).
                    setImageDrawable(PackageUtils.getPackageIcon(item));
            String appName = AppInfoManager.getInstance().getAppNameFromCache(item);
            ((TextView) ViewHolderUtils.get(convertView, R.id.tv_processname)).
                    setText(appName);

            if (lockedApps.contains(item)) {
                ((ImageView) ViewHolderUtils.get(convertView, R.id.addBtn)).
                        setImageResource(R.drawable.app_locked);
            } else {
                ((ImageView) ViewHolderUtils.get(convertView, R.id.addBtn)).
                        setImageResource(R.drawable.app_unlock);
            }

            if (lastIllegalAccessTimes.containsKey(item)) {
                String desc = getResources().getString(R.string.illegal_access_last_time_info);
                // The resource string is used as a format pattern, with the formatted last-access
                // time as its argument.
                String lastTime = DATE_FORMAT.format(new Date(lastIllegalAccessTimes.get(item)));
                ((TextView) ViewHolderUtils.get(convertView, R.id.tv_illegal_access_count)).
                        setText(String.format(desc, lastTime));
            } else {
                ((TextView) ViewHolderUtils.get(convertView, R.id.tv_illegal_access_count)).
                        setText(R.string.no_illegal_access_tips);
            }

            (ViewHolderUtils.get(convertView, R.id.addBtn)).setTag(position);
        }

        @Override
        public int getCount() {
            // While the activity finishes, the lists report no rows, so no row is built as it
            // closes.
            return isFinishing() ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Listeners are attached only when a row is inflated. A recycled row keeps them, and
            // they read the position from the tag at click time, so they act on the item now bound
            // to that row.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.
                        app_locker_list_item, parent, false);
                TypefaceHelper.setFontTypeTransation(convertView, new int[]{R.id.tv_processname});
                (ViewHolderUtils.get(convertView, R.id.addBtn)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int pos = (Integer) v.getTag();
                        final String pkg = items.get(pos);
                        // The analytics event is logged only for a lock attempt, not for an
                        // unlock.
                        if (!lockedApps.contains(pkg)) {
                            Analytics.logEvent("应用锁-加锁");
                        }
                        if (checkAccessPermission(pkg)) {
                            LockPreferences pref = new LockPreferences(ApplicationEx.getInstance());
                            String emailaddr = pref.getString(R.string.pref_key_lock_emailaddr);
                            // In the system list (mode 2) with no stored email, the lock waits for
                            // the email dialog, and onEmailSetSuc carries it out.
                            if (2 == mode && StringUtils.isEmpty(emailaddr)) {
                                EmailSetDialog dialog = new EmailSetDialog(ChildLockerActivity.this);
                                dialog.setCanceledOnTouchOutside(true);
                                dialog.setData(pkg);
                                dialog.setListener(ChildLockerActivity.this);
                                // Clearing these window flags lets the dialog take focus and the
                                // soft keyboard, which is then asked to show at once.
                                dialog.getWindow().clearFlags(
                                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                                dialog.getWindow().setSoftInputMode(
                                        WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                                dialog.show();
                            } else {
                                toggleLock(pkg);
                            }
                        } else {
                            // On Lollipop and later the package is kept so the permission result
                            // can lock it. Below Lollipop, checkAccessPermission has already kept
                            // it, outside card mode.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                pendingPackage = pkg;
                                TaskScheduler.scheduleTaskOnUiThread(500, new Runnable() {
                                    @Override
                                    public void run() {
                                        EventBus.getDefault().post(new ListStub());
                                    }
                                });
                            }
                        }
                    }
                });
                (ViewHolderUtils.get(convertView, R.id.layout_root)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int pos = (Integer) (ViewHolderUtils.get(view, R.id.addBtn)).getTag();
                        final String pkg = items.get(pos);

                        if (lastIllegalAccessTimes.containsKey(pkg)) {
                        }
                    }
                });
            }

            bindItemView(convertView, position);
            return convertView;

        }
    }

    /**
     * The flag starts false with the list visible. A click with the flag false hides the list,
     * turns the arrow to 0 degrees and sets the flag; the next click shows the list, turns the
     * arrow to 180 and clears the flag.
     */
    public void changeViewVisable(ListView listView, ImageView arrowImage, AtomicBoolean expanded) {
        if (!expanded.get()) {
            listView.setVisibility(View.GONE);
            arrowImage.setRotation(0);

            expanded.set(true);
        } else {
            arrowImage.setRotation(180);
            listView.setVisibility(View.VISIBLE);

            expanded.set(false);
        }
    }

    /**
     * Runs when the password panel closes: the lists load if they have not yet, then the imported
     * apps or the one waiting tap are handled.
     */
    @Override
    public void onPasswordViewHide() {
        findViewById(R.id.img_right_titile).setVisibility(View.VISIBLE);

        reloadAppLists();
        if(comeFromLockerCard.get()){
            if (LockTimer.isPasswordStored(this)) {
                // Flips the lock on every imported app and ends card mode; without a password the
                // flags stay as they are.
                for (int i = 0; i < importAppList.size(); i++) {
                    recommendAdapter.toggleLock(importAppList.get(i));
                    recommendAdapter.notifyDataSetChanged();
                }
                guideDismissed.set(true);
                comeFromLockerCard.set(false);
            }
            // Called with an empty package as a check only, so a missing permission is requested
            // (or, below Lollipop, the set-password panel reopens) before any lock takes effect.
            checkAccessPermission("");

        }else{
            // The waiting tap is resolved the same way as after the permission result, in
            // whichever list holds it.
            if (pendingPackage != null && LockTimer.isPasswordStored(this)) {
                if (recommendAdapter.items.contains(pendingPackage)) {
                    recommendAdapter.toggleLock(pendingPackage);
                } else if (systemAppsAdapter.items.contains(pendingPackage)) {
                    // 系统应用在未设置邮箱时先弹出邮箱设置界面
                    LockPreferences pref = new LockPreferences(ApplicationEx.getInstance());
                    String emailaddr = pref.getString(R.string.pref_key_lock_emailaddr);
                    if (StringUtils.isEmpty(emailaddr)) {
                        EmailSetDialog dialog = new EmailSetDialog(ChildLockerActivity.this);
                        dialog.setCanceledOnTouchOutside(true);
                        dialog.setData(pendingPackage);
                        dialog.setListener(ChildLockerActivity.this);
                        dialog.getWindow().clearFlags(
                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                        | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                        dialog.getWindow().setSoftInputMode(
                                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                        dialog.show();
                    } else {
                        systemAppsAdapter.toggleLock(pendingPackage);
                    }
                } else {
                    otherAppsAdapter.toggleLock(pendingPackage);
                }

                // Cleared even when the email dialog opened, because the dialog holds the package
                // for onEmailSetSuc.
                pendingPackage = null;
            }
            checkAccessPermission("");

        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.switch_input_panel: {
                Log.d("pwd", "switch input panel.");

                // Switches between the four-digit and pattern input, updates the switch image, and
                // reopens the panel in change or set mode, depending on whether a password is
                // stored.
                if(LockTimer.InputType.DIGITS4 == LockTimer.inputType) {
                    LockTimer.inputType = LockTimer.InputType.PATTERN;
                } else {
                    LockTimer.inputType = LockTimer.InputType.DIGITS4;
                }

                LockTimer.inputConfirmed = false;

                if(LockTimer.InputType.DIGITS4 == LockTimer.inputType) {
                    findViewById(ImageView.class, R.id.switch_input_panel).setBackgroundResource(R.drawable.switch_shoushi);
                } else {
                    findViewById(ImageView.class, R.id.switch_input_panel).setBackgroundResource(R.drawable.switch_jianpan);
                }

                passwordView.showPasswordView(LockTimer.isPasswordStored(this) ?
                    LockTimer.PasswordMode.CHANGE_PASSWORD :
                    LockTimer.PasswordMode.SET_PASSWORD);
                break;
            }

            case R.id.img_right_titile: {
                onMenuClicked(v);
                break;
            }

            case R.id.recommendgames: {
                changeViewVisable(recommendListView, (ImageView)findViewById(R.id.iv_recommend_arrow),
                        recommendExpanded);
                break;
            }

            case R.id.otherapps: {
                Log.d("pwd", "otherapps clicked.");
                changeViewVisable(otherAppsListView, (ImageView)findViewById(R.id.iv_other_arrow),
                        otherAppsExpanded);
                break;
            }

            case R.id.system_apps: {
                Log.d("pwd", "system clicked.");
                changeViewVisable(systemAppsListView, (ImageView)findViewById(R.id.iv_sys_arrow),
                        systemExpanded);
                break;
            }
            case R.id.btn_locker_guide_confirm:
                // In card mode checkAccessPermission returns false without asking for the
                // permission, so the request is made in the else branch below. If the check passes
                // and the caller asked for the guide, stored password locks the imported apps;
                // otherwise the set-password panel opens.
                if (checkAccessPermission("")) {
                    boolean openGuideDialog = getIntent().getBooleanExtra("main_cardview_open_guide_dialog", false);
                    if (openGuideDialog) {
                        if (LockTimer.isPasswordStored(this)) {
                            for (int i = 0; i < importAppList.size(); i++) {
                                recommendAdapter.toggleLock(importAppList.get(i));
                                recommendAdapter.notifyDataSetChanged();
                            }
                            comeFromLockerCard.set(false);
                        } else {
                            showPasswordPanel(LockTimer.PasswordMode.SET_PASSWORD);
                        }
                    } else {
                        showPasswordPanel(LockTimer.PasswordMode.SET_PASSWORD);
                    }

                } else {
                    // Below Lollipop nothing is requested here, because checkAccessPermission has
                    // already opened the set-password panel when no password exists.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Analytics.logEvent("应用锁-授权");
                        PermissionUtils.requestStatAccessPermission(this);
                        TaskScheduler.scheduleTaskOnUiThread(500, new Runnable() {
                            @Override
                            public void run() {
                                EventBus.getDefault().post(new ListStub());
                            }
                        });
                    }
                }
                // False once the imported apps were locked above, and true while they still wait
                // for the permission or a password.
                final boolean importsPending = comeFromLockerCard.get();
                guideDialog.dismiss();

                // Dismissing the guide dialog runs its dismiss listener, which clears
                // comeFromLockerCard. Unless the imported apps were locked above, this delayed task
                // sets the flag again half a second later, so that the next return from the
                // permission screen or password panel still takes the locker-card branch.
                TaskScheduler.scheduleTaskOnUiThread(500, new Runnable() {
                    @Override
                    public void run() {
                        comeFromLockerCard.set(importsPending);
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Called by EmailSetDialog with the package given to setData, once an email is saved; only
     * system-list taps open that dialog, so the system adapter flips that package's lock.
     */
    @Override
    public void onEmailSetSuc(String packageName) {
        systemAppsAdapter.toggleLock(packageName);
    }
}
