/*
 * Uploads the current clipboard contents when a copy-notification broadcast arrives. The first
 * item of the primary clip becomes an HTML clip if it has HTML, otherwise a text clip; an empty
 * clipboard only shows a toast. Before posting, the clip event is logged and an analytics action
 * is sent, chosen by the isNotificationCopy extra.
 */
package com.selvozo.monitor;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.selvozo.analytics.AnalyticsEvent;
import com.selvozo.analytics.TrackerName;
import com.selvozo.app.R;
import com.selvozo.common.TimestampFormatter;
import com.selvozo.common.ToastHelper;
import com.selvozo.common.items.BaseClip;
import com.selvozo.common.items.HtmlClip;
import com.selvozo.common.items.TextClip;
import com.selvozo.common.json.PostingHelper;
import com.selvozo.connection.AndroidHttpRequest;
import com.google.common.base.Strings;

import java.util.Date;

/** Broadcast receiver for processing copy notification requests. */
public class CopyNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ClipboardManager clipBoardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipBoardManager.getPrimaryClip();
        BaseClip clipboardContents = null;
        if (clip == null || clip.getItemCount() == 0) {
            // not much we can do here!
        } else {
            // Only the first item of a multi-item clip is used.
            ClipData.Item item = clip.getItemAt(0);
            String text = item.getText() == null ? null : item.getText().toString();
            String html = null;
            // getHtmlText exists only from Jelly Bean on; on older versions html stays null and
            // the text path is taken.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                html = item.getHtmlText();
            }
            // HTML wins over text: an item with HTML and text "hi" becomes an HtmlClip holding
            // both, a text-only "hi" becomes a TextClip, and an item with neither stays null and
            // gets the toast.
            if (!Strings.isNullOrEmpty(html)) {
                clipboardContents = new HtmlClip(new Date().getTime(), html, text, new TimestampFormatter());
            } else if (!Strings.isNullOrEmpty(text)) {
                clipboardContents = new TextClip.TextClipBuilder(text, new TimestampFormatter()).build();
            }
        }

        if (clipboardContents == null) {
            ToastHelper.showPrefixedRes(R.string.clipNoData, context);
        } else {
            ClipboardMonitor.logClipEvent(clip, org.joda.time.DateTime.now(), "copynotification");
            // The extra defaults to false, so a broadcast without it is counted as a
            // floating-action-button upload.
            if (intent.getBooleanExtra("isNotificationCopy", false)) {
                AnalyticsEvent.CLIP_UPLOAD_FROM_NOTIFICATION_CLICK.sendAction(TrackerName.APP, clipboardContents);
            } else {
                AnalyticsEvent.CLIP_UPLOAD_FROM_FLOATING_ACTION_BUTTON.sendAction(TrackerName.APP, clipboardContents);
            }
            // The UploadFailureNotifier receives the clip and context so it can report a failed
            // post.
            PostingHelper.postCopy(new AndroidHttpRequest(), new UploadFailureNotifier(clipboardContents, context), clipboardContents, "copynotification");
        }
    }
}
