/*
 * Handles the server's reply to a retention report. A 200 status reports completed, and only a
 * body of exactly "0" also stores today's day of the year under retention_day. A transport failure
 * or any other status reports not completed, and with no callback set nothing is reported.
 */
package com.obvivik.cleaner.security.applock.scan.action;

import okhttp3.Response;

import com.obvivik.cleaner.security.applock.manager.PreferenceStore;
import com.obvivik.cleaner.security.applock.util.DateUtils;

import java.io.IOException;

/**
 * @Description: 发送延时请求的回调
 */

class RetentionResponseCallback implements okhttp3.Callback {
    final DelayedRequest request;
    RetentionResponseCallback(DelayedRequest retentionRequest){
        request = retentionRequest;
    }
    @Override
    public void onFailure(okhttp3.Call call, IOException e) {
        if (request.callback != null){
            request.callback.postFinish(false);
        }
    }

    @Override
    public void onResponse(okhttp3.Call call, Response response) throws IOException {
        // A non-200 response reports failure.
        if (200 == response.code()) {
            String result = response.body().string();
            // A 200 with any other body still reports true, but retention_day is left unchanged;
            // unlike the activity reply, no referrer is cleared here.
            if (result.equals("0")) {
                PreferenceStore.setInt("retention_day", DateUtils.getTodayDayInYear());
            }

            if (request.callback != null){
                request.callback.postFinish(true);
            }
        } else {
            if (request.callback != null){
                request.callback.postFinish(false);
            }
        }
    }
}
