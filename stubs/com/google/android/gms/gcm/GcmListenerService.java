// A stand-in for Google Play services' com.google.android.gms.gcm.GcmListenerService
// (play-services-gcm), because Google Play services is not served here. No push message ever
// arrives through it; a subclass only runs when it is handed a message directly.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {
    public void onMessageReceived(String from, Bundle data) {
    }

    public void onMessageSent(String msgId) {
    }

    public void onSendError(String msgId, String error) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
