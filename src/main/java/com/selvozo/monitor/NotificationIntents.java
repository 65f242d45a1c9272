/*
 * Builds the one broadcast both copy triggers send; the receiver reads the boolean under the key
 * isNotificationCopy to tell a notification tap from a press of the floating button.
 */
package com.selvozo.monitor;

import android.content.Intent;

import com.selvozo.app.App;

/** Intents for the copy notification and the floating copy button. */
public final class NotificationIntents {
    /**
     * An explicit broadcast to {@link CopyNotificationReceiver}, which uploads the clipboard.
     * @param isNotificationCopy true for a tap on the notification, false for the floating button
     */
    public static Intent createCopyIntent(boolean isNotificationCopy) {
        Intent intent = new Intent(App.getContext(), CopyNotificationReceiver.class);
        intent.putExtra("isNotificationCopy", isNotificationCopy);
        return intent;
    }
}
