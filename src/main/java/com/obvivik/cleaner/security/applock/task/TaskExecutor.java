/*
 * Gives the app four ways to run work: a thread pool for immediate tasks, an optional scheduled
 * pool for delayed and periodic tasks, the main looper's Handler for UI-thread work, and one
 * QueueThread for strictly ordered work. Periodic tasks are recorded by the command's hashCode,
 * which stops a command from being scheduled twice and lets removeScheduledTask cancel it later.
 * The constructor starts the queue thread, so each instance owns one running worker.
 */
package com.obvivik.cleaner.security.applock.task;

import android.os.Handler;
import android.os.Looper;

import com.obvivik.cleaner.security.applock.task.PoolThreadFactory;
import com.obvivik.cleaner.security.applock.task.QueueThread;
import com.obvivik.cleaner.security.applock.task.TaskScheduler;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskExecutor {
    private static final Long KEEP_ALIVE_SECONDS = 60L;
    private ExecutorService executor;
    private ScheduledThreadPoolExecutor scheduledExecutor;
    /**
     * Keyed by command.hashCode(), so two commands with equal hash codes share one entry.
     */
    private Map<Integer, Object> scheduledFutures = new HashMap<>();
    /**
     * Guards scheduledFutures for the periodic scheduling and removal methods, which may be called
     * from different threads.
     */
    private Object futuresLock = new Object();
    private Handler mainHandler;
    private QueueThread queueThread;

    public TaskExecutor(int coreThreadSize, int maxThreadSize, int scheduledCoreSize) {
        // Pool threads get MIN_PRIORITY through PoolThreadFactory. With an unbounded
        // LinkedBlockingQueue, extra tasks wait in the queue once the core threads are busy,
        // rather than adding threads up to maxThreadSize.
        this.executor = new ThreadPoolExecutor(coreThreadSize, maxThreadSize, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new PoolThreadFactory(Thread.MIN_PRIORITY));
        // With a scheduledCoreSize of 0 or less no scheduled pool exists, and the delayed and
        // periodic methods below require one.
        if(scheduledCoreSize > 0){
            this.scheduledExecutor = new ScheduledThreadPoolExecutor(scheduledCoreSize);
        }
        // Bound to the main looper, so posted commands run on the UI thread whichever thread posts
        // them.
        this.mainHandler = new Handler(Looper.getMainLooper());

        queueThread = new QueueThread(TaskScheduler.class.getName());
        queueThread.start();
    }

    public void executeTask(Runnable command) {
        // A null command is ignored, here and in the other methods.
        if(command != null){
            this.executor.execute(command);
        }
    }

    public void scheduleTask(long delayMillis, Runnable command) {
        if(command != null){
            // Runs once, after delayMillis, on the scheduled pool.
            this.scheduledExecutor.schedule(command, delayMillis, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Starts are spaced periodMillis apart, counted from the first start, whatever each run takes.
     * For example, with 1000 ms, runs begin at 0, 1000 and 2000 ms; a run longer than the period
     * makes the next start late, never overlapping.
     */
    public void scheduleTaskAtFixedRateIgnoringTaskRunningTime(long initDelayMillis, long periodMillis, Runnable command) {
        if(command != null){
            synchronized (futuresLock){
                // While a command, or one with an equal hashCode, is registered, a further call is
                // ignored.
                if(!scheduledFutures.containsKey(command.hashCode())){
                    ScheduledFuture scheduledFuture = this.scheduledExecutor.scheduleAtFixedRate(command, initDelayMillis, periodMillis, TimeUnit.MILLISECONDS);
                    scheduledFutures.put(command.hashCode(), scheduledFuture);
                }
            }
        }
    }

    /**
     * Waits periodMillis after each run ends before starting the next. For example, a 300 ms run
     * with a 1000 ms period gives starts 1300 ms apart.
     */
    public void scheduleTaskAtFixedRateIncludingTaskRunningTime(long initDelayMillis, long periodMillis, Runnable command) {
        if(command != null){
            synchronized (futuresLock){
                if(!scheduledFutures.containsKey(command.hashCode())){
                    ScheduledFuture scheduledFuture = this.scheduledExecutor.scheduleWithFixedDelay(command, initDelayMillis, periodMillis, TimeUnit.MILLISECONDS);
                    scheduledFutures.put(command.hashCode(), scheduledFuture);
                }
            }
        }
    }

    /**
     * Also drops the command if it waits on the main looper; returns false if no periodic task
     * with this hashCode is registered.
     */
    public boolean removeScheduledTask(Runnable command){
        boolean isSuc = false;
        if(command != null){
            // Drops pending UI posts of this command, whether or not it was also a periodic task.
            mainHandler.removeCallbacks(command);
            synchronized (futuresLock){
                if(scheduledFutures.containsKey(command.hashCode())){
                    ScheduledFuture scheduledFuture = (ScheduledFuture) scheduledFutures.get(command.hashCode());
                    // cancel(true) also interrupts a run that is in progress.
                    scheduledFuture.cancel(true);
                    this.scheduledFutures.remove(command.hashCode());
                    isSuc = true;
                }
            }
        }
        return isSuc;
    }

    public void scheduleTaskOnUiThread(long delayMillis, Runnable command) {
        if(command != null){
            // The delay is measured from the moment of posting; removeScheduledTask can withdraw
            // the command before it runs.
            mainHandler.postDelayed(command, delayMillis);
        }
    }

    public void runTaskOnUiThread(Runnable command){
        if(command != null){
            mainHandler.post(command);
        }
    }

    /**
     * Tasks posted here run one after another on the single queue thread, in the order they were
     * posted.
     */
    public void scheduleOnQueue(Runnable task){
        if (task != null){
            this.queueThread.scheduleTask(task);
        }
    }
}
