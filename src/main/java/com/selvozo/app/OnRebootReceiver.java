/*
 * Handles the broadcast it is registered for by starting CopyCopyService with the onboot action.
 * App.onCreate runs first in this process and has already started the service once without an
 * action.
 */
package com.selvozo.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selvozo.monitor.CopyCopyService;

/**
 * Starts CopyCopyService after boot with the action it waits a minute on before going online.
 */
public class OnRebootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, CopyCopyService.class);
        service.setAction("com.selvozo.app.OnRebootReceiver.onboot");
        context.startService(service);
    }
}
