/*
 * Builds its panel in code on each show and removes it on hide, so the view fields are only set
 * while a panel is up. Each complete entry goes to onEntry: PasswordMode digits once the
 * PasswordView holds MAX_LENGTH of them, or the PatternView's pattern string. onEntry compares the
 * entry with LockSettings to log in, or runs the two-entry set flow and writes the result into the
 * LockSettings shared preferences. The static inputType and inputConfirmed are visible to other
 * classes; showPasswordView and hidePasswordView reset inputConfirmed, and showPasswordView
 * overwrites inputType on log-in.
 */
package com.obvivik.cleaner.security.applock.lock;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvivik.cleaner.security.applock.R;
import com.obvivik.cleaner.security.applock.app.ApplicationEx;
import com.obvivik.cleaner.security.applock.model.event.DataStub;
import com.obvivik.cleaner.security.applock.util.StringUtils;

import de.greenrobot.event.EventBus;
import thirdparty.locker.util.LockPreferences;
import thirdparty.locker.util.LockSettings;
import thirdparty.locker.view.PasswordView;
import thirdparty.locker.view.PatternView;

/**
 * The app locker's password panel over ChildLockerActivity. LOG_IN asks for the stored password
 * (a 4-digit PIN or a pattern, whichever was saved) and refuses any other. SET_PASSWORD and
 * CHANGE_PASSWORD take a new one of the current input type twice; only two equal entries are
 * saved, in the locker settings that the lock cover (LockCoverController) checks. The callback
 * hears onPasswordViewHide when a log-in or a save is done.
 */
public class LockTimer {

    /**
     * Only LOG_IN is treated differently; SET_PASSWORD and CHANGE_PASSWORD run the same two-entry
     * flow.
     */
    public enum PasswordMode {
        LOG_IN, SET_PASSWORD, CHANGE_PASSWORD
    }

    /**
     * Chooses which input widget addPanel builds and which LockSettings field an entry is compared
     * with or saved to.
     */
    public enum InputType {
        DIGITS4, PATTERN
    }

    /**
     * Called through done after the panel is removed, on a correct log-in or a saved password; a
     * plain hidePasswordView call does not fire it.
     */
    public interface PasswordCallback {
        void onPasswordViewHide();
    }

    /** The input type of the panel (the menu's password-type choice writes it). */
    public static InputType inputType = InputType.DIGITS4;
    /** True once the first of the two entries of a new password is taken. */
    public static boolean inputConfirmed = false;

    /**
     * Compared with the length of the pattern string while setting one; a shorter string is
     * refused with the too-short prompt.
     */
    private static final int MIN_PATTERN_CELLS = 4;
    /**
     * How long a refused pattern stays in the wrong state, with input disabled, before it is
     * cleared.
     */
    private static final long WRONG_PATTERN_SHOW_MS = 800L;

    private final Activity activity;
    private final PasswordCallback callback;
    /**
     * Null whenever no panel is shown; onEntry drops entries while it is null.
     */
    private PasswordMode mode;
    /**
     * Copied from inputType when the panel is shown, so a later change to the static field does
     * not change the panel already up.
     */
    private InputType panelType;
    /**
     * The first of the two entries while setting; null until one is taken and again after a
     * mismatch.
     */
    private String firstEntry;

    private View panel;
    private TextView promptText;
    private TextView dotsText;
    private PasswordView passwordView;
    private PatternView patternView;

    public LockTimer(Activity activity, PasswordCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /** Whether a password of the saved lock mode exists. */
    public static boolean isPasswordStored(Context context) {
        // Pattern mode checks the stored pattern, any other mode the PIN, so a PIN saved while the
        // mode is pattern counts as none.
        LockSettings settings = new LockSettings(context);
        String stored = LockSettings.MODE_PATTERN == settings.lockMode ? settings.pattern : settings.password;
        return !StringUtils.isEmpty(stored);
    }

    /** Clears the time of the last unlock, so the lock cover asks again. */
    public static void resetUnLockTime() {
        LockPreferences preferences = new LockPreferences(ApplicationEx.getInstance());
        preferences.put(R.string.pref_key_powerclean_unlocktime, 0L);
        preferences.apply();
    }

    /** The mode of the shown panel, or null when it is hidden. */
    public PasswordMode currentMode() {
        return mode;
    }

    public boolean showPasswordView(PasswordMode mode) {
        // A finishing activity gets no panel, and the caller gets false.
        if (activity.isFinishing()) {
            return false;
        }
        // An earlier panel is removed first, so two calls never stack panels, and any half-done
        // set flow starts again.
        removePanel();
        this.mode = mode;
        firstEntry = null;
        inputConfirmed = false;
        if (PasswordMode.LOG_IN == mode) {
            // Logging in takes the saved kind of password, and the menu shows it as the current type.
            inputType = LockSettings.MODE_PATTERN == new LockSettings(activity).lockMode
                    ? InputType.PATTERN : InputType.DIGITS4;
        }
        // Must be set before addPanel, which reads it to pick the widget.
        panelType = inputType;
        addPanel();
        setVisibility(R.id.switch_input_panel_ripple, View.VISIBLE);
        // On log-in the type switch is hidden, since the type comes from the saved lock mode; the
        // ripple view is shown in every mode.
        setVisibility(R.id.switch_input_panel, PasswordMode.LOG_IN == mode ? View.GONE : View.VISIBLE);
        showPrompt(startPrompt());
        return true;
    }

    public void hidePasswordView() {
        removePanel();
        mode = null;
        firstEntry = null;
        inputConfirmed = false;
        setVisibility(R.id.switch_input_panel_ripple, View.GONE);
        setVisibility(R.id.switch_input_panel, View.GONE);
    }

    /** One complete entry: 4 digits, or the cells of a drawn pattern. */
    private void onEntry(String entry) {
        // Entries that arrive after the panel is hidden are dropped.
        if (mode == null) {
            return;
        }
        if (PasswordMode.LOG_IN == mode) {
            LockSettings settings = new LockSettings(activity);
            // The field follows the panel's type. An empty stored value never matches, so with
            // nothing saved every log-in is refused.
            String stored = InputType.PATTERN == panelType ? settings.pattern : settings.password;
            if (!StringUtils.isEmpty(stored) && stored.equals(entry)) {
                done();
            } else {
                refuse(R.string.locker_invalid_password);
            }
            return;
        }
        // Only reached while setting, as log-in returned above; digit entries come in only at full
        // length, so this check only affects patterns.
        if (InputType.PATTERN == panelType && entry.length() < MIN_PATTERN_CELLS) {
            refuse(R.string.lock_panel_pattern_too_short);
            return;
        }
        // First entry: kept, input cleared, confirm prompt shown. A second equal entry is saved,
        // DataStub is posted and the panel closes. A second different entry throws both away, and
        // the user starts again from the first.
        if (firstEntry == null) {
            firstEntry = entry;
            inputConfirmed = true;
            clearInput();
            showPrompt(InputType.PATTERN == panelType ? R.string.lock_panel_confirm_pattern : R.string.lock_panel_confirm_password);
        } else if (firstEntry.equals(entry)) {
            savePassword(panelType, entry);
            // Posted after savePassword; apply updates the in-memory preferences before it
            // returns, so a handler that reads the same preferences file sees the new value.
            EventBus.getDefault().post(new DataStub());
            done();
        } else {
            firstEntry = null;
            inputConfirmed = false;
            refuse(R.string.lock_panel_mismatch);
        }
    }

    private void savePassword(InputType type, String password) {
        // The mode is written with the value, so saving a pattern switches the lock mode to
        // pattern, and saving digits switches it to PIN; the other kind's stored value stays as it
        // was.
        SharedPreferences.Editor editor = activity.getSharedPreferences(LockSettings.PREFS_NAME, Context.MODE_PRIVATE).edit();
        if (InputType.PATTERN == type) {
            editor.putInt(LockSettings.KEY_LOCK_MODE, LockSettings.MODE_PATTERN);
            editor.putString(LockSettings.KEY_PATTERN, password);
        } else {
            editor.putInt(LockSettings.KEY_LOCK_MODE, LockSettings.MODE_PIN);
            editor.putString(LockSettings.KEY_PASSWORD, password);
        }
        editor.apply();
    }

    private void done() {
        // The panel is hidden before the callback runs, so the callback sees currentMode() as
        // null.
        hidePasswordView();
        callback.onPasswordViewHide();
    }

    private void refuse(int messageRes) {
        showPrompt(messageRes);
        // A pattern panel shows the wrong state and blocks input for WRONG_PATTERN_SHOW_MS before
        // it clears; the digit panel clears at once.
        if (patternView != null) {
            patternView.setDisplayMode(PatternView.DisplayMode.Wrong);
            patternView.disableInput();
            // The delayed reset uses this local copy, so it acts on the view that was refused even
            // if removePanel has since set the field to null.
            final PatternView shown = patternView;
            shown.postDelayed(new Runnable() {
                @Override
                public void run() {
                    shown.enableInput();
                    shown.clearPattern();
                }
            }, WRONG_PATTERN_SHOW_MS);
        } else {
            clearInput();
        }
    }

    private void clearInput() {
        if (passwordView != null) {
            passwordView.clearPassword();
        }
        if (patternView != null) {
            patternView.clearPattern();
        }
        // Redraws the row with every place empty.
        showDots("");
    }

    private int startPrompt() {
        boolean pattern = InputType.PATTERN == panelType;
        if (PasswordMode.LOG_IN == mode) {
            return pattern ? R.string.lock_panel_draw_pattern : R.string.lock_panel_enter_password;
        }
        return pattern ? R.string.lock_panel_set_pattern : R.string.lock_panel_set_password;
    }

    private void showPrompt(int textRes) {
        if (promptText != null) {
            promptText.setText(textRes);
        }
    }

    /**
     * Draws MAX_LENGTH circles separated by spaces, filled for each digit typed; with four places
     * and two digits typed, the row shows two filled circles, then two hollow ones. Digits past
     * MAX_LENGTH add nothing.
     */
    private void showDots(String digits) {
        if (dotsText == null) {
            return;
        }
        StringBuilder dots = new StringBuilder();
        for (int i = 0; i < PasswordView.MAX_LENGTH; i++) {
            dots.append(i < digits.length() ? '\u25CF' : '\u25CB');
            if (i < PasswordView.MAX_LENGTH - 1) {
                dots.append(' ');
            }
        }
        dotsText.setText(dots);
    }

    private void addPanel() {
        // Sizes are in dp times density; at density 2.0 the top padding is 128 px and the input
        // square 560 px.
        float density = activity.getResources().getDisplayMetrics().density;
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setBackgroundColor(0xFFFFFFFF);
        layout.setPadding(0, (int) (64 * density), 0, 0);
        // The panel covers the list below it and takes its taps.
        layout.setClickable(true);

        promptText = new TextView(activity);
        promptText.setTextColor(0xDE000000);
        promptText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        promptText.setGravity(Gravity.CENTER);
        layout.addView(promptText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        int inputSize = (int) (280 * density);
        LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(inputSize, inputSize);
        inputParams.topMargin = (int) (24 * density);
        // Only one input widget exists at a time; the other's field is set to null, so clearInput
        // and refuse act only on the one shown.
        if (InputType.PATTERN == panelType) {
            dotsText = null;
            passwordView = null;
            patternView = new PatternView(activity);
            patternView.setSize(3);
            patternView.setOnPatternListener(new PatternView.OnPatternListener() {
                @Override
                public void onPatternStart() {
                }

                @Override
                public void onPatternCleared() {
                }

                @Override
                public void onPatternCellAdded() {
                }

                @Override
                public void onPatternDetected() {
                    // Each completed pattern reaches onEntry as its string form.
                    onEntry(patternView.getPatternString());
                }
            });
            layout.addView(patternView, inputParams);
        } else {
            patternView = null;
            dotsText = new TextView(activity);
            dotsText.setTextColor(0xDE000000);
            dotsText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            dotsText.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams dotsParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dotsParams.topMargin = (int) (16 * density);
            layout.addView(dotsText, dotsParams);
            showDots("");
            passwordView = new PasswordView(activity);
            passwordView.setListener(new PasswordView.Listener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onNumberButton(String password) {
                    showDots(password);
                    // An entry is handed on as soon as the last place is filled; the OK callbacks
                    // do nothing.
                    if (password.length() == PasswordView.MAX_LENGTH) {
                        onEntry(password);
                    }
                }

                @Override
                public void onOkButton() {
                }

                @Override
                public void onOkButtonLong() {
                }

                @Override
                public void onBackButton() {
                    // After a delete, the dots are redrawn from the view's current password,
                    // because the callback passes no value.
                    showDots(passwordView.getPassword());
                }

                @Override
                public void onBackButtonLong() {
                    showDots(passwordView.getPassword());
                }
            });
            layout.addView(passwordView, inputParams);
        }

        // The panel goes just below the input-type switch, so the switch stays on top of it.
        View switchButton = activity.findViewById(R.id.switch_input_panel);
        // When the switch is missing or has no ViewGroup parent, the panel goes last into the
        // activity's content root instead.
        if (switchButton != null && switchButton.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) switchButton.getParent();
            parent.addView(layout, parent.indexOfChild(switchButton),
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            ((ViewGroup) activity.findViewById(android.R.id.content)).addView(layout,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Kept so that removePanel detaches exactly this view.
        panel = layout;
    }

    private void removePanel() {
        // With no panel shown, only the fields are cleared.
        if (panel != null && panel.getParent() instanceof ViewGroup) {
            ((ViewGroup) panel.getParent()).removeView(panel);
        }
        // The view fields are set to null, so later clearInput, showPrompt and showDots calls find
        // nothing to act on.
        panel = null;
        promptText = null;
        dotsText = null;
        passwordView = null;
        patternView = null;
    }

    private void setVisibility(int id, int visibility) {
        // Missing ids are skipped, so layouts without the switch views still work.
        View view = activity.findViewById(id);
        if (view != null) {
            view.setVisibility(visibility);
        }
    }
}
