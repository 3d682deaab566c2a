/*
 * Shows a full-screen overlay window that blocks an app until the user enters the stored number
 * code or pattern. A NamePair event names a package; if LockerAppDao lists it as locked, the
 * overlay is built once, fitted to the orientation and added to the WindowManager, and
 * currentPackage records what it covers. Correct input, or an event for an unlocked app, removes
 * it and clears currentPackage; each wrong entry is recorded for that package and, past three
 * tries, opens a countdown dialog. A recovery flow mails the code or a pattern image to a saved
 * address and reports the result through ResultState events.
 */
package com.obvivik.cleaner.security.applock.manager;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvivik.cleaner.security.applock.R;
import com.obvivik.cleaner.security.applock.ads.AdConfig;
import com.obvivik.cleaner.security.applock.ads.NativeAdController;
import com.obvivik.cleaner.security.applock.app.ApplicationEx;
import com.obvivik.cleaner.security.applock.model.dao.IllegalAccessDao;
import com.obvivik.cleaner.security.applock.model.dao.LockerAppDao;
import com.obvivik.cleaner.security.applock.model.event.ActionStub;
import com.obvivik.cleaner.security.applock.model.event.ChargingStoppedEvent;
import com.obvivik.cleaner.security.applock.model.event.DataStub;
import com.obvivik.cleaner.security.applock.model.event.NamePair;
import com.obvivik.cleaner.security.applock.model.event.ResultState;
import com.obvivik.cleaner.security.applock.model.event.ViewHolder;
import com.obvivik.cleaner.security.applock.task.TaskScheduler;
import com.obvivik.cleaner.security.applock.util.MemoryUtils;
import com.obvivik.cleaner.security.applock.util.PackageUtils;
import com.obvivik.cleaner.security.applock.util.ResourceUtils;
import com.obvivik.cleaner.security.applock.util.ScreenUtils;
import com.obvivik.cleaner.security.applock.util.StringUtils;
import com.obvivik.cleaner.security.applock.view.ViewHolderUtils;
import com.obvivik.cleaner.security.applock.view.dialog.CountdownDialog;
import com.obvivik.cleaner.security.applock.view.dialog.EmailSendProgressDialog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import thirdparty.locker.util.EmailSender;
import thirdparty.locker.util.LockPreferences;
import thirdparty.locker.util.LockSettings;
import thirdparty.locker.util.PatternImageHelper;
import thirdparty.locker.view.PasswordDotText;
import thirdparty.locker.view.PasswordView;
import thirdparty.locker.view.PatternView;

/**
 * View management of the application lock.
 *
 */
public class LockCoverController implements View.OnKeyListener {
    /**
     * Volatile so the double-checked creation in getInstance publishes a fully constructed
     * controller to other threads.
     */
    private static volatile LockCoverController instance;

    /**
     * Root of the overlay; inflated once on the first NamePair event and then added to and removed
     * from the window manager repeatedly.
     */
    private RelativeLayout coverView;
    private WindowManager.LayoutParams coverLayoutParams;
    private WindowManager windowManager;
    /**
     * Holder inside coverView that setupNumberLock and setupPatternLock empty and refill; the
     * NamePair handler resizes it, so one of those must have run before.
     */
    private ViewGroup lockContainer;
    private LinearLayout rootLayout;
    private LinearLayout appInfoLayout;

    private PasswordCallback passwordCallback;
    private PasswordView passwordView;
    private PatternView patternView;
    private PasswordDotText passwordDotText;
    private LinearLayout footerLayout;

    /**
     * Guards lockedPackages, which onEventAsync replaces from a background thread while the
     * NamePair handler reads it on the main thread.
     */
    private Object lockedPackagesLock = new Object();
    private List<String> lockedPackages;
    private ApplicationEx app;
    private LockSettings lockSettings;
    private LockPreferences prefs;
    private EmailSendProgressDialog emailDialog;
    private boolean destroyed = false;
    private NativeAdController adManager;
    /**
     * Time in milliseconds at which the cover was last removed, set in hideCover after an unlock
     * or when a non-locked app takes over.
     */
    public long lastLockTime;

    // failed attempts
    private int failedAttempts;

    // screen size
    private int shortSide;
    /**
     * Both sides are read once in the constructor from display metrics and feed the landscape
     * sizing in the NamePair handler.
     */
    private int longSide;

    /**
     * Package the overlay currently covers; empty means the overlay is not attached, which is what
     * hideIfLocked and the hide branches test before removing it.
     */
    private String currentPackage = "";
    private boolean released = false;

    /**
     * Constructor.
     */
    private LockCoverController() {
        // Registering here means the EventBus handlers below start receiving events as soon as
        // getInstance first runs.
        EventBus.getDefault().register(this);
        app = ApplicationEx.getInstance();

        windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = app.getResources().getDisplayMetrics();
        shortSide = Math.min(dm.widthPixels, dm.heightPixels);
        longSide = Math.max(dm.widthPixels, dm.heightPixels);

        lockSettings = new LockSettings(app);
        prefs = new LockPreferences(ApplicationEx.getInstance());
    }

    /**
     * The unsynchronized test skips locking once the instance exists, and the second test inside
     * the lock stops two threads that both saw null from constructing twice.
     */
    public static LockCoverController getInstance() {
        if (instance == null) {
            synchronized (LockCoverController.class) {
                if (instance == null) {
                    instance = new LockCoverController();
                }
            }
        }

        return instance;
    }

    /**
     * Replaces the whole list from the DAO under the lock, so a reader sees either the old or the
     * new list.
     */
    private void loadLockedApps() {
        synchronized (lockedPackagesLock) {
            lockedPackages = LockerAppDao.getLockerAppList();
        }
    }

    /**
     * EventBus runs onEventAsync handlers on a separate thread, so this DAO read stays off the
     * main thread; any ActionStub event triggers a reload.
     */
    public void onEventAsync(ActionStub stub) {
        loadLockedApps();
    }

    /**
     * A DataStub event reloads the lock settings, so a changed code, pattern or lock mode applies
     * to the next check.
     */
    public void onEventMainThread(DataStub stub) {
        lockSettings = new LockSettings(app);
    }

    public void onEventMainThread(ChargingStoppedEvent event) {
    }

    /**
     * Event while locking application.
     *
     * @param event
     */
    public void onEventMainThread(NamePair event) {
        // Once destroyed is set, lock requests are ignored entirely.
        if (destroyed) {
            return;
        }

        // Also reloads synchronously here so the contains check below works on a freshly read list
        // even if no ActionStub has arrived yet.
        loadLockedApps();

        // init cover view
        if (coverView == null) {
            // The overlay and its listeners are built only on the first event; later events reuse
            // the same views.
            try {
                LayoutInflater inflater = (LayoutInflater) app.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                coverView = (RelativeLayout) inflater.inflate(R.layout.layout_app_lock_cover_view, null);
                coverView.setFocusableInTouchMode(true);
                AdView bannerAd = (AdView) coverView.findViewById(R.id.bannerAdView);
                AdRequest adRequest = new AdRequest.Builder().build();
                bannerAd.loadAd(adRequest);
                adManager = new NativeAdController(new LockerAdView(coverView, "", "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", 2, "", false));
                adManager.setRefreshInterval(300000);
                rootLayout = (LinearLayout) coverView.findViewById(R.id.layout_root);
                footerLayout = (LinearLayout) coverView.findViewById(R.id.lock_tv_footer_content1);
                appInfoLayout = (LinearLayout) coverView.findViewById(R.id.layout_app_info);

                // The more button reveals the retrieve panel; a tap on the cover background or the
                // back key hides it again.
                coverView.findViewById(R.id.layout_app_lock_cover_more).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        findView(R.id.layout_retrieve).setVisibility(View.VISIBLE);
                    }
                });

                // Tapping the panel hides it and, if a recovery address is saved, posts a
                // ViewHolder event so the main-thread handler sends the email and shows the
                // progress dialog.
                findView(R.id.layout_retrieve).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        findView(R.id.layout_retrieve).setVisibility(View.GONE);
                        if (!StringUtils.isEmpty(prefs.getString(R.string.pref_key_lock_emailaddr))) {
                            EventBus.getDefault().post(new ViewHolder(view));
                        } else {
                            // The address is set only in the app, behind the password: whoever
                            // set it here would be sent the password.
                            Toast.makeText(app, R.string.lock_email_not_set, Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                findView(R.id.layout_coverView).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (findView(R.id.layout_retrieve).getVisibility() == View.VISIBLE) {
                            findView(R.id.layout_retrieve).setVisibility(View.GONE);
                        }
                    }
                });

                setupFonts();
            } catch (Exception e) {

            }
        }

        // The lock widget is rebuilt only when the event names a package other than the one
        // already covered, so repeated events for the covered app keep partial input; mode 1
        // builds the number pad, mode 2 the pattern grid.
        if (!currentPackage.equals(event.first)) {
            if (1 == lockSettings.lockMode) {
                setupNumberLock();
            } else if (2 == lockSettings.lockMode) {
                setupPatternLock();
            }
        }

        // Created once: a full-screen TYPE_PHONE overlay with a translucent pixel format, reused
        // for every addView.
        if (null == coverLayoutParams) {
            coverLayoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM |
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                            WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    PixelFormat.TRANSLUCENT
            );
        }

        boolean inLockList;
        synchronized (lockedPackagesLock) {
            inLockList = lockedPackages.contains(event.first);
        }
        // Locked and not yet covered shows the cover, hiding any cover for another app first;
        // locked and already covered does nothing; not locked hides any cover. For example,
        // switching from locked A to locked B hides A's cover and shows B's.
        boolean hasLocked = currentPackage.equals(event.first);
        boolean hasRunning = !currentPackage.isEmpty();
        Log.d("locker", "inLockList = " + inLockList + ". event.packageName = " + event.first + ". hasLocked = " + hasLocked);

        if (inLockList) {
            if (!hasLocked) {
                // hide currently locked app if possible
                if (hasRunning) {
                    // The same coverView is reused, and WindowManager rejects adding a view that
                    // is still attached, so the old cover must be removed first.
                    hideCover();
                }

                showAppInfo(event.first);

                // adjust view
                if (ScreenUtils.isScreenLandscap()) {
                    // Landscape splits the long side between footer and lock area, e.g. on
                    // 1920x1080 both get 960 px width, the lock area 864 px height and the dot
                    // text 860 px.
                    rootLayout.setOrientation(LinearLayout.HORIZONTAL);
                    rootLayout.setGravity(Gravity.CENTER_VERTICAL);
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) footerLayout.getLayoutParams();
                    params.width = longSide / 2;
                    footerLayout.setLayoutParams(params);
                    ViewGroup.LayoutParams layoutParams = lockContainer.getLayoutParams();
                    layoutParams.width = longSide / 2;
                    layoutParams.height = shortSide * 4 / 5;
                    lockContainer.setLayoutParams(layoutParams);
                    if (passwordDotText != null)
                        passwordDotText.setWidth(params.width - 100);
                } else {
                    try {
                        // Portrait stacks the parts: a full-width footer with no top margin and a
                        // lock area 272 dp high.
                        rootLayout.setOrientation(LinearLayout.VERTICAL);
                        rootLayout.setGravity(Gravity.CENTER_HORIZONTAL);

                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) footerLayout.getLayoutParams();
                        params.width = LinearLayout.LayoutParams.MATCH_PARENT;
                        params.topMargin = 0;
                        footerLayout.setLayoutParams(params);
                        ViewGroup.LayoutParams layoutParams = lockContainer.getLayoutParams();
                        layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
                        layoutParams.height = ScreenUtils.dp2Px(272);
                        lockContainer.setLayoutParams(layoutParams);
                        if (passwordDotText != null)
                            passwordDotText.setWidth(ScreenUtils.dp2Px(200));
                    } catch (Exception e) {

                    }
                }

                TextView findPassword = (TextView) findView(R.id.tv_menu_findPassWord);
                findPassword.setText(ResourceUtils.getString(R.string.retrieve_password));

                // show cover
                windowManager.addView(coverView, coverLayoutParams);
                // currentPackage is set only once addView above has returned, so a non-empty value
                // marks an attached cover.
                currentPackage = event.first;
            }
        } else if (hasRunning) {
            // A non-locked app came to the front while a cover was shown, so it is removed without
            // any input.
            hideCover();
        }
    }

    /**
     * Show app info in lock screen.
     *
     * @param packageName
     */
    private void showAppInfo(String packageName) {
        // set app info
        Drawable icon = PackageUtils.getPackageIcon(packageName);
        String packageTmpName = PackageUtils.getNameByPackage(packageName);
        ImageView iv_icon = (ImageView) ViewHolderUtils.get(coverView, R.id.iv_app_icon);
        ImageView iv_icon_bottom = (ImageView) ViewHolderUtils.get(coverView, R.id.iv_app_icon_bottom);
        TextView tv_name = (TextView) ViewHolderUtils.get(coverView, R.id.tv_app_name);
        TextView tv_name_bottom = (TextView) ViewHolderUtils.get(coverView, R.id.tv_app_name_bottom);
        // Falls back to this app's own icon and name when either the icon or the label cannot be
        // obtained.
        if (icon != null && !StringUtils.isEmpty(packageTmpName)) {
            iv_icon.setImageDrawable(icon);
            iv_icon_bottom.setImageDrawable(icon);
            tv_name.setText(packageTmpName);
            tv_name_bottom.setText(packageTmpName);
        } else {
            iv_icon.setImageResource(R.drawable.ic_launcher);
            iv_icon_bottom.setImageResource(R.drawable.ic_launcher);
            tv_name.setText(R.string.app_name);
            tv_name_bottom.setText(R.string.app_name);
        }
    }

    /**
     * Removes the cover only when one is attached, as recorded by currentPackage.
     */
    private void hideIfLocked() {
        if (!currentPackage.isEmpty()) {
            hideCover();
        }
    }

    /**
     * Hide the cover.
     */
    private void hideCover() {

        // removeViewImmediate detaches the view before returning, so the cover can be added again
        // straight away for the next package.
        windowManager.removeViewImmediate(coverView);
        if (failedAttempts > 3) {
        }

        lastLockTime = System.currentTimeMillis();
        if (passwordView != null) {
            passwordView.clearPassword();
        }

        // Resetting both lets the next lock start with no covered package and a zero failure
        // count.
        currentPackage = "";
        failedAttempts = 0;
    }

    private View findView(int resId) {
        return coverView.findViewById(resId);
    }

    /**
     * Swaps the lock area to a 3x3 pattern grid: number input views are hidden, the container is
     * emptied and refilled, and a new PatternCallback routes completed patterns to checkPattern.
     */
    private void setupPatternLock() {
        lockContainer = (ViewGroup) findView(R.id.lock_lionlockview);
        if (lockContainer == null) {
        }

        if (passwordDotText != null) {
            passwordDotText.setText("");
            passwordDotText.clearAnimation();
            passwordDotText.setVisibility(View.GONE);
        }

        if (passwordView != null) {
            passwordView.setVisibility(View.GONE);
        }

        LayoutInflater inflater = LayoutInflater.from(app);
        lockContainer.removeAllViews();
        inflater.inflate(R.layout.view_lock_pattern_applock, lockContainer, true);
        patternView = (PatternView) lockContainer.findViewById(R.id.passwordPatternView);
        patternView.setSize(3);
        patternView.setVisibility(View.VISIBLE);
        patternView.setOnPatternListener(new PatternCallback());

        patternView.clearPattern();
        // Lets onKey receive the key events delivered to the cover.
        coverView.setOnKeyListener(this);
    }

    /**
     * Swaps the lock area to the number pad; passwordDotText lives in coverView, not in the
     * refilled container, so it survives the swap and is reset here.
     */
    private void setupNumberLock() {
        if (patternView != null) {
            patternView.setVisibility(View.GONE);
        }

        lockContainer = (ViewGroup) findView(R.id.lock_lionlockview);

        LayoutInflater inflater = LayoutInflater.from(app);
        lockContainer.removeAllViews();
        inflater.inflate(R.layout.view_lock_number, lockContainer, true);
        passwordView = (PasswordView) lockContainer.findViewById(R.id.passwordView);
        passwordView.setButtonTextColors(R.color.color_E0FFFFFF);
        passwordView.setButtonBackgrounds(R.color.color_transparent);
        passwordDotText = (PasswordDotText) findView(R.id.tv_password);
        passwordDotText.setTextColor(app.getResources().getColor(R.color.white));
        // Tactile feedback and button switching follow the settings read at construction or at the
        // last DataStub event.
        passwordView.setTactileFeedbackEnabled(lockSettings.tactileFeedbackEnabled);
        passwordView.setSwitchButtons(lockSettings.switchButtons);
        passwordView.setBackSpaceButtonBackground(R.drawable.ic_arrow_back);
        passwordView.setVisibility(View.VISIBLE);
        passwordCallback = new PasswordCallback();
        // Input is reset in both the pad and the dot text so nothing carries over from the
        // previously covered app.
        passwordView.setListener(passwordCallback);
        // initialize password
        passwordView.setPassword("");
        passwordDotText.setText("");
        passwordDotText.setVisibility(View.VISIBLE);
        passwordView.clearPassword();
        coverView.setOnKeyListener(this);
    }

    /**
     * Wrong password handler.
     */
    private void onWrongPassword() {
        // From the fourth consecutive failure on, each further wrong entry shows a system-alert
        // countdown dialog stating the failure count and wait time; hideCover resets the count.
        failedAttempts++;
        if (failedAttempts > 3) {
            int seconds = getLockCountdown();
            CountdownDialog dialog = new CountdownDialog(app);
            dialog.setTitle(app.getResources().getString(R.string.illegal_access_warning));
            dialog.setContent(String.format(app.getResources().getString(R.string.illegal_access_countdown_message), failedAttempts, seconds));
            dialog.setCountdownTime(seconds);
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            dialog.show();
            if (passwordView != null) {
                passwordView.setPassword("");
            }
        }
    }

    /**
     * Get lock countdown.
     *
     * @return
     */
    private int getLockCountdown() {
        // Grows by two seconds per failure beyond three and caps at 15: 4 failures give 5 s, 5
        // give 7 s, and 9 or more give 15 s.
        int seconds = Math.min(15, 3 + (failedAttempts - 3) * 2);
        return seconds;
    }

    /**
     * Only a finished pattern matters; start, clear and cell events are ignored.
     */
    private class PatternCallback implements PatternView.OnPatternListener {

        @Override
        public void onPatternStart() {
        }

        @Override
        public void onPatternCleared() {
            // do nothing
        }

        @Override
        public void onPatternCellAdded() {
        }

        @Override
        public void onPatternDetected() {
            checkPattern();
        }

    }

    /**
     * Relays number-pad input: updates the dot display and checks the code once exactly four
     * digits are entered.
     */
    private class PasswordCallback implements PasswordView.Listener {
        @Override
        public void onStart() {
        }

        @Override
        public void onNumberButton(final String password) {
            // Typed digits are shown in the normal text color, replacing the error color set by a
            // failed check.
            if (password.length() > 0) {
                showPasswordDigits(password);
                passwordDotText.setTextColor(app.getResources().getColor(R.color.text_first_level_color));
            }

            // The check fires only at exactly four digits, so stored codes are compared at that
            // length.
            if (password.length() == 4) {
                checkPassword();
            }

            // After any check, re-displays what the pad then holds, which is empty once
            // checkPassword has cleared it.
            TaskScheduler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showPasswordDigits(passwordView.getPassword());
                }
            });
        }

        @Override
        public void onOkButton() {}

        @Override
        public void onOkButtonLong() {}

        /**
         * Backspace edits the pad's value; the dot text is refreshed from it.
         */
        @Override
        public void onBackButton() {
            showPasswordDigits(passwordView.getPassword());
        }

        @Override
        public void onBackButtonLong() {
            showPasswordDigits(passwordView.getPassword());
        }
    }

    private void goHome() {
        MemoryUtils.goHomeLauncher();
    }

    /**
     * Every key is reported as consumed except a back release that closes an open retrieve panel;
     * any other back release sends the user to the home launcher.
     */
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (event.getAction() != KeyEvent.ACTION_UP) {
                    break;
                }

                if (findView(R.id.layout_retrieve).getVisibility() == View.VISIBLE) {
                    findView(R.id.layout_retrieve).setVisibility(View.GONE);
                    return false;
                }

                goHome();
                break;
        }

        return true;
    }

    @Override
    protected void finalize() throws Throwable {
        EventBus.getDefault().unregister(this);
        super.finalize();
    }

    /**
     * Ad configuration for the cover, supplying zero paddings and margins and a locker-specific
     * layout resource.
     */
    private class LockerAdView extends AdConfig {
        public LockerAdView(View view, String fbPlacementId,
                            String adMobId, int openNavigatorType,
                            String customClickUrl, boolean useReportView) {
            super(view, fbPlacementId, adMobId, openNavigatorType, customClickUrl,
                    useReportView);
        }

        @Override
        public void onRefreshClicked() {
            adManager.forceRefreshAD(true);
        }

        @Override
        public void onAdShow() {
            // Once an ad shows, the app icon and name move from the top block to the bottom block.
            super.onAdShow();
            findView(R.id.layout_app_info).setVisibility(View.GONE);
            findView(R.id.layout_app_info_bottom).setVisibility(View.VISIBLE);
        }

        @Override
        public int getMediaViewPaddingLeft() {
            return 0;
        }

        @Override
        public int getMediaViewPaddingRight() {
            return 0;
        }

        @Override
        public int getAdViewMarginRight() {
            return 0;
        }

        @Override
        public int getAdViewMarginLeft() {
            return 0;
        }

        @Override
        public int getAdViewPaddingLeft() {
            return 0;
        }

        @Override
        public int getAdViewPaddingRight() {
            return 0;
        }

        @Override
        public int getFbViewRes() {
            return R.layout.layout_facebook_ad_big_locker;
        }
    }

    /**
     * Setup used fonts.
     */
    private void setupFonts() {
        TypefaceHelper.setFontTypeTransation(coverView,
                new int[] {
                        R.id.nativeAdTitle,
                        R.id.nativeAdCallToAction,
                        R.id.tv_app_name_bottom,
                        R.id.tv_app_name
                });
    }

    /**
     * Limits the display to four characters, e.g. a pad value of 12345 shows as 1234.
     */
    private void showPasswordDigits(String password) {
        if (password.length() > 4)
            password = password.substring(0, 4);
        passwordDotText.setText(password);
    }

    /**
     * A match stores the unlock time in preferences under the powerclean unlock-time key before
     * removing the cover; a mismatch turns the dots red, records an illegal access for the covered
     * package and counts the failure.
     */
    private void checkPassword() {
        if (passwordView.getPassword().equals(lockSettings.password)) {
            long currentTime = System.currentTimeMillis();
            LockPreferences lockPreferences = new LockPreferences(app);
            lockPreferences.put(R.string.pref_key_powerclean_unlocktime,
                    currentTime);
            lockPreferences.apply();

            passwordView.clearPassword();
            hideIfLocked();
        } else {
            passwordDotText.setTextColor(app.getResources().getColor(R.color.patch_err));
            Toast.makeText(app, R.string.locker_invalid_password, Toast.LENGTH_SHORT).show();
            passwordView.clearPassword();

            IllegalAccessDao.addIllegalAccessInfo(currentPackage);
            onWrongPassword();
        }
    }

    private void checkPattern() {
        if (patternView.getPatternString().equals(lockSettings.pattern)) {
            long currentTime = System.currentTimeMillis();
            LockPreferences lockPreferences = new LockPreferences(app);
            lockPreferences.put(R.string.pref_key_powerclean_unlocktime,
                    currentTime);
            lockPreferences.apply();

            patternView.clearPattern();
            hideIfLocked();
        } else {
            patternView.disableInput();
            patternView.setDisplayMode(PatternView.DisplayMode.Wrong);
            patternView.invalidate();
            // The wrong pattern stays visible for 1000 ms with input disabled; the view is
            // captured in a final local so the delayed task re-enables and clears that same view
            // even if setupPatternLock has replaced patternView.
            final PatternView wrongPatternView = patternView;
            TaskScheduler.scheduleTaskOnUiThread(1000, new Runnable() {
                @Override
                public void run() {
                    wrongPatternView.enableInput();
                    wrongPatternView.clearPattern();
                }
            });
            Toast.makeText(app, R.string.locker_invalid_password,
                    Toast.LENGTH_SHORT).show();
            IllegalAccessDao.addIllegalAccessInfo(currentPackage);
            onWrongPassword();
        }
    }

    /**
     * Acts only while a recovery dialog exists, and masks the saved address first: a local part
     * longer than three characters keeps all but its last two plus three stars, e.g. abcdef
     * becomes abcd***, while a shorter one is fully starred, e.g. abc becomes ***. Only SUCCCESS
     * shows success, every other result shows failure, and the dialog closes 3000 ms later.
     */
    public void onEventMainThread(ResultState state) {
        if (emailDialog != null) {
            String email = prefs.getString(R.string.pref_key_lock_emailaddr);
            String[] list = email.split("@");
            if (list[0].length() > 3) {
                email = list[0].substring(0, list[0].length() - 2) + "***@" + list[1];
            } else {
                char[] chars = new char[list[0].length()];
                Arrays.fill(chars, '*');
                email = new String(chars) + "@" + list[1];
            }
            emailDialog.setDialogEmail(String.format(ResourceUtils.getString(R.string.send_password_suc_tips), email));
            if (ResultState.ResultCode.SUCCCESS == state.result) {
                emailDialog.showStust(EmailSendProgressDialog.STATE_SUCCESS);
            } else if (ResultState.ResultCode.HANGON == state.result) {
                emailDialog.showStust(EmailSendProgressDialog.STATE_FAIL);
            } else if (ResultState.ResultCode.UNCONNECTED == state.result) {
                emailDialog.showStust(EmailSendProgressDialog.STATE_FAIL);
            } else {
                emailDialog.showStust(EmailSendProgressDialog.STATE_FAIL);
            }
            TaskScheduler.scheduleTaskOnUiThread(3000, new Runnable() {
                @Override
                public void run() {
                    if (emailDialog != null) {
                        emailDialog.dismiss();
                    }
                }
            });
        }
    }

    /**
     * Reached from the retrieve panel's tap via EventBus: starts the send, then opens the progress
     * dialog as a system-alert window that ResultState events update.
     */
    public void onEventMainThread(ViewHolder holder) {
        EmailSendClickListener listener = new EmailSendClickListener();
        listener.onClick(holder.view);
        emailDialog = new EmailSendProgressDialog(app);
        emailDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        emailDialog.setCanceledOnTouchOutside(true);
        emailDialog.show();
    }

    /**
     * Pattern mode renders the stored pattern into an image file and mails it only if that file
     * exists; any other mode mails the numeric code as text.
     */
    private class EmailSendClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            String email = prefs.getString(R.string.pref_key_lock_emailaddr);
            if (lockSettings.lockMode == 2) {
                String password = lockSettings.pattern;
                String path = PatternImageHelper.createImageForEmail(
                        ApplicationEx.getInstance(), password.toCharArray(), 360);
                File attachFile = new File(path);
                if (attachFile.exists() && attachFile.isFile()) {
                    EmailSender.sendEmail(email, attachFile);
                }
            } else {
                EmailSender.sendEmail(email, lockSettings.password);
            }
        }
    }
}
