package com.elbelor.sdk;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs tasks one after another on a single worker thread, in the order scheduled. While paused,
 * tasks are held and run in order on resume.
 */
public class TaskScheduler {
	private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "ElbeLor-tasks");
			thread.setDaemon(true);
			return thread;
		}
	});
	private final List<SafeRunnable> held = new ArrayList<SafeRunnable>();
	private boolean paused = false;

	public synchronized void pause() {
		paused = true;
	}

	public synchronized void resume() {
		paused = false;
		for (SafeRunnable task : held) {
			worker.execute(task);
		}
		held.clear();
	}

	public synchronized void schedule(SafeRunnable task) {
		if (paused) {
			held.add(task);
		} else {
			worker.execute(task);
		}
	}
}
