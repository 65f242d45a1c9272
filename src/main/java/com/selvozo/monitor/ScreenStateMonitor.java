/*
 * Tracks whether the screen is on and pauses the polling monitor while it is off. The screen-off
 * receiver records whether polling was running and stops it. The screen-on receiver restarts
 * polling only if it was running. Both receivers are registered from the constructor.
 */
package com.selvozo.monitor;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;

/**
 * Stops the polling monitor when the screen turns off and starts it again
 * when the screen turns on, if it was running before.
 */
final class ScreenStateMonitor {

    final PollingMonitor pollingMonitor;

    final Context context;
    /**
     * Stays false until the first screen-off, so a screen-on before that never starts polling.
     */
    boolean resumeOnScreenOn = false;
    BroadcastReceiver screenOnReceiver;

    BroadcastReceiver screenOffReceiver;
    boolean screenOn;

    @SuppressLint("NewApi")
    public ScreenStateMonitor(PollingMonitor pollingMonitor, Context context) {
        this.pollingMonitor = pollingMonitor;
        this.context = context;
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // isInteractive exists from API 20; older releases fall back to isScreenOn.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            // Use the deprecated api on pre 4.4W
            screenOn = pm.isScreenOn();
        } else {
            screenOn = pm.isInteractive();
        }

        screenOnReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                screenOn = true;
                if (resumeOnScreenOn) {
                    ScreenStateMonitor.this.pollingMonitor.start();
                }
            }
        };
        // Screen on and off broadcasts are only delivered to receivers registered at runtime, as
        // done here.
        this.context.registerReceiver(screenOnReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));

        screenOffReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Read before stop() so it records whether polling was running before this
                // screen-off.
                resumeOnScreenOn = ScreenStateMonitor.this.pollingMonitor.running;
                ScreenStateMonitor.this.pollingMonitor.stop();
                screenOn = false;
            }
        };
        this.context.registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }
}
