/*
 * Posts a high-priority notification showing copied text; tapping it sends the copy broadcast. It
 * then schedules its own removal after the floating button's idle time plus five seconds, and the
 * timer callback cancels the notification by its id.
 */
package com.selvozo.monitor;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import org.joda.time.Seconds;

import com.selvozo.app.R;

/**
 * Shows a notification for copied text and removes it again when the
 * scheduled delay has passed.
 */
public final class CopiedTextNotification extends DelayedTaskScheduler {
    private static final Seconds extraDisplayTime = Seconds.seconds(5);

    /**
     * Display time outlasts FloatingButton.idleTiming by extraDisplayTime; changing either one
     * shifts when the notification disappears.
     */
    private static final Seconds displayTime = FloatingButton.idleTiming.plus(extraDisplayTime);
    private final Context context;

    public CopiedTextNotification(Context context) {
        this.context =  context;
    }

    public final void showCopiedText(CharSequence clipText) {
        NotificationCompat.Builder statusBuilder = LoginNotifications.createAutoCancelBuilder(
                context.getText(R.string.copyCopiedText),
                clipText,
                R.drawable.ic_content_copy_white_24px,
                context);
        LoginNotifications.applyHighPriority(statusBuilder, context);
        Intent copyIntent = NotificationIntents.createCopyIntent(true);
        statusBuilder.setContentIntent(PendingIntent.getBroadcast(context, 0, copyIntent, 0));
        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(R.id.copyNotificationId, statusBuilder.build());
        // The removal is scheduled only after the notification has been posted.
        scheduleDelayed(displayTime.toStandardDuration());
    }

    @Override
    protected final void onTimerFired() {
        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling by the id used in showCopiedText removes only this notification, not the clip
        // notification.
        nm.cancel(R.id.copyNotificationId);
    }
}
