/*
 * Forwards each incoming GCM message to CopyCopyService as a start intent with the
 * gcmMessageReceived action, and the service's onStartCommand handles it from there. Send errors
 * are logged, and sent-message callbacks do nothing else.
 */
package com.selvozo.monitor;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

/** Subclass for managing GCM messages. */
public class GcmMessageListenerService extends GcmListenerService {
    private static final String TAG = GcmMessageListenerService.class.getName();

    @Override
    public final void onMessageSent(String msgId) {
        new StringBuilder().append(msgId).append(" was sent successfully");
    }

    @Override
    public final void onSendError(String msgId, String error) {
        Log.e(TAG, "Sending of message " + msgId + " failed with error " + error);
    }

    @Override
    public final void onMessageReceived(String from, Bundle data) {
        new StringBuilder().append("Received GCM message from ").append(from).append(" with data ").append(data);
        Intent serviceIntent = new Intent(this, CopyCopyService.class);
        serviceIntent.setAction("com.selvozo.monitor.GcmMessageManager.gcmMessageReceived");
        // The message data becomes intent extras, which the service reads as collapse_key,
        // messageType, clipId and the other string extras.
        serviceIntent.putExtras(data);
        // startService also creates the service if it is not running, so the message is handled
        // either way.
        startService(serviceIntent);
    }
}
