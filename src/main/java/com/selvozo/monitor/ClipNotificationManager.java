/*
 * Decides whether a clip notification should be posted, then builds and posts it under one
 * notification id, so each new post replaces the last. showClipUpdate runs shouldNotify, which
 * compares the clip with the id and date kept in shared preferences. notifyClip then stores the
 * new id and date and fetches the preview image asynchronously. The fetch callback picks one of
 * three layouts: a big-picture layout, a small icon centered on a white canvas, or a text-only
 * layout when the download or decode fails. buildNotification adds the parts all layouts share:
 * title, actions, click and delete broadcasts, priority and progress bar.
 */
package com.selvozo.monitor;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.selvozo.app.R;
import com.selvozo.common.ClipNotification;
import com.selvozo.common.json.Clip;
import com.selvozo.common.json.ClipFormat;
import com.selvozo.common.json.NetworkRequest;
import com.selvozo.common.json.ResultHandler;
import com.selvozo.common.json.UrlHelper;
import com.selvozo.connection.AndroidHttpRequest;
import com.selvozo.image.BitmapDecoder;
import com.google.common.base.Strings;

import org.joda.time.format.ISODateTimeFormat;

import java.util.Map;

/**
 * Shows and updates the notification for the latest clip.
 */
public final class ClipNotificationManager {
    /**
     * Used for preferences, resources, strings, system services and pending intents throughout;
     * the fetch callback also reads it after notifyClip has returned.
     */
    final Context context;

    public ClipNotificationManager(Context context) {
        this.context = context;
    }

    /**
     * Passes true as the update flag, so a clip whose id and date match the stored ones is posted
     * again and its progress can refresh.
     */
    public final void showClipUpdate(final ClipNotification clipNotification) {
        new StringBuilder("Update Clip notification for: ").append(clipNotification.clip.getId());
        if (shouldNotify(clipNotification, true)) {
            notifyClip(clipNotification);
        }
    }

    /**
     * Removes the clip notification by the same id that every post in notifyClip uses.
     */
    public final void cancelNotification() {
        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(R.id.gcmNotificationId);
    }

    /**
     * Returns whether the clip should be shown, checked in this order. No stored clip gives true,
     * and a dismissed clip still in progress gives false. A later date than the stored one gives
     * true and an earlier one false. On an equal date a different id gives true, and the same id
     * returns triggerIsUpdate. Example: stored date 1000 ms and incoming 2000 ms gives true before
     * the id is compared.
     */
    public final boolean shouldNotify(ClipNotification clipNotification, boolean triggerIsUpdate) {
        SharedPreferences pref = getPreferences();
        String knownClip = pref.getString("clipid", null);
        // 0 is only a default; it is never compared when no clip id is stored, because the null
        // check returns first.
        long knownDate = pref.getLong("clipdate", 0);
        if (knownClip == null) {
            return true;
        }

        // Parsed from ISO date text into epoch milliseconds so it can be compared with the stored
        // long.
        long thisDate = ISODateTimeFormat.dateTimeParser().parseMillis(clipNotification.getDate());
        // A dismissed clip is only shown again once its copy has completed
        if (NotificationDismissBroadcastReceiver.getSavedClipId(context).equals(clipNotification.clip.getId())
                && clipNotification.clip.getProgress() < 100) {
            return false;
        }

        if (thisDate > knownDate) {
            return true;
        } else if (thisDate < knownDate) {
            return false;
        }

        // Two clips with the same timestamp are told apart by id, so a different clip at the same
        // moment still notifies.
        if (!knownClip.equals(clipNotification.clip.getId())) {
            return true;
        }

        // Same clip and same date: only an update trigger posts it again.
        return triggerIsUpdate;
    }

    /**
     * Records the clip as the known one first, so later shouldNotify calls compare against it even
     * while the image fetch is still running. The notification itself is posted from the fetch
     * callback, on success or failure.
     */
    public final void notifyClip(final ClipNotification clipNotification) {
        final Clip clip = clipNotification.clip;
        SharedPreferences pref = getPreferences();
        SharedPreferences.Editor edit = pref.edit();
        edit.putString("clipid", clip.getId())
                .putLong("clipdate", ISODateTimeFormat.dateTimeParser().parseMillis(clip.getDate()));
        // commit writes synchronously, so the stored id and date are in place before the fetch
        // starts.
        edit.commit();

        final String type = clipNotification.clip.getPreview().type;
        // The preview or icon path is made absolute before it is fetched.
        final String url = UrlHelper.toAbsoluteUrl(clipNotification.clip.getPreview().getPreviewOrIcon());
        AndroidHttpRequest.createSession().fetch(url, new ResultHandler() {
            @Override
            public void onSuccess(UrlHelper.DownloadStatus status, NetworkRequest request) {
                // A missing content type becomes an empty string, which then fails the image check
                // instead of throwing.
                String mimeType = Strings.nullToEmpty(request.getContentType());
                if (!mimeType.startsWith("image")) {
                    // Non-image responses are handled like a failed download, giving a text-only
                    // notification.
                    onFailure(status, request);
                    return;
                }
                NotificationCompat.Builder statusBuilder;
                // Only PICTURE clips whose preview reports hasPreview get the full-size bitmap and
                // the expanded picture layout; every other case takes the small icon branch.
                if (type.equals("PICTURE") && clipNotification.clip.getPreview().hasPreview()) {
                    byte[] response = request.getBody();
                    Bitmap bitmap = BitmapFactory.decodeByteArray(response, 0, response.length);

                    if (bitmap == null) {
                        // Fall back to text if the image cannot be decoded
                        statusBuilder = buildTextBuilder(clipNotification);
                    } else {
                        statusBuilder = buildNotification(clipNotification, bitmap);

                        // Expanded notification shows the full picture
                        NotificationCompat.BigPictureStyle pictureStyle = new NotificationCompat.BigPictureStyle();
                        pictureStyle.bigLargeIcon(bitmap);
                        pictureStyle.bigPicture(bitmap);
                        pictureStyle.setBigContentTitle(clipNotification.clip.getPreview().title);
                        // The summary line shows copy progress while the copy is pending,
                        // otherwise the copied-to-account note when that applies, and stays unset
                        // if neither holds.
                        String pendingText = getPendingText(clipNotification);
                        if (pendingText != null) {
                            pictureStyle.setSummaryText(pendingText);
                        } else if (isCopiedToAccount(clipNotification)) {
                            pictureStyle.setSummaryText(context.getString(R.string.copiedToAccount));
                        }
                        statusBuilder.setStyle(pictureStyle);
                    }
                } else {
                    byte[] response = request.getBody();

                    // Large icon size in pixels, truncated to int.
                    int width = (int) context.getResources().getDimension(android.R.dimen.notification_large_icon_width);
                    int height = (int) context.getResources().getDimension(android.R.dimen.notification_large_icon_height);
                    // The decode asks for half the large icon size so the image sits inside a
                    // white border.
                    Bitmap bitmap = BitmapDecoder.decodeByteArray(response, width / 2, height / 2);
                    if (bitmap == null) {
                        // Fall back to text if the image cannot be decoded
                        statusBuilder = buildTextBuilder(clipNotification);
                    } else {
                        // Center the icon on a white large icon sized canvas
                        Bitmap result = Bitmap.createBitmap(width, height, bitmap.getConfig() == null ? Bitmap.Config.ARGB_8888 : bitmap.getConfig());
                        // The canvas draws into result, whose config falls back to ARGB_8888 when
                        // the decoded bitmap reports none.
                        Canvas canvas = new Canvas(result);
                        canvas.drawColor(Color.WHITE);
                        // The offsets center the image: a 64 px canvas with a 30 px bitmap gives
                        // (64 - 30) / 2 = 17 px on each side; integer division drops an odd
                        // remainder.
                        canvas.drawBitmap(bitmap, (width - bitmap.getWidth()) / 2, (height - bitmap.getHeight()) / 2, null);

                        statusBuilder = buildNotification(clipNotification, result);
                        NotificationCompat.Style textStyle = buildTextStyle(clipNotification);
                        statusBuilder.setStyle(textStyle);
                    }
                }
                NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Same id as every other clip post, so this replaces any earlier clip
                // notification.
                nm.notify(R.id.gcmNotificationId, statusBuilder.build());
            }

            // Progress callbacks are ignored; only the final result posts a notification.
            @Override
            public void onProgress(UrlHelper.DownloadStatus status, NetworkRequest request) {
            }

            @Override
            public void onFailure(UrlHelper.DownloadStatus status, NetworkRequest request) {
                // Text-only fallback for a failed download, also reached from onSuccess for
                // non-image content.
                NotificationCompat.Builder statusBuilder = buildTextBuilder(clipNotification);
                NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                nm.notify(R.id.gcmNotificationId, statusBuilder.build());
            }
        });
    }

    /**
     * Builds the shared notification with no large icon and applies the expanded text style; used
     * wherever no image is available.
     */
    final NotificationCompat.Builder buildTextBuilder(ClipNotification clipNotification) {
        NotificationCompat.Builder statusBuilder = buildNotification(clipNotification, null);
        NotificationCompat.Style textStyle = buildTextStyle(clipNotification);
        statusBuilder.setStyle(textStyle);
        return statusBuilder;
    }

    /**
     * Assembles the parts every clip notification shares; largeIcon may be null. Callers set the
     * style afterwards.
     */
    final NotificationCompat.Builder buildNotification(ClipNotification clipNotification, Bitmap largeIcon) {
        String notificationTitle = clipNotification.clip.getPreview().title;

        NotificationCompat.Builder statusBuilder = LoginNotifications.createAutoCancelBuilder(
                notificationTitle,
                getClipText(clipNotification),
                R.drawable.ic_notification,
                context);
        statusBuilder.setTicker(notificationTitle);
        if (largeIcon != null) {
            statusBuilder.setLargeIcon(largeIcon);
        }

        // Only completed clips, with a progress of 100 or more, get high priority.
        if (clipNotification.clip.getProgress() >= 100) {
            LoginNotifications.applyHighPriority(statusBuilder, context);
        }

        // Broadcast for the details action and a click on the notification
        Intent dismissIntent = NotificationDismissBroadcastReceiver.buildDismissIntent(context, clipNotification.clip);
        // Request code 1001 keeps this PendingIntent apart from the delete intent below, which
        // uses 1000. FLAG_CANCEL_CURRENT replaces any earlier one, so it carries this clip.
        PendingIntent contentIntent = PendingIntent.getBroadcast(context, 1001, dismissIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        Clip clip = clipNotification.clip;
        // The same broadcast serves both the details action and, further down, a click on the
        // notification body.
        statusBuilder.addAction(R.drawable.ic_info_outline_white_24px,
                context.getText(R.string.details),
                contentIntent);

        ClipFormat clipFormat = clip.getPreview();
        String type = clip.getPreview().type;
        ClipFormat phoneFormat = NotificationActionActivity.findClipPart(clip, "PHONE_NUMBER");
        ClipFormat urlFormat = NotificationActionActivity.findClipPart(clip, "URL");
        ClipFormat emailFormat = NotificationActionActivity.findClipPart(clip, "EMAIL_ADDRESS");
        // At most one of these four actions is added, in this priority: URL, contact, phone
        // number, email. A clip with both a URL and a phone number only gets the open-page action.
        if (urlFormat != null) {
            PendingIntent actionIntent = NotificationActionActivity.buildActionPendingIntent(context, "url", clip);
            statusBuilder.addAction(R.drawable.ic_language_white_24px, context.getText(R.string.openPage), actionIntent);
        } else if (type.equals("CONTACT")) {
            PendingIntent actionIntent = NotificationActionActivity.buildActionPendingIntent(context, "addContact", clip);
            statusBuilder.addAction(R.drawable.ic_person_add_white_24px, context.getText(R.string.addContact), actionIntent);
        } else if (phoneFormat != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            PendingIntent actionIntent = NotificationActionActivity.buildActionPendingIntent(context, "dialNumber", clip);
            statusBuilder.addAction(R.drawable.ic_phone_white_24px, context.getText(R.string.dial), actionIntent);
        } else if (emailFormat != null) {
            PendingIntent actionIntent = NotificationActionActivity.buildActionPendingIntent(context, "sendEmail", clip);
            statusBuilder.addAction(R.drawable.ic_email_white_24px, context.getText(R.string.email), actionIntent);
        }
        // Saving needs both a saveable format and a completed copy. The format's saveAction info
        // can replace the label.
        if (clipFormat.isSaveable() && clip.getProgress() >= 100) {
            PendingIntent actionIntent = NotificationActionActivity.buildActionPendingIntent(context, "save", clip);
            statusBuilder.addAction(R.drawable.ic_save_white_24px,
                    clipFormat.getInfoOrDefault("saveAction", context.getString(R.string.save)),
                    actionIntent);
        }

        // The copy action is offered only when isDue reports true for this context.
        if (clipNotification.isDue(context)) {
            statusBuilder.addAction(R.drawable.ic_content_copy_white_24px,
                    clipFormat.getInfoOrDefault("copyTextAction", context.getString(android.R.string.copy)),
                    NotificationActionActivity.buildActionPendingIntent(context, "copyToClipboard", clip));
        }

        statusBuilder.setContentIntent(contentIntent);

        Intent notificationDeleteIntent = NotificationDismissBroadcastReceiver.createBroadcastIntent(
                clipNotification.clip.getId());
        PendingIntent notificationDeletePendingIntent = PendingIntent.getBroadcast(context, 1000,
                notificationDeleteIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        // Swiping the notification away sends a broadcast carrying the clip id.
        statusBuilder.setDeleteIntent(notificationDeletePendingIntent);
        // Progress below 100 shows a determinate bar out of 100. A max of 0 removes the bar.
        if (clipNotification.clip.getProgress() < 100) {
            // Example: progress 40 fills the bar to 40 of 100.
            statusBuilder.setProgress(100, clipNotification.clip.getProgress(), false);
        } else {
            statusBuilder.setProgress(0, 0, false);
        }

        return statusBuilder;
    }

    /**
     * Expanded text layout with the full clip text and title. The summary says copied to clipboard
     * when the clip is dismissed, otherwise copied to account when that applies.
     */
    final NotificationCompat.Style buildTextStyle(ClipNotification clipNotification) {
        NotificationCompat.BigTextStyle textStyle = new NotificationCompat.BigTextStyle();
        textStyle.bigText(getClipText(clipNotification));
        textStyle.setBigContentTitle(clipNotification.clip.getPreview().title);
        if (clipNotification.dismissed) {
            textStyle.setSummaryText(context.getText(R.string.copied_to_clipboard));
        } else if (isCopiedToAccount(clipNotification)) {
            textStyle.setSummaryText(context.getString(R.string.copiedToAccount));
        }
        return textStyle;
    }

    /**
     * Pending progress text wins. Otherwise the description is used, and failing that the
     * localized type description from formatInfo.
     */
    private String getClipText(ClipNotification clipNotification) {
        String pendingText = getPendingText(clipNotification);
        if (pendingText != null) {
            return pendingText;
        }

        String notificationText;
        ClipFormat clipFormat = clipNotification.clip.getPreview();
        if (!Strings.isNullOrEmpty(clipFormat.description)) {
            notificationText = Strings.nullToEmpty(clipFormat.description);
        } else {
            // formatInfo is keyed by type, and each entry maps info keys such as description to
            // localized text.
            Map<String, String> localizedType = clipFormat.formatInfo.get(clipFormat.type);
            if (localizedType == null) {
                Log.e("Format", clipFormat.type + " not found in formatInfo map");
                // An unknown type logs an error and leaves the collapsed text empty rather than
                // failing.
                notificationText = "";
            } else {
                notificationText = localizedType.get("description");
            }
        }
        return notificationText;
    }

    final String getPendingText(ClipNotification clipNotification) {
        // Progress text while the copy is incomplete; null once it has completed
        String notificationText;
        // Example: progress 60 from another device with a client name set yields the known-device
        // text with that name; progress 100 returns null.
        if (clipNotification.clip.getProgress() < 100) {
            if (clipNotification.isOwnDevice()) {
                notificationText = context.getString(R.string.copyingToAccount);
            } else {
                String copySource = clipNotification.clip.getClientName();
                if (copySource != null) {
                    notificationText = context.getString(R.string.copyPendingKnownDevice, copySource);
                } else {
                    notificationText = context.getString(R.string.copyPending);
                }
            }
        } else {
            notificationText = null;
        }
        return notificationText;
    }

    /**
     * True only for clips from this device that are not keywords and whose copy has completed.
     */
    static boolean isCopiedToAccount(ClipNotification clipNotification) {
        return clipNotification.isOwnDevice() && !clipNotification.isKeyword() && clipNotification.clip.getProgress() >= 100;
    }

    /**
     * Private preference file holding the id and date of the last notified clip.
     */
    public final SharedPreferences getPreferences() {
        // Renaming the file drops the stored clip id and date, so the next
        // clip always notifies.
        return context.getSharedPreferences("OnlineCopyNotificationManager", Context.MODE_PRIVATE);
    }
}
