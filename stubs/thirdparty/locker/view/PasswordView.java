// Stand-in for the app-locker widget library (not served here): a PIN pad of up to 4 digits. Rows 1-2-3,
// 4-5-6, 7-8-9 and back-0-OK (OK-0-back when the buttons are switched); every key is a plain text cell.
package thirdparty.locker.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Builds a PIN pad in code as four weighted rows of clickable text cells and keeps the digits
 * typed so far in one string that the key handlers change before they tell the listener. A digit
 * tap adds its digit only while fewer than MAX_LENGTH are held: onStart comes before the first
 * digit, and onNumberButton gets the whole string after each one. Taps past the limit give haptic
 * feedback and nothing else. Back drops the last digit, a long press on back empties the string,
 * and OK changes nothing itself. setSwitchButtons rebuilds the bottom row so OK and back swap
 * sides around 0.
 */
public class PasswordView extends LinearLayout {
    public static final int MAX_LENGTH = 4;

    public interface Listener {
        void onStart();

        void onNumberButton(String password);

        void onOkButton();

        void onOkButtonLong();

        void onBackButton();

        void onBackButtonLong();
    }

    private final TextView[] digitKeys = new TextView[10];
    private TextView okKey;
    private TextView backKey;
    private LinearLayout bottomRow;
    private Listener listener;
    private String password = "";
    private boolean tactileFeedbackEnabled = true;
    private boolean switchButtons;

    public PasswordView(Context context) {
        super(context);
        init();
    }

    public PasswordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        for (int row = 0; row < 3; row++) {
            LinearLayout line = newRow();
            for (int col = 0; col < 3; col++) {
                int digit = row * 3 + col + 1;
                digitKeys[digit] = newDigitKey(digit);
                line.addView(digitKeys[digit], keyParams());
            }
        }
        digitKeys[0] = newDigitKey(0);
        okKey = newKey("OK");
        okKey.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                feedback(v);
                if (listener != null) {
                    listener.onOkButton();
                }
            }
        });
        okKey.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null) {
                    listener.onOkButtonLong();
                }
                return true;
            }
        });
        backKey = newKey("<");
        backKey.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                feedback(v);
                if (password.length() > 0) {
                    password = password.substring(0, password.length() - 1);
                }
                if (listener != null) {
                    listener.onBackButton();
                }
            }
        });
        backKey.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                password = "";
                if (listener != null) {
                    listener.onBackButtonLong();
                }
                return true;
            }
        });
        bottomRow = newRow();
        layoutBottomRow();
    }

    private LinearLayout newRow() {
        LinearLayout line = new LinearLayout(getContext());
        line.setOrientation(HORIZONTAL);
        addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        return line;
    }

    private LayoutParams keyParams() {
        return new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f);
    }

    private TextView newKey(String text) {
        TextView key = new TextView(getContext());
        key.setText(text);
        key.setGravity(Gravity.CENTER);
        key.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        key.setClickable(true);
        return key;
    }

    private TextView newDigitKey(final int digit) {
        TextView key = newKey(String.valueOf(digit));
        key.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                feedback(v);
                if (password.length() >= MAX_LENGTH) {
                    return;
                }
                if (password.length() == 0 && listener != null) {
                    listener.onStart();
                }
                password = password + digit;
                if (listener != null) {
                    listener.onNumberButton(password);
                }
            }
        });
        return key;
    }

    private void layoutBottomRow() {
        bottomRow.removeAllViews();
        bottomRow.addView(switchButtons ? okKey : backKey, keyParams());
        bottomRow.addView(digitKeys[0], keyParams());
        bottomRow.addView(switchButtons ? backKey : okKey, keyParams());
    }

    private void feedback(View key) {
        if (tactileFeedbackEnabled) {
            key.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
    }

    /** Text colour of every key, from a colour resource. */
    public void setButtonTextColors(int colorResId) {
        for (TextView key : digitKeys) {
            key.setTextColor(getResources().getColorStateList(colorResId));
        }
        okKey.setTextColor(getResources().getColorStateList(colorResId));
        backKey.setTextColor(getResources().getColorStateList(colorResId));
    }

    /** Background of the digit and OK keys, from a colour or drawable resource. */
    public void setButtonBackgrounds(int resId) {
        for (TextView key : digitKeys) {
            key.setBackgroundResource(resId);
        }
        okKey.setBackgroundResource(resId);
    }

    /** The back key shows this drawable instead of its text. */
    public void setBackSpaceButtonBackground(int drawableResId) {
        backKey.setText("");
        backKey.setBackgroundResource(drawableResId);
    }

    public void setTactileFeedbackEnabled(boolean enabled) {
        tactileFeedbackEnabled = enabled;
    }

    public void setSwitchButtons(boolean switchButtons) {
        this.switchButtons = switchButtons;
        layoutBottomRow();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setPassword(String password) {
        this.password = password == null ? "" : password;
    }

    public void clearPassword() {
        password = "";
    }

    public String getPassword() {
        return password;
    }
}
