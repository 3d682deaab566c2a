package com.obvivik.cleaner.security.applock.scan.action;

public class ActivityRequest extends ScanTask {
    /**
     * Package-private so ActivityResponseCallback can read it.
     */
    ActivityCallback callback;

    public interface ActivityCallback{
        void postFinish(boolean completed);
    }

    /**
     * Returns this so it can be chained with start().
     */
    public ActivityRequest setCallback(ActivityCallback callback) {
        this.callback = callback;
        return this;
    }

    @Override
    public void run() {

    }
}
