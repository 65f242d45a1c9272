/*
 * Handles a GCM token refresh: it removes the stored registration id from the multi-process
 * "GcmPrefsFile" preferences, resets the registration state to NOT_STARTED, and then registers
 * again.
 */
package com.selvozo.monitor;

import android.content.Context;

import com.google.android.gms.iid.InstanceIDListenerService;

/** Subclass for managing GCM IDs. */
public class GcmInstanceIdListenerService extends InstanceIDListenerService {
    private static final String TAG = GcmInstanceIdListenerService.class.getName();

    @Override
    public final void onTokenRefresh() {
        // Drop the stored registration id and register again.
        GcmRegistrar registrar = new GcmRegistrar(this);
        // commit writes the removal synchronously, before register runs.
        registrar.context.getSharedPreferences("GcmPrefsFile", Context.MODE_MULTI_PROCESS).edit().remove("GcmRegId").commit();
        registrar.setRegistrationState(GcmRegistrar.InternalState.NOT_STARTED);
        registrar.register();
    }
}
