/*
 * Serial background executor: TaskRequests run in the order enqueue received them, never two at
 * once.
 */
package com.renterel.app.taskqueue;

import com.renterel.app.taskqueue.model.TaskRequest;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs enqueued TaskRequests one after another, in order, on one background thread.
 */
public class TaskQueue {

    private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "TaskQueue");
            // A daemon thread does not hold the JVM open, so queued work is not waited for at
            // exit.
            thread.setDaemon(true);
            return thread;
        }
    });

    public void enqueue(TaskRequest request) {
        executor.execute(request);
    }
}
