// Stand-in for the app-locker widget library (not served here): the lock settings, read once from the
// locker's preference file. The app's lock/LockTimer writes them under the keys named here.
package thirdparty.locker.util;

import android.content.Context;
import android.content.SharedPreferences;

public class LockSettings {
    /** SharedPreferences file of the locker (also used by LockPreferences). */
    public static final String PREFS_NAME = "locker_settings";
    /** int: MODE_PIN or MODE_PATTERN. */
    public static final String KEY_LOCK_MODE = "lock_mode";
    /** String: the 4-digit PIN. */
    public static final String KEY_PASSWORD = "lock_password";
    /** String: the pattern as PatternView.getPatternString() gives it. */
    public static final String KEY_PATTERN = "lock_pattern";
    /** boolean: vibrate on key presses. */
    public static final String KEY_TACTILE_FEEDBACK = "lock_tactile_feedback";
    /** boolean: swap the PIN pad's OK and back keys. */
    public static final String KEY_SWITCH_BUTTONS = "lock_switch_buttons";

    public static final int MODE_PIN = 1;
    public static final int MODE_PATTERN = 2;

    public int lockMode;
    public String password;
    public String pattern;
    public boolean tactileFeedbackEnabled;
    public boolean switchButtons;

    public LockSettings(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        lockMode = prefs.getInt(KEY_LOCK_MODE, MODE_PIN);
        password = prefs.getString(KEY_PASSWORD, "");
        pattern = prefs.getString(KEY_PATTERN, "");
        tactileFeedbackEnabled = prefs.getBoolean(KEY_TACTILE_FEEDBACK, true);
        switchButtons = prefs.getBoolean(KEY_SWITCH_BUTTONS, false);
    }
}
