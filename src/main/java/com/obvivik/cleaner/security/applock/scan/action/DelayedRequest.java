/*
 * Posts the basic "retention" parameters as JSON to the retention path. RetentionResponseCallback
 * handles the reply and reports the outcome through the optional RetentionCallback, which it reads
 * from this object only when the reply arrives.
 */
package com.obvivik.cleaner.security.applock.scan.action;

import com.obvivik.cleaner.security.applock.util.ReportParams;
import com.obvivik.cleaner.security.applock.util.ServerConfig;

public class DelayedRequest extends ScanTask {
    /**
     * Path of the retention report below the server base URL.
     */
    public static final String RETENTION_PATH = "report/retention";

    RetentionCallback callback;

    public interface RetentionCallback{
        void postFinish(boolean completed);
    }

    /**
     * Returns this so the call can be chained before start().
     */
    public DelayedRequest setCallback(RetentionCallback callback) {
        this.callback = callback;
        return this;
    }

    @Override
    public void run() {
        ServerConfig.postJson(RETENTION_PATH, ReportParams.getBasicParam("retention"), new RetentionResponseCallback(this));
    }
}
