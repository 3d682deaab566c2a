/*
 * Base for scan and report jobs. start() and startDelay() first ask checkValid(), which subclasses
 * may override. Only on success do they hand the task to TaskScheduler, either at once or after
 * the given delay; otherwise they log an error and do not run it.
 */
package com.obvivik.cleaner.security.applock.scan.action;

import com.obvivik.cleaner.security.applock.log.Logger;
import com.obvivik.cleaner.security.applock.task.TaskScheduler;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * @Description: 扫描任务线程，用来在有效情况下启动线程执行任务
 */

public abstract class ScanTask implements Runnable {
    /**
     * Flags shared with subclasses; ScanController.cancel() sets cancelled on each of its actions.
     */
    protected AtomicBoolean started = new AtomicBoolean(false);
    protected AtomicBoolean cancelled = new AtomicBoolean(false);

    public final void start(){
        if (!checkValid()){
            Logger.error(new Exception("Failed check for start environment"));
        }else {
            TaskScheduler.run(this);
        }
    }

    public final void startDelay(long delay){
        if (!checkValid()){
            Logger.error(new Exception("Failed check for start environment"));
        }else {
            TaskScheduler.schedule(delay, this);
        }
    }

    protected boolean checkValid(){
        return true;
    }
}
