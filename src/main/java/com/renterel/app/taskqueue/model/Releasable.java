/*
 * Contract for queued work; TaskRequest calls release() once per run.
 */
package com.renterel.app.taskqueue.model;

/**
 * The work of a TaskRequest; TaskQueue calls release() on its worker thread.
 */
public interface Releasable {
    void release();
}
