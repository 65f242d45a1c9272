/*
 * Collects clip ids from broadcasts. Each broadcast whose "clipId" extra is present is queued on
 * the given PartialUploadClipUpdater for its worker loop to check.
 */
package com.selvozo.onlinecopies;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class ClipIdReceiver extends BroadcastReceiver {
    final PartialUploadClipUpdater updater;

    ClipIdReceiver(PartialUploadClipUpdater updater) {
        super();
        this.updater = updater;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String clipId = intent.getStringExtra("clipId");
        // Broadcasts without the extra are ignored, so null never enters the queue.
        if (clipId != null) {
            updater.clipQueue.add(clipId);
        }
    }
}
