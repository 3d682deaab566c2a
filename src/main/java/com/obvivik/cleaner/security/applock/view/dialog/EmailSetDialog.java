/*
 * Collects an email address typed twice and stores it in LockPreferences under
 * pref_key_lock_emailaddr. The first entry must pass the email check and the second must match it.
 * A toast reports each outcome. On success the dialog dismisses, posts a ViewHolder event on the
 * default EventBus in COVER_VIEW mode, and hands the caller's data string back to the listener
 * once. Set the mode, data and listener before the confirm click.
 */
package com.obvivik.cleaner.security.applock.view.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.obvivik.cleaner.security.applock.R;
import com.obvivik.cleaner.security.applock.app.ApplicationEx;
import com.obvivik.cleaner.security.applock.manager.TypefaceHelper;
import com.obvivik.cleaner.security.applock.model.event.ViewHolder;
import com.obvivik.cleaner.security.applock.util.ResourceUtils;
import com.obvivik.cleaner.security.applock.util.StringUtils;
import com.obvivik.cleaner.security.applock.util.ToastUtils;
import de.greenrobot.event.EventBus;
import thirdparty.locker.util.LockPreferences;

public class EmailSetDialog extends AlertDialog implements View.OnClickListener {
    /**
     * NORMAL only saves the address and notifies the listener. COVER_VIEW also posts an EventBus
     * event after saving.
     */
    public enum EmailDialogMode {
        NORMAL, COVER_VIEW
    }

    public interface EmailSetListener {
        public void onEmailSetSuc(String data);
    }

    private EmailSetListener listener;
    /**
     * Opaque value passed back unchanged through onEmailSetSuc.
     */
    private String data;
    private EmailDialogMode mode = EmailDialogMode.NORMAL;

    public EmailSetDialog(Context context) {
        super(context, R.style.ShortcutDialog);
        getWindow().setWindowAnimations(R.style.dialog_animation);

    }

    public void setListener(EmailSetListener listener) {
        this.listener = listener;
    }

    public void setData(String str) {
        data = str;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_locker_email);
        findViewById(R.id.set_security_email_Confirm).setOnClickListener(this);
        TypefaceHelper.setFontTypeTransation(getWindow().getDecorView(), new int[]{R.id.set_security_email_Confirm});
    }

    public void setmMode(EmailDialogMode mMode) {
        this.mode = mMode;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.set_security_email_Confirm:
                EditText mText1 = (EditText) findViewById(R.id.email_set_1st);
                EditText mText2 = (EditText) findViewById(R.id.email_set_2nd);
                String email = mText1.getText().toString();
                String email2 = mText2.getText().toString();
                // Only the first field goes through isEmail. If it passes, any difference in the
                // second field, even letter case or a trailing space, shows tips3 and keeps the
                // dialog open so the user can correct it.
                if (!StringUtils.isEmail(email)) {
                    ToastUtils.showToast(ResourceUtils.getString(R.string.lock_email_dialog_tips2), Toast.LENGTH_SHORT);
                } else {
                    if (!email.equals(email2)) {
                        ToastUtils.showToast(ResourceUtils.getString(R.string.lock_email_dialog_tips3), Toast.LENGTH_SHORT);
                    } else {
                        // The address is saved before the dialog closes and before the listener
                        // runs, so the listener can read it back from preferences.
                        new LockPreferences(ApplicationEx.getInstance()).putString(R.string.pref_key_lock_emailaddr, email);
                        ToastUtils.showToast(ResourceUtils.getString(R.string.email_set_successfully), Toast.LENGTH_SHORT);
                        dismiss();
                        if (mode == EmailDialogMode.COVER_VIEW) {
                            EventBus.getDefault().post(new ViewHolder(null));
                        }


                        if (listener != null) {
                            listener.onEmailSetSuc(data);
                            // Clearing the listener means a second successful confirm on the same
                            // instance still saves the address but no longer notifies.
                            listener = null;
                        }
                    }
                }
                break;

            default:
                break;
        }


    }

    @Override
    public void onBackPressed() {
        dismiss();
    }
}
