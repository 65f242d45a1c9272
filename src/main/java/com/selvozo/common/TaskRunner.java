/*
 * Wraps Android's threading: AsyncTasks run on the shared parallel pool, Runnables go to a
 * main-looper Handler, and a thread check decides whether callers should queue work or run it
 * directly.
 */
package com.selvozo.common;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

/**
 * Runs the app's background work. AsyncTasks share one thread pool; Runnables are posted to the
 * main thread, so they run after the caller returns and may start AsyncTasks.
 */
public final class TaskRunner {
    /**
     * Starts the task on the shared pool. Throws RejectedExecutionException when the pool is full.
     */
    public static void execute(AsyncTask task) {
        // Using this executor lets tasks run side by side instead of one at a time. Executing the
        // same task object twice throws IllegalStateException.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Runs the runnable later on the main thread, never inline.
     */
    public static void execute(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void post(Runnable runnable) {
        // This is the same as execute(Runnable): a fresh Handler posts to the main looper each
        // time.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * True when work should be handed to a task; false on a worker thread, including inside such a
     * task, where the work runs on the caller's thread instead of queueing another task.
     */
    public static boolean isAvailable() {
        // It is exactly the main-thread test, so any worker thread, pooled or not, gets false.
        return isMainThread();
    }

    private TaskRunner() {
    }
}
