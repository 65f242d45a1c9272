/*
 * Passes a ClipNotification to the notification manager and may then copy the clip at once.
 * showNotification posts a notification only when the manager agrees, while notifyClip always
 * shows an update; both then run maybeOpen.
 */
package com.selvozo.common;

import android.content.Context;

import com.selvozo.app.ClipboardHelper;
import com.selvozo.monitor.ClipNotificationManager;

/**
 * Helper class for the Android notifier.
 * 
 * 
 */
public final class NotificationHelper {

  public final ClipNotificationManager notifier;
  private final Context context;

  public NotificationHelper(Context context) {
    notifier = new ClipNotificationManager(context);
    this.context = context;
  }

  public final void showNotification(ClipNotification clip) {

    new StringBuilder("Display notification for: ").append(clip.clip.getId());
    if (notifier.shouldNotify(clip, false)) {
      notifier.notifyClip(clip);
    }

    maybeOpen(clip);
  }

  public final void notifyClip(ClipNotification clip) {

    notifier.showClipUpdate(clip);

    maybeOpen(clip);
  }

  /**
   * Copies the clip when it is not due, has a progress of at least 100 and does not come from this
   * device unless it is a keyword.
   * 
   * @param clip
   */
  private void maybeOpen(ClipNotification clip) {
    // Example: a clip with progress 100, five minutes older than the latest, from another device
    // is copied; the same clip from this device is copied only when it is a keyword.
    if (!clip.isDue(context) && clip.clip.getProgress() >= 100
        && (!clip.isOwnDevice() || clip.isKeyword())) {
      ClipboardHelper.copyReferenceFormat(clip.clip,
          new ClipboardHelper.CopyCallback(context, notifier, clip));
    }
  }

}
