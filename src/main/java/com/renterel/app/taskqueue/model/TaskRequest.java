/*
 * Adapts a Releasable to Runnable for TaskQueue's executor; a null releasable fails only when the
 * request runs.
 */
package com.renterel.app.taskqueue.model;

/**
 * One queued job: running it calls its Releasable.
 */
public class TaskRequest implements Runnable {

    private final Releasable releasable;

    public TaskRequest(Releasable releasable) {
        this.releasable = releasable;
    }

    @Override
    public void run() {
        releasable.release();
    }
}
