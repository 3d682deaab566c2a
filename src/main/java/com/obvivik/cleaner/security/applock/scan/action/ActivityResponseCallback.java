/*
 * Handles the server's reply to an activity report. Any 200 reply reports completed. A body of
 * exactly "0" also stores today's day of the year as activity_day and empties the saved referrer.
 * A transport failure or any other status code reports not completed, and with no callback set
 * nothing is reported.
 */
package com.obvivik.cleaner.security.applock.scan.action;

import okhttp3.Response;

import com.obvivik.cleaner.security.applock.manager.PreferenceStore;
import com.obvivik.cleaner.security.applock.util.DateUtils;

import java.io.IOException;

class ActivityResponseCallback implements okhttp3.Callback {
    final ActivityRequest request;

    ActivityResponseCallback(ActivityRequest activityRequest) {
        this.request = activityRequest;
    }

    @Override
    public void onFailure(okhttp3.Call call, IOException e) {
        if (request.callback != null) {
            request.callback.postFinish(false);
        }
    }

    @Override
    public void onResponse(okhttp3.Call call, Response response) throws IOException {
        // A non-200 response reports postFinish(false) when a callback is set.
        if (200 == response.code()) {
            // ResponseBody.string() reads the whole body and can be called only once per response.
            String result = response.body().string();
            // Example: a 200 with body "1" still reports true, but it keeps the old activity_day
            // and referrer.
            if (result.equals("0")) {
                PreferenceStore.setInt("activity_day", DateUtils.getTodayDayInYear());
                PreferenceStore.setString("referrer", "");
            }

            if (request.callback != null) {
                request.callback.postFinish(true);
            }
        } else {
            if (request.callback != null) {
                request.callback.postFinish(false);
            }
        }
    }
}
