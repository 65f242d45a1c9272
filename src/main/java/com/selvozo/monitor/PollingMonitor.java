/*
 * Runs a subclass's onUpdate on a fixed delay: start posts pollTask at once, and each run of
 * pollTask reschedules itself pollInterval ms later, so the chain lives until stop removes it. The
 * running flag keeps start from posting a second chain, and setPollInterval moves the pending run
 * only while running. The constructor also builds a ScreenStateMonitor around this object, and
 * release unregisters its two receivers.
 */
package com.selvozo.monitor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Calls {@link #onUpdate()} at once on start and then every poll interval until stopped. Polling
 * pauses while the screen is off (see {@link ScreenStateMonitor}).
 */
public abstract class PollingMonitor implements UpdateListener {
    /** Interval used until one is set, and when one below 1 ms is set. */
    private static final int defaultPollInterval = 30000;
    private final Context context;
    /**
     * Bound to the main looper, so onUpdate always runs on the UI thread whichever thread calls
     * start.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ScreenStateMonitor screenStateMonitor;
    private int pollInterval = defaultPollInterval;
    /** True between start() and stop(). */
    boolean running = false;

    private final Runnable pollTask = new Runnable() {
        @Override
        public final void run() {
            onUpdate();
            // The delay is counted after onUpdate returns, so the real period is the interval plus
            // the time the update took.
            handler.postDelayed(this, pollInterval);
        }
    };

    public PollingMonitor(Context context) {
        this.context = context;
        screenStateMonitor = new ScreenStateMonitor(this, context);
    }

    public final void start() {
        if (!running) {
            running = true;
            handler.post(pollTask);
        }
    }

    public final void stop() {
        running = false;
        handler.removeCallbacks(pollTask);
    }

    /** Sets the time between polls in ms; the next poll comes one new interval from now. */
    public final void setPollInterval(int pollInterval) {
        this.pollInterval = pollInterval > 0 ? pollInterval : defaultPollInterval;
        if (running) {
            handler.removeCallbacks(pollTask);
            handler.postDelayed(pollTask, this.pollInterval);
        }
    }

    /** Stops polling and stops watching the screen state. */
    public void release() {
        stop();
        context.unregisterReceiver(screenStateMonitor.screenOnReceiver);
        context.unregisterReceiver(screenStateMonitor.screenOffReceiver);
    }
}
