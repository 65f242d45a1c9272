package com.selvozo.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selvozo.app.App;

/**
 * Receives login status broadcasts carrying an int extra: 0 means logged out and 1 means logged
 * in.
 */
public class LoginStatusChangeReceiver extends BroadcastReceiver {
    /** Broadcast event for a login status change. */
    public static final String LOGIN_STATUS_BROADCAST = "com.selvozo.monitor.LoginStatusChangeReceiver.loginStatusUpdate";
    /** Extra value for a login status event - whether the user logged in or out. */
    private static final String LOGIN_STATUS_EXTRA = "loginStatus";

    /** Broadcasts a logout event. */
    public static void sendLoggedOutStatus() {
        Intent broadcast = new Intent(LOGIN_STATUS_BROADCAST);
        broadcast.putExtra(LOGIN_STATUS_EXTRA, 0);
        App.getContext().sendBroadcast(broadcast);
    }

    /** Broadcasts a login event. */
    public static void sendLoggedInStatus() {
        Intent broadcast = new Intent(LOGIN_STATUS_BROADCAST);
        broadcast.putExtra(LOGIN_STATUS_EXTRA, 1);
        App.getContext().sendBroadcast(broadcast);
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra reads as -1 and falls through to default, which does nothing.
        switch (intent.getIntExtra(LOGIN_STATUS_EXTRA, -1)) {
            case 1: // logged in
                // dismiss the login notification if it's showing
                LoginNotifications.cancelLoginNotification(context);
                // register with GCM
                new GcmRegistrar(context).register();
                break;
            case 0: // logged out
                // deregister from GCM
                new GcmRegistrar(context).deregister();
                break;
            default:
                break;
        }
    }
}
