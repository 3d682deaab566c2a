/*
 * Shows an update prompt whose title and description come from the AdBanner's update info; if
 * either is null, the layout's own text stays. Creating the dialog records the current time under
 * last_check_dialog_time. Update asks the AdBanner to update and then dismisses the dialog; cancel
 * only dismisses.
 */
package com.obvivik.cleaner.security.applock.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obvivik.cleaner.security.applock.R;
import com.obvivik.cleaner.security.applock.manager.PreferenceStore;
import com.obvivik.cleaner.security.applock.app.ApplicationEx;
import com.obvivik.cleaner.security.applock.manager.TypefaceHelper;
import com.updater.sdk.core.AdBanner;

public class UpdateDialog extends Dialog implements View.OnClickListener {

    /**
     * This must be an Activity, because onCreate casts it to one to reach the application; any
     * other Context throws a ClassCastException.
     */
    private Context context;
    private AdBanner updateChecker;
    public UpdateDialog(Context context, AdBanner updateChecker) {
        super(context, R.style.ProcessCleanDialog);
        this.context = context;
        this.updateChecker = updateChecker;
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_update);
        // This is written in onCreate, which runs once per instance, so it records the first show;
        // later shows of the same dialog do not rewrite it.
        PreferenceStore.setLong("last_check_dialog_time", System.currentTimeMillis());

        TextView cancel = (TextView) findViewById(R.id.update_cancel);
        TextView update = (TextView) findViewById(R.id.update_check);

        cancel.setOnClickListener(this);
        update.setOnClickListener(this);

        ApplicationEx application = (ApplicationEx)((Activity)context).getApplication();
        if(updateChecker.getUpdateInfo().getDescription() != null) {
            ((TextView) findViewById(R.id.update_content)).setText(updateChecker.getUpdateInfo().getDescription());
        }
        if(updateChecker.getUpdateInfo().getTitle() != null) {
            ((TextView) findViewById(R.id.update_header)).setText(updateChecker.getUpdateInfo().getTitle());
        }

        TypefaceHelper.setFontTypeTransation(getWindow().getDecorView(), new int[]{R.id.update_title,R.id.update_header, R.id.update_cancel,R.id.update_check, R.id.update_content});
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.update_cancel: {
                dismiss();
                break;
            }
            case R.id.update_check:
                // The update is requested before dismissing, while the dialog and its context are
                // still active.
                updateChecker.update();
                dismiss();
                break;
        }
    }

}
