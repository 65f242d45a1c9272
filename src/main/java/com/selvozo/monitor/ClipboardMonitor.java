/*
 * Watches the system clipboard and sorts each change by the first item's text. Null or empty text
 * only sends a debug log to the server. Text that ClipboardStore recognises as hidden deletes its
 * stored row. Text equal to the latest stored clip is uploaded as a double copy if it arrives 1 to
 * 20 seconds after the last new copy. Any other text is stored, shown by the copy notifier, and
 * resets lastCopyTime, which the listener reads and writes through the outer instance. The
 * logClipEvent overloads turn a clip into a JSON summary and send it to "/debugcopy".
 */
package com.selvozo.monitor;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import org.joda.time.DateTime;
import org.joda.time.Seconds;

import com.selvozo.analytics.AnalyticsEvent;
import com.selvozo.analytics.TrackerName;
import com.selvozo.app.App;
import com.selvozo.common.FileUtils;
import com.selvozo.common.TimestampFormatter;
import com.selvozo.common.items.TextClip;
import com.selvozo.common.json.NetworkRequest;
import com.selvozo.common.json.ResultHandler;
import com.selvozo.common.json.UrlHelper;
import com.selvozo.connection.AndroidHttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for clipboard modifications and notifies
 * {@link ClipCopyNotifier}
 */
@SuppressLint("NewApi")
public final class ClipboardMonitor {
    // Time window in which a repeated copy of the latest clip counts as a double copy
    static final long doubleCopyMinMillis = Seconds.ONE.toStandardDuration().getMillis();
    /**
     * The window is inclusive at both ends and runs from 1000 ms to 20000 ms.
     */
    static final long doubleCopyMaxMillis = Seconds.seconds(20).toStandardDuration().getMillis();
    /**
     * A null reason leaves the "reason" key out of the logged JSON.
     */
    static final String defaultReason = null;
    /**
     * A null source leaves the "source" key out of the logged JSON.
     */
    private static final String defaultSource = null;
	/**
	 * Shows each newly stored clip text.
	 */
	final ClipCopyNotifier copyNotifier;

	public ClipboardMonitor(Context context) {
        // The listener reads clipboardManager, context, lastCopyTime and copyNotifier through the
        // outer instance each time it runs, not when it is created.
        clipChangedListener = new ClipboardManager.OnPrimaryClipChangedListener() {
            @Override
            public final void onPrimaryClipChanged() {
                ClipboardMonitor monitor = ClipboardMonitor.this;
                ClipboardManager clipboard = monitor.clipboardManager;
                ClipData clip = clipboard.getPrimaryClip();
                if (clip != null) {
                    new StringBuilder("Clip item count: ").append(clip.getItemCount());
                    new StringBuilder("Clip description: ").append(clip.getDescription());
                    new StringBuilder("Current thread: ").append(Thread.currentThread().getName());
                    for (int i = 0; i < clip.getItemCount(); i++) {
                        ClipData.Item item = clip.getItemAt(i);
                        new StringBuilder("Clip text: ").append(item.getText());
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            new StringBuilder("Clip html: ").append(item.getHtmlText());
                        }
                        new StringBuilder("Clip uri: ").append(item.getUri());
                        new StringBuilder("Clip intent ").append(item.getIntent());
                        new StringBuilder("Clip coerced to text: ").append(item.coerceToText(monitor.context));
                    }

                    // One timestamp serves both the logged time and the interval, so the two
                    // agree.
                    DateTime now = DateTime.now();
                    // lastCopyTime starts at 0, so before the first new copy this is the whole
                    // epoch time in milliseconds, far above 20000, and a duplicate of the stored
                    // clip cannot count as a double copy yet.
                    long timeSinceLastCopy = now.getMillis() - monitor.lastCopyTime;
                    // Only the first item decides the branch. The four-argument overload puts the
                    // text into "reason" and sends no source.
                    if (clip.getItemAt(0).getText() == null) {
                        logClipEvent(clip, now, "null clip text", timeSinceLastCopy);
                    } else {
                        String clipText = clip.getItemAt(0).getText().toString();
                        if (clipText.isEmpty()) {
                            logClipEvent(clip, now, "empty copy", timeSinceLastCopy);
                        } else if (ClipboardStore.containsHiddenContent(clipText)) {
                            // Hidden text is neither stored nor shown; instead the matching stored
                            // row is removed.
                            new StringBuilder("hidden copy detected: \"").append(clipText)
                                    .append("\" - removing from content provider");
                            Context context = monitor.context;
                            String clipId = ClipboardStore.findHiddenClipId(context, clipText);
                            // An empty id skips the delete.
                            if (clipId.length() != 0) {
                                // The id is passed as a selection argument bound to "_id=?".
                                context.getContentResolver().delete(ClipboardStore.Clips.CONTENT_URI, "_id=?", new String[] { clipId });
                            }
                        } else {
                            Context context = monitor.context;
                            // Both sides are trimmed, so "abc " matches a stored "abc".
                            if (clipText.trim().equals(ClipboardStore.getLatestContent(context).trim())) {
                                // Same text as the latest stored clip: only a copy inside the time window counts
                                if (timeSinceLastCopy >= doubleCopyMinMillis && timeSinceLastCopy <= doubleCopyMaxMillis) {
                                    // lastCopyTime is not updated here, so every repeat inside the
                                    // window is timed from the same first copy. For example,
                                    // copies at 0 s, 5 s and 10 s store the text once and then
                                    // upload it twice.
                                    logClipEvent(clip, now, "doublecopy", defaultReason, timeSinceLastCopy);
                                    // The same TextClip is passed to analytics and then uploaded.
                                    TextClip action = new TextClip.TextClipBuilder(clipText, new TimestampFormatter()).build();
                                    AnalyticsEvent.CLIP_UPLOAD_VIA_DOUBLE_COPY.sendAction(TrackerName.APP, action);
                                    // The failure notifier gets the application context, and
                                    // "doublecopy" is passed as the upload label.
                                    action.upload(AndroidHttpRequest.getFactory(), new UploadFailureNotifier(action, App.getContext()), new FileUtils(), "doublecopy");
                                }
                            } else {
                                // Only text that differs from the latest stored clip resets the
                                // clock, is stored and is offered by the copy notifier.
                                monitor.lastCopyTime = now.getMillis();
                                // A new text is stored before the notifier shows it.
                                ClipboardStore.insertClip(clipText, monitor.context, true);
                                monitor.copyNotifier.show(clipText);
                            }
                        }
                    }
                }
            }
        };
        // Stale hidden entries are cleared before the listener is registered.
        ClipboardStore.deleteStaleHidden(context);
        this.context = context;
        clipboardManager = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
        // From this point on, every primary clip change runs the listener above on this instance.
        clipboardManager.addPrimaryClipChangedListener(clipChangedListener);
        copyNotifier = new ClipCopyNotifier(context);
    }

    /**
     * Logs debugging information about a ClipData event to the server
     * @param clip The clip that is to be logged
     * @param now Timestamp to attach to the log
     * @param source Specifies what monitor generated the event
     */
    public static void logClipEvent(ClipData clip, DateTime now, String source) {
        // Passing -1 omits "timeSinceLastCopy", and the reason is null.
        logClipEvent(clip, now, source, defaultReason, -1);
    }

    public static void logClipEvent(ClipData clip, DateTime now, String reason, long timeSinceLastCopy) {
        // Sends a reason with no source, the reverse of the three-argument overload.
        logClipEvent(clip, now, defaultSource, reason, timeSinceLastCopy);
    }

    /**
     * All three overloads end here. Only a clip with exactly one item carrying no text, URI,
     * intent or HTML is skipped. Before Jelly Bean, HTML is not checked.
     */
    public static void logClipEvent(ClipData clip, DateTime now, String source, String reason, long timeSinceLastCopy) {
        // Only a single item without any content is skipped
        boolean logClip = true;
        if (clip.getItemCount() == 1) {
            ClipData.Item item = clip.getItemAt(0);
            if (item.getText() == null && item.getUri() == null && item.getIntent() == null
                    && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN || item.getHtmlText() == null)) {
                logClip = false;
            }
        }

        if (logClip) {
            JSONObject clipJson = new JSONObject();
            try {
                if (source != null) {
                    clipJson.put("source", source);
                }
                if (reason != null) {
                    clipJson.put("reason", reason);
                }
                // Joda's toString gives the timestamp in ISO 8601 form.
                clipJson.put("timestamp", now.toString());
                // -1 is the marker for "no interval".
                if (timeSinceLastCopy != -1) {
                    // The interval is stored as text with a unit, so 1500 becomes "1500ms".
                    clipJson.put("timeSinceLastCopy", timeSinceLastCopy + "ms");
                }
                clipJson.put("itemCount", clip.getItemCount());
                clipJson.put("description", clip.getDescription());
                clipJson.put("thread", Thread.currentThread().getName());
                for (int i = 0; i < clip.getItemCount(); i++) {
                    ClipData.Item item = clip.getItemAt(i);
                    if (item.getText() != null) {
                        // Only the length of the text is logged, under a key built from the item
                        // index such as "string0". HTML is handled the same way.
                        clipJson.put("string" + i, item.getText().toString().length());
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && item.getHtmlText() != null) {
                        clipJson.put("html" + i, item.getHtmlText().length());
                    }
                    if (item.getUri() != null) {
                        // URIs and intents are logged in full, with intents in intent: scheme
                        // form.
                        clipJson.put("uri" + i, item.getUri().toString());
                    }
                    if (item.getIntent() != null) {
                        clipJson.put("intent" + i, item.getIntent().toUri(android.content.Intent.URI_INTENT_SCHEME));
                    }
                }
            } catch (JSONException e) {
                Log.e("ModernClipboardChangeListener", "Error generating clipboard debug string", e);
                // If building the JSON fails, nothing is sent.
                return;
            }
            NetworkRequest request = new AndroidHttpRequest();
            // The JSON summary travels in a "content" request header, not in the body.
            request.setHeader("content", clipJson.toString());
            // The result is not acted on: success and progress are empty, and failure only builds a
            // string.
            request.fetch(UrlHelper.toAbsoluteUrl("/debugcopy"), new ResultHandler() {
                @Override
                public final void onSuccess(UrlHelper.DownloadStatus status, NetworkRequest request) {}

                @Override
                public final void onFailure(UrlHelper.DownloadStatus status, NetworkRequest request) {
                    new StringBuilder("Failed to send copy debug log: ").append(status);
                }

                @Override
                public final void onProgress(UrlHelper.DownloadStatus status, NetworkRequest request) {}
            });
        }
    }

	final ClipboardManager clipboardManager;
	final ClipboardManager.OnPrimaryClipChangedListener clipChangedListener;
	/**
	 * Used for ClipboardStore calls, the content resolver and coerceToText.
	 */
	final Context context;
	/** Timestamp of the last clip that was added locally (not timestamp of the last clip that was synced or in the history) */
	long lastCopyTime = 0;
}
