package com.selvozo.monitor;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import c.a.a.x;

import com.selvozo.app.R;

/**
 * Shows a notification for copied text and removes it again when the
 * scheduled delay has passed.
 */
public final class CopiedTextNotification extends DelayedTaskScheduler {
    private static final x defaultLimit = x.a(5);

    private static final x defaultPolicy = FloatingCameraButton.idleTiming.a(defaultLimit);
    private final Context context;

    public CopiedTextNotification(Context context) {
        this.context =  context;
    }

    /**
     * One notification id is reused, so a new copy replaces the shown one. Each call schedules its
     * removal through onTimerFired.
     */
    public final void showCopiedText(CharSequence clipText) {
        NotificationCompat.Builder statusBuilder = NotificationHelper.createAutoCancelBuilder(
                context.getText(R.string.copyCopiedText),
                clipText,
                R.drawable.ic_content_copy_white_24px,
                context);
        NotificationHelper.applyHighPriority(statusBuilder, context);
        Intent dismissIntent = NotificationIntents.createCopyIntent(true);
        // With request code 0 and no flags, an existing matching PendingIntent is reused as it is.
        statusBuilder.setContentIntent(PendingIntent.getBroadcast(context, 0, dismissIntent, 0));
        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(R.id.copyNotificationId, statusBuilder.build());
        scheduleDelayed(defaultPolicy.c());
    }

    @Override
    protected final void onTimerFired() {
        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(R.id.copyNotificationId);
    }
}
