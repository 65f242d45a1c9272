/*
 * Gets a push token on a background thread and records the result in shared preferences. Each
 * change of state is committed first and then broadcast, so a receiver that calls
 * loadRegistrationState on the broadcast sees the new value. register() skips the network when a
 * token is already stored and applies the outcome on the main thread. deregister() forgets the
 * token locally at once and deletes it remotely in the background.
 */
package com.selvozo.monitor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

/**
 * Registers the device for push messages (GCM) and keeps the registration state in "GcmPrefsFile".
 * Each change of state is broadcast as GcmRegistrationStatusUpdate; CopyCopyService polls while
 * the state is FAILED.
 */
public final class GcmRegistrar {
    private static final String TAG = GcmRegistrar.class.getName();
    public static final String STATUS_UPDATE_BROADCAST = "com.selvozo.monitor.GcmRegistrar.GcmRegistrationStatusUpdate";
    private static final String STATUS_EXTRA = "status";
    private static final String PREFS_FILE = "GcmPrefsFile";
    private static final String REG_ID_KEY = "GcmRegId";
    private static final String STATE_KEY = "GcmRegState";
    /** The sender id of the app's push project, which is not in the tree. */
    private static final String SENDER_ID = "";

    /** What a registration status means to the rest of the app. */
    public enum RegistrationStatus { SUCCESS, NOT_STARTED, IN_PROGRESS, FAILED }

    /** The stored registration state. */
    public enum InternalState {
        NOT_STARTED(RegistrationStatus.NOT_STARTED),
        IN_PROGRESS(RegistrationStatus.IN_PROGRESS),
        REGISTERED(RegistrationStatus.SUCCESS),
        FAILED(RegistrationStatus.FAILED);

        private final RegistrationStatus status;

        InternalState(RegistrationStatus status) {
            this.status = status;
        }

        public RegistrationStatus getStatus() {
            return status;
        }
    }

    final Context context;

    public GcmRegistrar(Context context) {
        this.context = context;
    }

    public static InternalState loadRegistrationState(Context context) {
        // An absent key reads as NOT_STARTED; a stored name that matches no constant makes valueOf
        // throw IllegalArgumentException.
        return InternalState.valueOf(prefs(context).getString(STATE_KEY, InternalState.NOT_STARTED.name()));
    }

    /** The status carried by a GcmRegistrationStatusUpdate broadcast. */
    public static RegistrationStatus statusFromIntent(Intent intent) {
        // Expects the extra written by setRegistrationState; valueOf throws when that extra is
        // missing or names no status.
        return RegistrationStatus.valueOf(intent.getStringExtra(STATUS_EXTRA));
    }

    /** Stores the state and broadcasts its status. */
    public void setRegistrationState(InternalState state) {
        // commit writes synchronously, so the state is stored before the broadcast below goes out.
        prefs(context).edit().putString(STATE_KEY, state.name()).commit();
        Intent update = new Intent(STATUS_UPDATE_BROADCAST);
        update.putExtra(STATUS_EXTRA, state.getStatus().name());
        context.sendBroadcast(update);
    }

    /** Asks for a push token off the main thread; no stored token means one is asked for. */
    public void register() {
        // Every call broadcasts a state, even when a token is already stored and nothing is
        // fetched.
        if (prefs(context).contains(REG_ID_KEY)) {
            setRegistrationState(InternalState.REGISTERED);
            return;
        }
        setRegistrationState(InternalState.IN_PROGRESS);
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays null on IOException, and a null token from getToken is treated the same
                // way: both end as FAILED.
                String token = null;
                try {
                    token = InstanceID.getInstance(context).getToken(SENDER_ID, GoogleCloudMessaging.INSTANCE_ID_SCOPE);
                } catch (IOException e) {
                    Log.e(TAG, "GCM registration failed", e);
                }
                final String regId = token;
                // The outcome is posted to the main looper, so the final state is written and
                // broadcast on the main thread rather than on this worker.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (regId == null) {
                            setRegistrationState(InternalState.FAILED);
                        } else {
                            // The token is stored before REGISTERED is broadcast, so a later
                            // register() finds it and returns at once.
                            prefs(context).edit().putString(REG_ID_KEY, regId).commit();
                            setRegistrationState(InternalState.REGISTERED);
                        }
                    }
                });
            }
        }).start();
    }

    /** Drops the push token; nothing is polled or pushed until the next registration. */
    public void deregister() {
        // Removed locally first, so the next register() asks for a new token even if the remote
        // deletion below fails.
        prefs(context).edit().remove(REG_ID_KEY).commit();
        setRegistrationState(InternalState.NOT_STARTED);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InstanceID.getInstance(context).deleteToken(SENDER_ID, GoogleCloudMessaging.INSTANCE_ID_SCOPE);
                } catch (IOException e) {
                    // A failed deletion is only logged; the local state stays NOT_STARTED.
                    Log.e(TAG, "GCM deregistration failed", e);
                }
            }
        }).start();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_FILE, Context.MODE_MULTI_PROCESS);
    }
}
