/*
 * Shows a dialog with a title, content text and an optional button that counts down seconds and
 * closes the dialog when the count runs out. Callers set the title, content and countdown time
 * before the first show, because onCreate reads them only once. A scheduled task lowers the count
 * every second and hands the button update or the dismissal to the UI thread through
 * TaskScheduler.
 */
package com.obvivik.cleaner.security.applock.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obvivik.cleaner.security.applock.R;
import com.obvivik.cleaner.security.applock.task.TaskScheduler;
import com.obvivik.cleaner.security.applock.view.ViewHolderUtils;

public class CountdownDialog extends Dialog implements View.OnKeyListener {

    private String title;
    private String content;
    /**
     * Seconds remaining. A value of zero or less hides the countdown button, and no task is
     * scheduled.
     */
    private int countdownTime;
    private boolean cancelable = false;
    private Runnable countdownTask;

    public CountdownDialog(Context context) {
        super(context, R.style.ProcessCleanDialog);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setCountdownTime(int time) {
        countdownTime = time;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_forbid_action_and_countdown_dialog);
        ((TextView) ViewHolderUtils.get(getWindow().getDecorView(), R.id.tv_title)).setText(title);
        ((TextView) ViewHolderUtils.get(getWindow().getDecorView(), R.id.tv_content)).setText(content);

        // Example: with countdownTime 3 the button shows 3 and then 2, 1 and 0 at one-second
        // ticks. The next tick makes the count -1, which removes the task and dismisses the dialog
        // about four seconds after it was created.
        if (countdownTime > 0) {
            ((Button) ViewHolderUtils.get(getWindow().getDecorView(), R.id.btn_countdown)).setText(countdownTime + "");
        } else {
            ((Button) ViewHolderUtils.get(getWindow().getDecorView(), R.id.btn_countdown)).setVisibility(View.GONE);
        }

        setCancelable(cancelable);
        if (countdownTime > 0) {
            // Ticks once per second; the dialog closes itself once the count drops below zero.
            countdownTask = new Runnable() {
                @Override
                public void run() {
                    countdownTime--;
                    TaskScheduler.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (countdownTime < 0) {
                                // The task is removed before dismissing so that no further ticks
                                // fire after the dialog has closed.
                                TaskScheduler.removeScheduledTask(countdownTask);
                                dismiss();
                            } else {
                                ((Button) ViewHolderUtils.get(getWindow().getDecorView(), R.id.btn_countdown)).setText(countdownTime + "");
                            }
                        }
                    });
                }
            };
            TaskScheduler.scheduleTaskAtFixedRateIgnoringTaskRunningTime(1000, 1000, countdownTask);
        }
    }

    @Override
    public boolean onKey(View arg0, int arg1, KeyEvent arg2) {
        // Returns true, which consumes the key, while cancelable holds its initial false value.
        return !cancelable;
    }
}
