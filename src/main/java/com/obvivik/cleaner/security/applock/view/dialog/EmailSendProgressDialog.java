/*
 * Shows one of three panels for an email send: progress, failure or success. The caller switches
 * between them by passing one of the STATE constants to showStust. Both onCreate and every call to
 * show reset the dialog to the progress panel, so a reused instance always reopens in that state.
 * The back key dismisses the dialog.
 */
package com.obvivik.cleaner.security.applock.view.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obvivik.cleaner.security.applock.R;
import com.obvivik.cleaner.security.applock.manager.TypefaceHelper;

public class EmailSendProgressDialog extends AlertDialog implements View.OnClickListener {

    /**
     * These are mutable static ints that showStust compares with ==. Any other value leaves all
     * three panels hidden.
     */
    public static int STATE_PROGRESS = 1;
    public static int STATE_FAIL = 2;
    public static int STATE_SUCCESS = 3;

	public EmailSendProgressDialog(Context context) {
		super(context, R.style.ShortcutDialog);
		getWindow().setWindowAnimations(R.style.dialog_animation);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_locker_progress);
		TypefaceHelper.setFontTypeTransation(getWindow().getDecorView(), new int[] { R.id.tv_locker_success_title, R.id.tv_locker_error_title,
				R.id.tv_locker_progress_title, R.id.tv_locker_error_des });
        showStust(STATE_PROGRESS);

	}

	@Override
	public void show() {
		super.show();
		// On the first display, super.show runs onCreate, so the layout's views exist by the time
		// these lookups run.
		findViewById(R.id.layout_locker_email_send_fail).setVisibility(View.GONE);
		findViewById(R.id.layout_locker_email_send_progress).setVisibility(View.GONE);
		findViewById(R.id.layout_locker_email_send_success).setVisibility(View.GONE);
        showStust(STATE_PROGRESS);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.set_security_email_Confirm:
			dismiss();
			break;

		default:
			break;
		}
	}

	/**
	 * This needs the inflated layout to find tv_locker_dialog_email, so call it after the dialog
	 * has been shown.
	 */
	public void setDialogEmail(String mEmailStr) {
		((TextView) findViewById(R.id.tv_locker_dialog_email)).setText(mEmailStr);
	}

    public void showStust(int state) {
        findViewById(R.id.layout_locker_email_send_fail).setVisibility(View.GONE);
        findViewById(R.id.layout_locker_email_send_progress).setVisibility(View.GONE);
        findViewById(R.id.layout_locker_email_send_success).setVisibility(View.GONE);
        if (state == STATE_FAIL) {
            findViewById(R.id.layout_locker_email_send_fail).setVisibility(View.VISIBLE);
        } else if (state == STATE_PROGRESS) {
            findViewById(R.id.layout_locker_email_send_progress).setVisibility(View.VISIBLE);
        } else if (state == STATE_SUCCESS) {
            findViewById(R.id.layout_locker_email_send_success).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        dismiss();
    }
}
