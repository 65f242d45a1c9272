/*
 * Wraps a main-looper Handler and one fixed Runnable. onTimerFired therefore always runs on the
 * main thread, and removeCallbacks can find the pending run.
 */
package com.selvozo.monitor;

import android.os.Handler;
import android.os.Looper;

import org.joda.time.Duration;

/**
 * Runs {@link #onTimerFired()} once after a delay. Scheduling again replaces the pending run.
 */
public abstract class DelayedTaskScheduler {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timerTask = new Runnable() {
        @Override
        public final void run() {
            onTimerFired();
        }
    };

    public final void schedule(Duration delay) {
        // Cancelling first keeps at most one run pending.
        cancelScheduled();
        handler.postDelayed(timerTask, delay.getMillis());
    }

    /**
     * Behaves exactly like schedule.
     */
    public final void scheduleDelayed(Duration delay) {
        schedule(delay);
    }

    public final void cancelScheduled() {
        handler.removeCallbacks(timerTask);
    }

    protected abstract void onTimerFired();
}
