/*
 * Asks the user to confirm turning off quick charging. OK notifies the listener, writes false to
 * the quick_charging_enable preference and logs one analytics event inside its own start and end
 * session. Cancel only notifies. Both buttons dismiss and then drop the listener. A cancel such as
 * the back key notifies onCancel but leaves the listener in place.
 */
package com.obvivik.cleaner.security.applock.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.obvivik.cleaner.security.applock.R;
import com.obvivik.cleaner.security.applock.app.ApplicationEx;
import com.obvivik.cleaner.security.applock.manager.PreferenceStore;
import com.obvivik.cleaner.security.applock.util.Analytics;

public class QuickChargingDisableDialog extends Dialog implements DialogInterface.OnCancelListener, View.OnClickListener {
    Context context;
    /**
     * Optional and set through setListener. Without it the buttons still dismiss, and OK still
     * writes the preference and logs the event, but no callback runs.
     */
    private QuickChargingListener listener;

    public QuickChargingDisableDialog(Context context_) {
        super(context_, R.style.ProcessCleanDialog);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getWindow().setWindowAnimations(R.style.dialog_animation);
        context = context_;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_quick_charging_disable_menu);
        findViewById(R.id.cancel_button).setOnClickListener(this);
        findViewById(R.id.ok_button).setOnClickListener(this);

        setOnCancelListener(this);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancel_button: {
                if (listener != null)
                    listener.onCancel();
                dismiss();
                // Clearing the listener after dismissing keeps this instance from sending it any
                // further callbacks.
                listener = null;
                break;
            }
            case R.id.ok_button: {
                if (listener != null)
                    listener.onOK();
                PreferenceStore.setBoolean("quick_charging_enable", false);

                Analytics.onStartSession(ApplicationEx.getInstance());
                Analytics.logEvent("SmartLock关闭-充电界面");
                Analytics.onEndSession(ApplicationEx.getInstance());
                dismiss();
                listener = null;
                break;
            }
        }
    }

    public void setListener(QuickChargingListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (listener != null) {
            listener.onCancel();
        }
    }

    public interface QuickChargingListener {
        public void onCancel();

        public void onOK();
    }

}
