/*
 * Sends an activity report. run() takes the basic "activity" parameters, adds the saved install
 * referrer, and posts them as JSON to the activity path. ActivityResponseCallback handles the
 * reply and reads this object's callback field to report the outcome.
 */
package com.obvivik.cleaner.security.applock.scan.action;

import com.obvivik.cleaner.security.applock.log.Logger;
import com.obvivik.cleaner.security.applock.manager.PreferenceStore;
import com.obvivik.cleaner.security.applock.util.ReportParams;
import com.obvivik.cleaner.security.applock.util.ServerConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityRequest extends ScanTask {
    /**
     * Path of the activity report below the server base URL.
     */
    public static final String ACTIVITY_PATH = "report/activity";

    /**
     * Optional; while it is null, the outcome of the report is not passed on.
     */
    ActivityCallback callback;

    public interface ActivityCallback{
        void postFinish(boolean completed);
    }

    public ActivityRequest setCallback(ActivityCallback callback) {
        this.callback = callback;
        return this;
    }

    @Override
    public void run() {
        JSONObject params = ReportParams.getBasicParam("activity");
        try {
            // The install referrer goes along until a report succeeds; ActivityResponseCallback
            // then clears it.
            params.put("referrer", PreferenceStore.getString("referrer", ""));
        } catch (JSONException e) {
            // A failed put only drops the referrer; the report is still posted.
            Logger.error(e);
        }
        ServerConfig.postJson(ACTIVITY_PATH, params, new ActivityResponseCallback(this));
    }
}
