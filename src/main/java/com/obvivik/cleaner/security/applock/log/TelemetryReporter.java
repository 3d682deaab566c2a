/*
 * Sends a retention report and an activity report, each only when the stored day-of-year differs
 * from today's. Each kind keeps its own running flag, request and failure count, so only one
 * request of that kind is in flight at a time. A failed attempt makes the callback retry the same
 * request, waiting five minutes longer after each failure. A success clears the flag, count and
 * request. reportRetention also decides once whether a quick-charging preference is turned on,
 * based on whether a retention day was already stored.
 */
package com.obvivik.cleaner.security.applock.log;

import com.obvivik.cleaner.security.applock.manager.PreferenceStore;
import com.obvivik.cleaner.security.applock.scan.action.ActivityRequest;
import com.obvivik.cleaner.security.applock.scan.action.DelayedRequest;
import com.obvivik.cleaner.security.applock.scan.action.ScanTask;
import com.obvivik.cleaner.security.applock.util.DateUtils;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class TelemetryReporter {

    /**
     * boolean 同步请求是否正在被发送
     */
    private static AtomicBoolean retentionRunning = new AtomicBoolean(false);
    /**
     * Kept so the failure callback can restart this same request; it is nulled after a success.
     */
    private static ScanTask retentionRequest;
    private static AtomicBoolean activityRunning = new AtomicBoolean(false);
    private static ScanTask activityRequest;

    /**
     * 用于记录失败次数的整型变量
     */
    private static AtomicInteger retentionFailCount = new AtomicInteger(0);
    /**
     * Consecutive activity failures, kept in memory across calls and reset only by a success; it
     * multiplies the five-minute retry step.
     */
    private static AtomicInteger activityFailCount = new AtomicInteger(0);


    public static void reportRetention() {
        // The default 0 means no retention day has been stored yet; the quick-charging decision
        // below relies on this.
        int lastRetentionDay = PreferenceStore.getInt("retention_day", 0);

        //首次判断时确定是否需要开启快充
        if (!PreferenceStore.getBoolean("judged_charging_enable", false)) {
            //已有留存记录时开启快充
            if (lastRetentionDay != 0) {
                // Runs only on the first judgement and only when a retention day already exists;
                // later calls never change this flag.
                PreferenceStore.setBoolean("quick_charging_enable", true);
            }
            PreferenceStore.setBoolean("judged_charging_enable", true);
        }

        // A send is started only on a day-of-year mismatch; the running check in
        // sendRetentionRequest blocks a second request on the same day.
        if (lastRetentionDay != DateUtils.getTodayDayInYear()) {
            sendRetentionRequest();
        }
    }

    public static void reportActivity() {
        int lastActivityDay = PreferenceStore.getInt("activity_day", 0);
        if (lastActivityDay != DateUtils.getTodayDayInYear()) {
            sendActivityRequest();
        }
    }

    /**
     * 发送请求
     * 请求延迟时间 依次为0 5 10（5*2）15（5*3） ....分钟之后发送
     */
    private static void sendRetentionRequest() {
        //已有请求正在发送则返回
        if (retentionRunning.get()) {
            return;
        }
        //没有请求
        retentionRunning.set(true);
        // The callback runs after each attempt; on failure the running flag stays true, so new
        // report calls return early while retries go on.
        retentionRequest = new DelayedRequest().setCallback(new DelayedRequest.RetentionCallback() {
            @Override
            public void postFinish(boolean success) {
                Logger.d("RemoteLog", "sendRetentionRequest:" + success);
                if (success) {
                    retentionRunning.set(false);
                    retentionFailCount.set(0);
                    retentionRequest = null;
                } else {
                    retentionFailCount.getAndIncrement();
                    // The count is raised before the delay is computed, so the first retry waits
                    // 300000 ms (5 minutes) and the third waits 15 minutes.
                    retentionRequest.startDelay(retentionFailCount.get() * 5L * 60 * 1000);
                }
            }
        });
        // The first attempt uses the current count, which is 0 after any success, so it starts
        // with no delay; 5L keeps the product in long arithmetic.
        retentionRequest.startDelay(retentionFailCount.get() * 5L * 60 * 1000);
    }

    /**
     * Mirrors sendRetentionRequest for ActivityRequest, using the activity flag, count and request
     * field.
     */
    private static void sendActivityRequest() {
        if (activityRunning.get()) {
            return;
        }
        activityRunning.set(true);
        activityRequest = new ActivityRequest().setCallback(new ActivityRequest.ActivityCallback() {
            @Override
            public void postFinish(boolean success) {
                Logger.d("RemoteLog", "sendActivityRequest:" + success);
                if (success) {
                    activityRunning.set(false);
                    activityFailCount.set(0);
                    activityRequest = null;
                } else {
                    activityFailCount.getAndIncrement();
                    activityRequest.startDelay(activityFailCount.get() * 5L * 60 * 1000);
                }
            }
        });
        activityRequest.startDelay(activityFailCount.get() * 5L * 60 * 1000);
    }
}
