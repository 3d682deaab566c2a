/*
 * Static entry point to one shared TaskExecutor: every method except isMainThread passes its
 * arguments unchanged to that single instance, so all callers in the app share it.
 */
package com.obvivik.cleaner.security.applock.task;

import android.os.Looper;

/**
 * The app's one task executor, reached statically.
 */
public class TaskScheduler {
    /**
     * Created once when the class loads and never replaced, so every caller reaches the same
     * executor.
     */
    private static final TaskExecutor executor = new TaskExecutor(4, 8, 2);

    public static void run(Runnable command) {
        executor.executeTask(command);
    }

    public static void schedule(long delayMillis, Runnable command) {
        executor.scheduleTask(delayMillis, command);
    }

    public static void runOnUiThread(Runnable command) {
        executor.runTaskOnUiThread(command);
    }

    public static void scheduleTaskOnUiThread(long delayMillis, Runnable command) {
        executor.scheduleTaskOnUiThread(delayMillis, command);
    }

    public static void scheduleInQueue(Runnable task) {
        executor.scheduleOnQueue(task);
    }

    public static void scheduleTaskAtFixedRateIgnoringTaskRunningTime(long initDelayMillis, long periodMillis, Runnable command) {
        executor.scheduleTaskAtFixedRateIgnoringTaskRunningTime(initDelayMillis, periodMillis, command);
    }

    public static void scheduleTaskAtFixedRateIncludingTaskRunningTime(long initDelayMillis, long periodMillis, Runnable command) {
        executor.scheduleTaskAtFixedRateIncludingTaskRunningTime(initDelayMillis, periodMillis, command);
    }

    public static boolean removeScheduledTask(Runnable command) {
        return executor.removeScheduledTask(command);
    }

    /**
     * True only on the main thread; on a thread without a Looper, myLooper() returns null, which
     * never equals the main looper, so the result is false.
     */
    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
