/*
 * Builds the app's notifications with shared styling and posts or cancels the login prompt. The
 * login notification opens AuthActivity on top of OnlineStreamActivity. It is posted under
 * R.id.loginNotificationId, the same id that cancelLoginNotification removes. applyHighPriority
 * raises a builder to high priority with a sound, but only on Lollipop and later when the heads-up
 * preference is on.
 */
package com.selvozo.monitor;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.selvozo.app.App;
import com.selvozo.app.R;
import com.selvozo.app.view.OnlineStreamActivity;
import com.selvozo.app.view.PreferencesFragment;
import com.selvozo.auth.AuthActivity;

public final class LoginNotifications {
    /**
     * Built once when the class loads, using App.getContext(), so the app context must already
     * exist the first time this class is used. The trailing number is passed as a raw resource id.
     */
    private static final String soundUri = "android.resource://" + App.getContext().getPackageName() + "/2131165668";

    public static void showLoginNotification(Context context) {
        // Auto-cancel removes the notification when it is tapped.
        NotificationCompat.Builder notification = createAutoCancelBuilder(context.getString(R.string.login), context.getString(R.string.loginToCopyCopy), R.drawable.ic_notification, context);

        Intent intent = new Intent(context, AuthActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Stack order is the stream activity first and auth on top, so pressing back from
        // AuthActivity lands in OnlineStreamActivity.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        Intent streamIntent = new Intent(context, OnlineStreamActivity.class);
        // This extra marks the stream activity as opened through the login path.
        streamIntent.putExtra("launchedFromLogin", true);
		stackBuilder.addNextIntent(streamIntent);
        stackBuilder.addNextIntent(intent);
        // FLAG_CANCEL_CURRENT cancels any earlier pending intent with request code 0 and replaces
        // it with this one.
        PendingIntent contentIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT);
        notification.setContentIntent(contentIntent);

        // Using a fixed id means repeated calls replace one notification rather than stacking
        // them.
        notificationManager(context).notify(R.id.loginNotificationId, notification.build());
    }

    public static void cancelLoginNotification(Context context) {
        notificationManager(context).cancel(R.id.loginNotificationId);
    }

    public static NotificationCompat.Builder createNotificationBuilder(CharSequence title, CharSequence text, int smallIconResource, Context context) {
        return new NotificationCompat.Builder(context)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setSmallIcon(smallIconResource)
                        .setColor(context.getResources().getColor(R.color.medium_purple));
    }

    /** Creates a basic notification builder that will automatically be removed from the notification list when tapped */
    public static NotificationCompat.Builder createAutoCancelBuilder(CharSequence title, CharSequence text, int smallIconResource, Context context) {
        return createNotificationBuilder(title, text, smallIconResource, context).setAutoCancel(true);
    }

    /** Make the notification show as a heads-up notification on supported devices */
    public static void applyHighPriority(NotificationCompat.Builder builder, Context context) {
        // Both conditions must hold; otherwise the builder is left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && PreferencesFragment.isHeadsUpNotificationsEnabled(context)) {
            builder.setPriority(Notification.PRIORITY_HIGH);
            builder.setSound(Uri.parse(soundUri));
        }
    }

    private static NotificationManager notificationManager(Context context) {
        return (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
