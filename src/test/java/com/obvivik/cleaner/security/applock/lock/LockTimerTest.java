/*
 * Drives LockTimer's PIN panel, hosted in a plain Robolectric activity, by tapping the digit keys
 * of its PasswordView as a user would. Setting a PIN must take two matching entries before
 * isPasswordStored reports true and the constructor's callback runs once. A wrong PIN in LOG_IN
 * mode must keep the panel in that mode without running the callback again. The host's
 * LockSettings preferences are cleared after each test so a stored PIN doesn't carry over.
 */
package com.obvivik.cleaner.security.applock.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import thirdparty.locker.util.LockSettings;
import thirdparty.locker.view.PasswordView;

@RunWith(RobolectricTestRunner.class)
public class LockTimerTest {
    private final Activity host = Robolectric.buildActivity(Activity.class).setup().get();

    @After
    public void tearDown() {
        host.getSharedPreferences(LockSettings.PREFS_NAME, 0).edit().clear().commit();
    }

    @Test
    public void newPinMustBeEnteredTwiceAlikeAndLogInRefusesAWrongOne() {
        LockTimer.inputType = LockTimer.InputType.DIGITS4;
        // A one-element array lets the lambda count the panel's callbacks, since a local int can't
        // be changed from inside it.
        int[] hidden = {0};
        LockTimer panel = new LockTimer(host, () -> hidden[0]++);

        panel.showPasswordView(LockTimer.PasswordMode.SET_PASSWORD);
        type("1111");
        type("2222");
        assertFalse(LockTimer.isPasswordStored(host));
        assertEquals(LockTimer.PasswordMode.SET_PASSWORD, panel.currentMode());
        type("3333");
        type("3333");
        assertTrue(LockTimer.isPasswordStored(host));
        assertEquals(1, hidden[0]);

        panel.showPasswordView(LockTimer.PasswordMode.LOG_IN);
        type("1234");
        assertEquals(LockTimer.PasswordMode.LOG_IN, panel.currentMode());
        assertEquals(1, hidden[0]);
    }

    /** Taps the digits on the panel's PIN pad. */
    private void type(String pin) {
        PasswordView pad = find(host.getWindow().getDecorView());
        for (char digit : pin.toCharArray()) {
            // Treats the pad as rows of keys, each row a ViewGroup of TextViews, and clicks every
            // key whose text equals the digit.
            for (int row = 0; row < pad.getChildCount(); row++) {
                ViewGroup keys = (ViewGroup) pad.getChildAt(row);
                for (int k = 0; k < keys.getChildCount(); k++) {
                    if (String.valueOf(digit).contentEquals(((TextView) keys.getChildAt(k)).getText())) {
                        keys.getChildAt(k).performClick();
                    }
                }
            }
        }
    }

    /**
     * Depth-first search of the view tree that returns the first PasswordView it meets, or null
     * when there is none.
     */
    private static PasswordView find(View view) {
        if (view instanceof PasswordView) {
            return (PasswordView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                PasswordView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
