/*
 * Shows the junk size from JunkPreScanManager's last pre-scan when the page first builds its views
 * and on each later resume, and asks the manager to try a new pre-scan. The text is updated again
 * when a DurationHolder event arrives; its duration field is treated as the size. The button opens
 * JunkCleanActivity through activityRef.
 */
package com.obvivik.cleaner.security.applock.card;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.obvivik.cleaner.security.applock.R;
import com.obvivik.cleaner.security.applock.activity.JunkCleanActivity;
import com.obvivik.cleaner.security.applock.manager.JunkPreScanManager;
import com.obvivik.cleaner.security.applock.model.event.DurationHolder;
import com.obvivik.cleaner.security.applock.page.BasePage;
import com.obvivik.cleaner.security.applock.util.FormatUtils;

/**
 * The main screen's clean page: the junk size the pre-scan found, and the button to the junk
 * clean screen.
 */
public class CleanCardPage extends BasePage {
    private TextView junkSizeText;

    public CleanCardPage(Activity activity, int layoutResId, boolean lazy) {
        super(activity, layoutResId, lazy);
    }

    @Override
    protected void doInit() {
        junkSizeText = findViewById(TextView.class, R.id.tv_clean_junk_size);
        // The activity is read at click time; if activityRef gives null, the click does nothing.
        bindClick(R.id.btn_clean_junk, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = activityRef.get();
                if (activity != null) {
                    activity.startActivity(new Intent(activity, JunkCleanActivity.class));
                }
            }
        });
        // The cached size is shown first and the pre-scan is started after, so the text has a
        // value before any new result arrives.
        showJunkSize(JunkPreScanManager.getInstance().getLastPreScanJunkSize());
        JunkPreScanManager.getInstance().tryPreScanJunk();
    }

    private void showJunkSize(long size) {
        if (junkSizeText != null) {
            // Zero or a negative size shows the scan hint string instead of a formatted size.
            junkSizeText.setText(size > 0 ? FormatUtils.formatFileSize(activityRef.get(), size, true)
                    : activityRef.get().getString(R.string.clean_page_scan_tips));
        }
    }

    @Override
    public void pageOnResume() {
        // Before lazy init has run, the views do not exist yet, so resume does nothing.
        if (didInit()) {
            showJunkSize(JunkPreScanManager.getInstance().getLastPreScanJunkSize());
        }
    }

    /**
     * Event handler called on the main thread; the holder's duration is shown as a byte count.
     */
    public void onEventMainThread(DurationHolder holder) {
        showJunkSize(holder.duration);
    }
}
