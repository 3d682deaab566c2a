/*
 * Creates pool threads that are non-daemon, take the priority given at construction, and get a
 * name built from a per-factory pool number and a per-thread counter. For example, the third
 * thread of the second factory ends in "-pool-2-thread-3".
 */
package com.obvivik.cleaner.security.applock.task;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class PoolThreadFactory implements ThreadFactory {
    /**
     * Shared by all factories, so each new factory takes the next pool number, starting at 1.
     */
    private static final AtomicInteger poolCounter = new AtomicInteger(1);
    private final ThreadGroup group;
    /**
     * Per factory, so the thread numbers of each pool start at 1.
     */
    private final AtomicInteger threadCounter = new AtomicInteger(1);
    private final String namePrefix;
    private int priority = 5;

    public PoolThreadFactory(int threadPriority) {
        this.priority = threadPriority;
        SecurityManager mainThreadGroup = System.getSecurityManager();
        // Threads join the security manager's group when one is installed, and otherwise the group
        // of the thread creating this factory.
        this.group = mainThreadGroup != null?mainThreadGroup.getThreadGroup():Thread.currentThread().getThreadGroup();
        this.namePrefix = "optimize-master-pool-" + poolCounter.getAndIncrement() + "-thread-";
    }

    @Override
    public Thread newThread(Runnable runnable) {
        // A stack size of 0 leaves the choice to the VM.
        Thread mainThreadGroup = new Thread(this.group, runnable, this.namePrefix + this.threadCounter.getAndIncrement(), 0L);
        // A new thread inherits daemon status from the thread that creates it, so this clears that
        // status.
        if(mainThreadGroup.isDaemon()) {
            mainThreadGroup.setDaemon(false);
        }

        mainThreadGroup.setPriority(this.priority);
        return mainThreadGroup;
    }
}
