package com.obvivik.cleaner.security.applock.scan.action;

public class DelayedRequest extends ScanTask {
    /**
     * Package-private so RetentionResponseCallback can read it.
     */
    RetentionCallback callback;

    public interface RetentionCallback{
        void postFinish(boolean completed);
    }

    /**
     * Returns this so it can be chained with start().
     */
    public DelayedRequest setCallback(RetentionCallback callback) {
        this.callback = callback;
        return this;
    }

    @Override
    public void run() {

    }
}
