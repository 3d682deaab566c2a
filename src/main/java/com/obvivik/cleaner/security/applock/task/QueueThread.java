/*
 * A single worker thread that runs queued Runnables one at a time, in the order they were
 * submitted. run() blocks on the queue until an entry arrives. An interrupt, or a RuntimeException
 * thrown by a task, is logged, and the loop goes on with the next entry.
 */
package com.obvivik.cleaner.security.applock.task;

import com.obvivik.cleaner.security.applock.log.Logger;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class QueueThread extends Thread {

    private BlockingQueue<Object> taskQueue;

    public QueueThread(){
        taskQueue = new LinkedBlockingQueue<>();
    }

    public QueueThread(String name){
        this();
        setName(name);
    }

    /**
     * Can be called from any thread; tasks queued before start() run once the thread starts.
     */
    public void scheduleTask(Runnable task){
        taskQueue.add(task);
    }

    @Override
    public void run() {
        while(true){
            try {
                Object object = taskQueue.take();
                // Any entry that is not a Runnable ends the loop and so ends the thread.
                if (object instanceof Runnable){
                    ((Runnable) object).run();
                }else{
                    break;
                }
            } catch (InterruptedException e) {
                Logger.d("error", e.getStackTrace().toString());
            } catch (RuntimeException e) {
                Logger.d("error", e.toString());
            }
        }
    }
}
