/*
 * Turns a fetched clip into a notification. A network request reports to a NewClipHandler or an
 * UpdatedClipHandler. Both run the body through parseClip with the ClipMeta they were built with,
 * then hand any result to the NotificationHelper they were given. New clips go through
 * showNotification and changed clips through notifyClip. Results are taken on success and also on
 * progress updates while copying, so one clip can reach the notifier more than once.
 */
package com.selvozo.monitor;

import android.content.Context;
import android.util.Log;

import com.selvozo.common.ClipNotification;
import com.selvozo.common.NotificationHelper;
import com.selvozo.common.json.Clip;
import com.selvozo.common.json.ClipMeta;
import com.selvozo.common.json.JsonHelper;
import com.selvozo.common.json.NetworkRequest;
import com.selvozo.common.json.ResultHandler;
import com.selvozo.common.json.UrlHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/** Fetches the clips that push messages name and shows or updates their notification. */
public final class ClipFetchHandler {
    private static final String TAG = ClipFetchHandler.class.getName();
    final Context context;
    final NotificationHelper clipNotifier;
    /** The fetch of the latest new clip, kept so that the next message can cancel it. */
    NetworkRequest newClipRequest;
    /** The fetch of the latest updated clip, kept so that the next message can cancel it. */
    NetworkRequest updatedClipRequest;

    public ClipFetchHandler(Context context) {
        this.context = context;
        // One NotificationHelper per instance, built from the same context, for the handlers to
        // share.
        this.clipNotifier = new NotificationHelper(context);
    }

    /** Parses the fetched clip; null when the answer is not a clip. */
    static ClipNotification parseClip(NetworkRequest request, ClipMeta meta) {
        try {
            Clip clip = JsonHelper.parseClip(request.getBodyText(), new HashMap<String, Map<String, String>>());
            // A parse that finds no clip also yields null, never a notification wrapping an empty
            // clip.
            return clip == null ? null : new ClipNotification(clip, meta);
        } catch (JSONException e) {
            Log.e(TAG, "JsonException parsing fetched clip", e);
            return null;
        }
    }

    /** Shows the notification of a new clip. */
    final class NewClipHandler implements ResultHandler {
        private final NotificationHelper notifier;
        private final ClipMeta meta;

        NewClipHandler(Context context, NotificationHelper notifier, ClipMeta meta) {
            this.notifier = notifier;
            this.meta = meta;
        }

        @Override
        public final void onSuccess(UrlHelper.DownloadStatus status, NetworkRequest request) {
            // Bodies that are not JSON are ignored, so such an answer shows nothing.
            if (request.isJson()) {
                showNotification(parseClip(request, meta));
            }
        }

        /**
         * A failed fetch does nothing, so any notification already shown stays as it was.
         */
        @Override
        public final void onFailure(UrlHelper.DownloadStatus status, NetworkRequest request) {
        }

        @Override
        public final void onProgress(UrlHelper.DownloadStatus status, NetworkRequest request) {
            // A clip still being copied comes back as a progress update; it is shown with its progress.
            if (status == UrlHelper.DownloadStatus.COPYING_IN_PROGRESS) {
                showNotification(parseClip(request, meta));
            }
        }

        /**
         * A null from parseClip is dropped here, so the notifier only ever receives a parsed clip.
         */
        private void showNotification(ClipNotification clipNotification) {
            if (clipNotification != null) {
                notifier.showNotification(clipNotification);
            }
        }
    }

    /** Updates the notification of a changed clip. */
    static final class UpdatedClipHandler implements ResultHandler {
        private final NotificationHelper notifier;
        private final ClipMeta meta;

        UpdatedClipHandler(Context context, NotificationHelper notifier, ClipMeta meta) {
            this.notifier = notifier;
            this.meta = meta;
        }

        @Override
        public final void onSuccess(UrlHelper.DownloadStatus status, NetworkRequest request) {
            if (request.isJson()) {
                notifyClip(parseClip(request, meta));
            }
        }

        @Override
        public final void onFailure(UrlHelper.DownloadStatus status, NetworkRequest request) {
        }

        @Override
        public final void onProgress(UrlHelper.DownloadStatus status, NetworkRequest request) {
            // Same rule as NewClipHandler: a copy still in progress updates the notification, and
            // other progress updates are ignored.
            if (status == UrlHelper.DownloadStatus.COPYING_IN_PROGRESS) {
                notifyClip(parseClip(request, meta));
            }
        }

        private void notifyClip(ClipNotification clipNotification) {
            if (clipNotification != null) {
                notifier.notifyClip(clipNotification);
            }
        }
    }
}
