/*
 * Keeps clip ids on a blocking queue fed by ClipIdReceiver. A worker loop takes each id and drops
 * it from a pending set when the shared OnlineClipList has no such clip or shows its upload as
 * complete or failed. The loop runs until the stopped flag, set in the fragment's onDestroy, is
 * seen after a take.
 */
package com.selvozo.onlinecopies;

import android.content.BroadcastReceiver;
import android.util.Log;

import com.selvozo.common.OnlineClipList;
import com.selvozo.common.json.Clip;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.LinkedBlockingDeque;

public final class PartialUploadClipUpdater {
    final Set<String> seenClipIds = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Ids here are removed by the loop when their upload has ended.
     */
    final Set<String> pendingClipIds = Collections.synchronizedSet(new HashSet<String>());
    final LinkedBlockingDeque<String> clipQueue = new LinkedBlockingDeque<String>();
    /**
     * Volatile, so a flag set on the main thread is seen by the thread running the loop.
     */
    volatile boolean stopped = false;
    BroadcastReceiver clipIdReceiver = null;

    // Drops a queued clip from the pending set once its upload is no longer in progress.
    Runnable updaterLoop = new Runnable() {
        @Override
        public void run() {
            while (!stopped) {
                try {
                    // take() blocks until an id arrives, so a stopped loop still waits for one
                    // more id.
                    String clipId = clipQueue.take();
                    Clip clip = OnlineClipList.getInstance().getClip(clipId);
                    // For example, a clip at 100 percent progress, or with progress -1, is dropped
                    // from the pending set; one at 40 stays.
                    if (clip == null || clip.getProgress() >= 100 || clip.getProgress() == -1) {
                        pendingClipIds.remove(clipId);
                    }
                } catch (InterruptedException e) {
                    // The interrupt is only logged, and the loop goes on until stopped is set.
                    Log.e("PartialUploadClipUpdater", "Interrupted while taking next clip", e);
                }
            }
        }
    };
}
