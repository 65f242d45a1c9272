/*
 * Carries out one clip-notification action in a short-lived activity. buildActionPendingIntent
 * puts the clip into a bundle under "clipExtra" and uses the action name as the intent action;
 * onCreate rebuilds the clip, performs the matching action, cancels the clip notification, and
 * usually finishes at once. For addContact, the activity stays open until onActivityResult deletes
 * the shared vCard and finishes.
 */
package com.selvozo.monitor;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.selvozo.analytics.AnalyticsCategory;
import com.selvozo.analytics.AnalyticsEvent;
import com.selvozo.analytics.TrackerName;
import com.selvozo.app.ClipboardHelper;
import com.selvozo.app.R;
import com.selvozo.common.ActivityUtils;
import com.selvozo.common.ClipBundleConverter;
import com.selvozo.common.ContactHelper;
import com.selvozo.common.LinkHelper;
import com.selvozo.common.json.Clip;
import com.selvozo.common.json.ClipFormat;
import com.selvozo.common.json.UrlHelper;
import com.selvozo.onlinecopies.FileDownloader;
import com.google.common.base.Preconditions;

import java.util.List;

/**
 * A trampoline activity that performs one notification action, cancels the clip notification and
 * finishes at once (addContact once the contacts app returns).
 */
public class NotificationActionActivity extends Activity {
    private static final String TAG = NotificationActionActivity.class.getName();

    /**
     * Set in onCreate for addContact and read in onActivityResult to delete the vCard written
     * under that name.
     */
    private String contactName;

    /** Returns a {@link PendingIntent} for performing the given action on a notification. */
    public static PendingIntent buildActionPendingIntent(
            Context context,
            String action,
            Clip clip) {

        Intent intent = new Intent(context, NotificationActionActivity.class);

        intent.putExtra("clipExtra", ClipBundleConverter.toBundle(clip));
        // NEW_TASK is needed to start an activity from outside an activity context, and
        // CLEAR_TASK, which only works together with it, clears any existing task first.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setAction(action);

        // Pending intents that differ only in extras match each other, so FLAG_CANCEL_CURRENT
        // replaces an earlier one for the same action with one carrying this clip; intents with
        // different actions stay separate.
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /** Returns the clip's preview if it has the given format type, otherwise the
     *  clip's only format of that type, or null if there is not exactly one.
     */
    public static ClipFormat findClipPart(Clip clip, String format) {
        // For example, a preview of type "URL" is returned as is; a "TEXT" preview with exactly
        // one "URL" format returns that format; zero or two URL formats return null.
        ClipFormat clipFormat = clip.getPreview();
        if (!clipFormat.type.equals(format)) {
            List<ClipFormat> formats = clip.getFormats().get(format);
            if ((formats != null) && (formats.size() == 1)) {
                clipFormat = formats.get(0);
            } else {
                clipFormat = null;
            }
        }
        return clipFormat;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String action = getIntent().getAction();
        Bundle bundledClip = getIntent().getBundleExtra("clipExtra");
        // Both checks throw NullPointerException if the activity is started without an action or a
        // bundled clip.
        Preconditions.checkNotNull(action);
        Preconditions.checkNotNull(bundledClip);

        Clip clip = ClipBundleConverter.fromBundle(bundledClip);
        // addContact and save use the preview directly; url, dialNumber and sendEmail replace it
        // with the result of findClipPart.
        ClipFormat clipFormat = clip.getPreview();

        if (action.equals("addContact")) {
            AnalyticsEvent.CLIP_ADD_CONTACT_CLICKED.sendWithSource(TrackerName.APP, null, AnalyticsCategory.UI_NOTIFICATION);
            contactName = clipFormat.title;
            ContactHelper.shareVcard(clipFormat.content, contactName, this);
        } else if (action.equals("save")) {
            AnalyticsEvent.CLIP_SAVED.sendWithSource(TrackerName.APP, null, AnalyticsCategory.UI_NOTIFICATION);
            FileDownloader.enqueueDownload(UrlHelper.toAbsoluteUrl(clipFormat.content), this);
        } else if (action.equals("url")) {
            AnalyticsEvent.CLIP_OPEN_URL_CLICKED.sendWithSource(TrackerName.APP, null, AnalyticsCategory.UI_NOTIFICATION);
            clipFormat = findClipPart(clip, "URL");
            // With no unique URL part, nothing opens, but the notification is still cancelled and
            // the activity finishes.
            if (clipFormat != null) {
                LinkHelper.openUrl(this, clipFormat.content);
            }
        } else if (action.equals("dialNumber")) {
            AnalyticsEvent.CLIP_DIAL_CLICKED.sendWithSource(TrackerName.APP, null, AnalyticsCategory.UI_NOTIFICATION);
            clipFormat = findClipPart(clip, "PHONE_NUMBER");
            if (clipFormat != null) {
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                // The number is used as it is in a tel: URI, and ACTION_DIAL only fills in the
                // dialler without placing the call.
                callIntent.setData(Uri.parse("tel:" + clipFormat.content));
                ActivityUtils.startActivityFromResource(callIntent, R.string.couldNotOpenDialler, this);
            }
        } else if (action.equals("sendEmail")) {
            AnalyticsEvent.CLIP_SEND_EMAIL_CLICKED.sendWithSource(TrackerName.APP, null, AnalyticsCategory.UI_NOTIFICATION);
            clipFormat = findClipPart(clip, "EMAIL_ADDRESS");
            if (clipFormat != null) {
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.parse("mailto:" + clipFormat.content));
                ActivityUtils.startActivityFromResource(emailIntent, R.string.couldNotSendEmail, this);
            }
        } else if (action.equals("copyToClipboard")) {
            AnalyticsEvent.CLIP_COPY.sendWithSource(TrackerName.APP, null, AnalyticsCategory.UI_NOTIFICATION);
            ClipboardHelper.copyReferenceFormat(clip, new ClipboardHelper.ToastCallback(this));
        }

        // The notification is cancelled for every action, including an unrecognised one. The
        // activity finishes now, except for addContact, which finishes in onActivityResult.
        new ClipNotificationManager(this).cancelNotification();
        if (!action.equals("addContact")) {
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of sharing the contact's vCard.
        if (requestCode == 25661) {
            ContactHelper.deleteVcard(contactName, this);
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
