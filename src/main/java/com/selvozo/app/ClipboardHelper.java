/*
 * Writes text to the system clipboard and reports the outcome through a Callback.
 * copyReferenceFormat either copies a clip's original text directly or first downloads it over
 * HTTP. The two Callback implementations either toast the result or update the clip's
 * notification. Every write goes through copyToClipboard, which marks the text as hidden in
 * ClipboardStore before the clip is set.
 */
package com.selvozo.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.selvozo.common.ClipNotification;
import com.selvozo.common.ToastHelper;
import com.selvozo.common.json.Clip;
import com.selvozo.common.json.ClipFormat;
import com.selvozo.common.json.NetworkRequest;
import com.selvozo.common.json.ResultHandler;
import com.selvozo.common.json.UrlHelper;
import com.selvozo.connection.AndroidHttpRequest;
import com.selvozo.monitor.ClipNotificationManager;
import com.selvozo.monitor.ClipboardStore;

/**
 * Puts text on the system clipboard. The app's own writes are marked hidden first, so the
 * clipboard monitor keeps them out of the local copy history.
 */
public final class ClipboardHelper {

    /**
     * Told whether a clip's text reached the clipboard.
     */
    public interface Callback {
        void onCopied();

        void onFailure(UrlHelper.DownloadStatus status);
    }

    /**
     * Toasts the outcome.
     */
    public static class ToastCallback implements Callback {
        private final Context context;

        public ToastCallback(Context context) {
            this.context = context;
        }

        @Override
        public void onCopied() {
            // A success toast only; no clip or notification is touched.
            ToastHelper.showToastRes(R.string.copied_to_clipboard, context);
        }

        @Override
        public void onFailure(UrlHelper.DownloadStatus status) {
            ToastHelper.showToastRes(R.string.jsonRequestFailed, context);
        }
    }

    /**
     * Marks the clip's notification as copied to the clipboard and shows it again.
     */
    public static class CopyCallback implements Callback {
        private final Context context;
        private final ClipNotificationManager notifier;
        private final ClipNotification clip;

        public CopyCallback(Context context, ClipNotificationManager notifier, ClipNotification clip) {
            this.context = context;
            this.notifier = notifier;
            this.clip = clip;
        }

        @Override
        public void onCopied() {
            // This sets the clip's dismissed flag and then passes the same object to
            // showClipUpdate, so the notification is redrawn from that changed state.
            clip.dismissed = true;
            notifier.showClipUpdate(clip);
        }

        @Override
        public void onFailure(UrlHelper.DownloadStatus status) {
            ToastHelper.showPrefixedRes(R.string.jsonRequestFailed, context);
        }
    }

    public static void copyToClipboard(String text) {
        // The text is marked before it reaches the clipboard, so the monitor already finds it
        // hidden when the clip change arrives. App.getContext must be set already, which
        // App.onCreate ensures.
        ClipboardStore.addHiddenContent(text);
        ClipboardManager clipboard = (ClipboardManager) App.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
    }

    /**
     * Copies the clip's original format. When it is a reference, the text is fetched from its url
     * first.
     */
    public static void copyReferenceFormat(Clip clip, final Callback callback) {
        final ClipFormat original = clip.getOriginal();
        // A reference format holds a url, possibly relative, in content, so the text itself has to
        // be fetched before it can be copied.
        if (original.isRef) {
            new AndroidHttpRequest().fetch(UrlHelper.toAbsoluteUrl(original.content), new ResultHandler() {
                @Override
                public void onSuccess(UrlHelper.DownloadStatus status, NetworkRequest request) {
                    // NOT_LOGGED_IN is treated as a failure even when it arrives through
                    // onSuccess, so the fetched body, such as a sign-in page, is never copied.
                    if (status == UrlHelper.DownloadStatus.NOT_LOGGED_IN) {
                        callback.onFailure(status);
                    } else {
                        // The whole response body, decoded with the request's charset, becomes the
                        // clipboard text.
                        copyToClipboard(request.getBodyText());
                        callback.onCopied();
                    }
                }

                @Override
                public void onFailure(UrlHelper.DownloadStatus status, NetworkRequest request) {
                    callback.onFailure(status);
                }

                @Override
                public void onProgress(UrlHelper.DownloadStatus status, NetworkRequest request) {
                    // Progress updates also reach callback.onFailure, so a callback can be told of
                    // failure more than once for a single request.
                    callback.onFailure(status);
                }
            });
        } else {
            // The copy happens inline here, and onCopied runs before this method returns.
            copyToClipboard(original.content);
            callback.onCopied();
        }
    }
}
