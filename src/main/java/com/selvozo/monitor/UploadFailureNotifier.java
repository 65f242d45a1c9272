/*
 * Turns a failed upload into a notification. onFailure builds the body from the copyPostFail
 * string and the request's response message, takes the clip's title when there is a clip, and
 * hands both to showFailureNotification, which falls back to the app's name from AppSettings.
 * Success and progress are ignored. Every failure posts under the same notification id, so a later
 * failure replaces the earlier one instead of adding a second.
 */
package com.selvozo.monitor;

import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import com.selvozo.app.R;
import com.selvozo.common.items.ClipProvider;
import com.selvozo.common.json.JsonHelper;
import com.selvozo.common.json.NetworkRequest;
import com.selvozo.common.json.ResultHandler;
import com.selvozo.common.json.UrlHelper;
import com.google.common.base.Strings;

import core.app.settings.AppSettings;

/**
 * The result handler of an upload: a failed upload shows a notification saying so.
 */
public class UploadFailureNotifier implements ResultHandler {
    /** Supplies the app's name, the title of a failure that has none. */
    public static final AppNameProvider appNameProvider = new AppNameProvider();
    /** The uploaded clip; null when there is none yet (a contact being imported). */
    private final ClipProvider clip;
    private final Context context;

    public static final class AppNameProvider {
        public final String getAppName(AppSettings settings) {
            return settings.getAppName();
        }
    }

    public UploadFailureNotifier(ClipProvider clip, Context context) {
        this.clip = clip;
        this.context = context;
    }

    /** Shows the failure notification; with a null or empty title the app's name is the title. */
    public static void showFailureNotification(String title, String body, Context context) {
        NotificationCompat.Builder builder = LoginNotifications.createAutoCancelBuilder(
                !Strings.isNullOrEmpty(title) ? title : appNameProvider.getAppName(AppSettings.getInstance()),
                body,
                R.drawable.ic_notification,
                context);
        // Big text style lets the whole response message show when the notification is expanded,
        // where the collapsed line may cut it short.
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(body));
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(R.id.uploadFailureNotificationId, builder.build());
    }

    @Override
    public void onSuccess(UrlHelper.DownloadStatus status, NetworkRequest request) {
    }

    @Override
    public void onFailure(UrlHelper.DownloadStatus status, NetworkRequest request) {
        // A null clip passes a null title, which showFailureNotification replaces with the app's
        // name; the body is always the copyPostFail text, one space, then the response message.
        showFailureNotification(clip == null ? null : clip.getTitle(),
                context.getString(R.string.copyPostFail) + " " + JsonHelper.getResponseMessage(request, status),
                context);
    }

    @Override
    public void onProgress(UrlHelper.DownloadStatus status, NetworkRequest request) {
    }
}
