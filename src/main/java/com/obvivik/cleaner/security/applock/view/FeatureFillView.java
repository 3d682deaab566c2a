/*
 * Builds a vertical list of feature cards, one for each flag that the caller's mask leaves out,
 * and turns a card's button press into a call on the listener with that flag and a ready intent.
 * prepareContent stores the activity, mask, back-to-main choice and listener in fields. It then
 * clears the old cards and adds one for each remaining flag, in the order of FEATURES. The click
 * handlers and buildIntent read those same fields at press time, so a card acts on the values of
 * the latest prepareContent call. prepareAdView repeats that call, and hasShowSmartLock reports
 * whether the last pass added the SmartLock card.
 */
package com.obvivik.cleaner.security.applock.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvivik.cleaner.security.applock.R;
import com.obvivik.cleaner.security.applock.activity.BatterySaveActivity;
import com.obvivik.cleaner.security.applock.activity.BoostResultActivity;
import com.obvivik.cleaner.security.applock.activity.ChildLockerActivity;
import com.obvivik.cleaner.security.applock.activity.CoolerActivity;
import com.obvivik.cleaner.security.applock.activity.JunkCleanActivity;
import com.obvivik.cleaner.security.applock.activity.SecurityScanActivity;
import com.obvivik.cleaner.security.applock.activity.SettingActivity;
import com.obvivik.cleaner.security.applock.manager.PreferenceStore;
import com.obvivik.cleaner.security.applock.util.BatteryUtils;
import com.obvivik.cleaner.security.applock.util.IntentUtils;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The "try another feature" cards of the result screens. Each card names a feature other than the
 * current one; its button builds the intent of that feature's screen and hands it, with the card's
 * flag, to the FeatureSelectListener. The opened screen reads the flag back under EXTRA_* (all the
 * names below are one key).
 */
public class FeatureFillView extends LinearLayout {

    /**
     * Receives the pressed card's flag and the intent built for it; this view only builds the
     * intent and never starts it.
     */
    public interface FeatureSelectListener {
        void onFeatureSelected(int flag, Intent intent);
    }

    public static final String EXTRA_FEATURE = "feature_flag";
    public static final String EXTRA_FEATURE_FLAG = EXTRA_FEATURE;
    public static final String EXTRA_FEATURE_INDEX = EXTRA_FEATURE;
    public static final String EXTRA_FEATURE_TYPE = EXTRA_FEATURE;
    public static final String EXTRA_SELECTED_FEATURE = EXTRA_FEATURE;
    public static final String EXTRA_SECURITY_FEATURE = EXTRA_FEATURE;

    /**
     * Single-bit values, so a set of features fits in one int and the mask test in prepareContent
     * works with OR-ed flags such as FEATURE_WIFI | FEATURE_SECURITY.
     */
    private static final int FEATURE_JUNK = 1;
    private static final int FEATURE_BOOST = 4;
    private static final int FEATURE_BATTERY = 8;
    private static final int FEATURE_COOLER = 16;
    private static final int FEATURE_WIFI = 32;
    private static final int FEATURE_SECURITY = 64;
    private static final int FEATURE_LOCKER = 128;
    private static final int FEATURE_SMART_LOCK = 256;

    /**
     * Fixes the card order on screen; a flag missing from this array never gets a card.
     */
    private static final int[] FEATURES = {FEATURE_JUNK, FEATURE_BOOST, FEATURE_BATTERY, FEATURE_COOLER,
            FEATURE_WIFI, FEATURE_SECURITY, FEATURE_LOCKER, FEATURE_SMART_LOCK};

    /**
     * These four fields hold the arguments of the latest prepareContent call; the click handlers
     * and buildIntent read them when a button is pressed, not when the card is built.
     */
    private Activity activity;
    private int currentFeature;
    private boolean backToMain;
    private FeatureSelectListener listener;
    /**
     * True only when the latest prepareContent pass added the SmartLock card; reset at the start
     * of every pass.
     */
    private boolean smartLockShown;

    public FeatureFillView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public FeatureFillView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /** The security result screen: leaves out both security scans. Returns the card count. */
    public int prepareContent(Activity activity, boolean backToMain, FeatureSelectListener listener) {
        // With the mask 32 | 64 = 96 the loop skips FEATURE_WIFI and FEATURE_SECURITY and leaves
        // six cards, or five when the quick charging preference is on and SmartLock drops out.
        return prepareContent(activity, FEATURE_WIFI | FEATURE_SECURITY, backToMain, listener);
    }

    /** Builds a card for every feature but currentFeature (a flag or flags). Returns the card count. */
    public int prepareContent(Activity activity, int currentFeature, boolean backToMain, FeatureSelectListener listener) {
        this.activity = activity;
        this.currentFeature = currentFeature;
        this.backToMain = backToMain;
        this.listener = listener;
        // Clears the previous cards so a repeated call, as from prepareAdView, replaces the list
        // instead of appending to it.
        removeAllViews();
        smartLockShown = false;
        int count = 0;
        for (int feature : FEATURES) {
            // Any overlap with the mask skips the feature, so currentFeature may carry several
            // flags; with 0 every feature is a candidate.
            if ((feature & currentFeature) != 0) {
                continue;
            }
            // SmartLock is offered only while the quick charging screen is off.
            if (FEATURE_SMART_LOCK == feature && PreferenceStore.getBoolean("quick_charging_enable", false)) {
                continue;
            }
            addView(buildCard(feature));
            // Set only after the card is actually added, so a SmartLock skipped by the mask or the
            // preference leaves the flag false.
            if (FEATURE_SMART_LOCK == feature) {
                smartLockShown = true;
            }
            count++;
        }
        // 0 when the mask covers every flag in FEATURES, or every flag but SmartLock while the
        // preference is on.
        return count;
    }

    /**
     * Called when the cards are about to take the ad's place: rebuilds them from the current state
     * (for example SmartLock switched on meanwhile).
     */
    public void prepareAdView() {
        // Before the first prepareContent the activity field is null and nothing is rebuilt.
        if (activity != null) {
            // After a SmartLock press buildIntent has switched the preference on, so this rebuild
            // leaves that card out.
            prepareContent(activity, currentFeature, backToMain, listener);
        }
    }

    public boolean hasShowSmartLock() {
        return smartLockShown;
    }

    private View buildCard(final int feature) {
        Context context = getContext();
        // At a density of 2.625, dp(16) is 42 pixels and dp(4) rounds 10.5 up to 11.
        int pad = dp(16);

        LinearLayout card = new LinearLayout(context);
        card.setOrientation(HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(pad, pad, pad, pad);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xFFFFFFFF);
        background.setCornerRadius(dp(4));
        card.setBackgroundDrawable(background);
        LayoutParams cardParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Margins of 8 dp at the sides and 4 dp above and below, so two neighbouring cards end up
        // 8 dp apart.
        cardParams.setMargins(dp(8), dp(4), dp(8), dp(4));
        card.setLayoutParams(cardParams);

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        // Width 0 with weight 1 lets the text column take all the width the button leaves, so long
        // descriptions wrap instead of pushing the button off the card.
        card.addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        TextView title = new TextView(context);
        title.setText(titleRes(feature));
        // ARGB colours: black at alpha 0xDE (about 87 %) for the title, and at 0x8A (about 54 %)
        // for the description below.
        title.setTextColor(0xDE000000);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        texts.addView(title);

        TextView des = new TextView(context);
        des.setText(desRes(feature));
        des.setTextColor(0x8A000000);
        des.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        texts.addView(des);

        Button action = new Button(context);
        action.setText(actionRes(feature));
        // feature is a final parameter of buildCard, so each card's button keeps its own flag.
        action.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored until prepareContent has set a listener and activity; the intent is
                // built only on a press, so the temperature reading and the SmartLock preference
                // write happen then, not when the cards are built.
                if (listener != null && activity != null) {
                    listener.onFeatureSelected(feature, buildIntent(feature));
                }
            }
        });
        card.addView(action, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return card;
    }

    /**
     * Maps a flag to the intent of its screen; the default branch serves SmartLock and also any
     * flag that no earlier case matches.
     */
    private Intent buildIntent(int feature) {
        Intent intent;
        switch (feature) {
            case FEATURE_JUNK:
                intent = IntentUtils.createActivityStartIntent(activity, JunkCleanActivity.class);
                break;
            case FEATURE_BOOST:
                intent = IntentUtils.createActivityStartIntent(activity, BoostResultActivity.class);
                break;
            case FEATURE_BATTERY:
                intent = IntentUtils.createActivityStartIntent(activity, BatterySaveActivity.class);
                break;
            case FEATURE_COOLER:
                intent = IntentUtils.createActivityStartIntent(activity, CoolerActivity.class);
                // The current device temperature goes along wrapped in an AtomicInteger, which
                // travels as a Serializable extra.
                intent.putExtra("org_temperature", new AtomicInteger(BatteryUtils.getDeviceTemperature(activity)));
                break;
            case FEATURE_WIFI:
                intent = IntentUtils.createActivityStartIntent(activity, SecurityScanActivity.class);
                // Both scan cards open the same screen and differ only in this scan_type value.
                intent.putExtra("scan_type", 1);
                break;
            case FEATURE_SECURITY:
                intent = IntentUtils.createActivityStartIntent(activity, SecurityScanActivity.class);
                intent.putExtra("scan_type", 4);
                break;
            case FEATURE_LOCKER:
                intent = IntentUtils.createActivityStartIntent(activity, ChildLockerActivity.class);
                break;
            default:
                // SmartLock: the card switches the quick charging screen on and opens the settings
                // that show the switch.
                PreferenceStore.setBoolean("quick_charging_enable", true);
                // The preference write above happens before the listener gets the intent and stays
                // in place even if the listener never starts it.
                intent = IntentUtils.createActivityStartIntent(activity, SettingActivity.class);
                break;
        }
        // Added after the switch so the intent from every branch carries it.
        intent.putExtra("back_to_main", backToMain);
        return intent;
    }

    /**
     * As in desRes and actionRes, the default branch returns the SmartLock strings, so a flag
     * added to FEATURES needs a case here, in both of those and in buildIntent.
     */
    private static int titleRes(int feature) {
        switch (feature) {
            case FEATURE_JUNK: return R.string.feature_card_junk_title;
            case FEATURE_BOOST: return R.string.feature_card_boost_title;
            case FEATURE_BATTERY: return R.string.feature_card_battery_title;
            case FEATURE_COOLER: return R.string.feature_card_cooler_title;
            case FEATURE_WIFI: return R.string.feature_card_wifi_title;
            case FEATURE_SECURITY: return R.string.feature_card_security_title;
            case FEATURE_LOCKER: return R.string.feature_card_locker_title;
            default: return R.string.feature_card_smart_lock_title;
        }
    }

    private static int desRes(int feature) {
        switch (feature) {
            case FEATURE_JUNK: return R.string.feature_card_junk_des;
            case FEATURE_BOOST: return R.string.feature_card_boost_des;
            case FEATURE_BATTERY: return R.string.feature_card_battery_des;
            case FEATURE_COOLER: return R.string.feature_card_cooler_des;
            case FEATURE_WIFI: return R.string.feature_card_wifi_des;
            case FEATURE_SECURITY: return R.string.feature_card_security_des;
            case FEATURE_LOCKER: return R.string.feature_card_locker_des;
            default: return R.string.feature_card_smart_lock_des;
        }
    }

    private static int actionRes(int feature) {
        switch (feature) {
            case FEATURE_JUNK: return R.string.feature_card_junk_action;
            case FEATURE_BOOST: return R.string.feature_card_boost_action;
            case FEATURE_BATTERY: return R.string.feature_card_battery_action;
            case FEATURE_COOLER: return R.string.feature_card_cooler_action;
            case FEATURE_WIFI: return R.string.feature_card_wifi_action;
            case FEATURE_SECURITY: return R.string.feature_card_security_action;
            case FEATURE_LOCKER: return R.string.feature_card_locker_action;
            default: return R.string.feature_card_smart_lock_action;
        }
    }

    private int dp(int value) {
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel: 3 dp at
        // density 1.5 is 4.5, plus 0.5 gives 5, where a plain cast would give 4.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
