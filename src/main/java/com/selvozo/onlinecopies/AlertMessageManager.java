/*
 * Turns a parsed AlertMessage into a visible alert in an AlertViewHolder. loadAlertImage either
 * goes straight to showAlert or downloads the image first. The downloaded bytes are decoded off
 * the UI thread in decodeAndShowAlert and then passed to showAlert, and a failed download shows
 * the alert without an image. showAlert fills the text, subtext, optional image and a single
 * action button, then clears the inProgress flag shared with AlertCheckHandler. The button's click
 * listener runs the action and routes its outcome through AlertMessageActions.
 */
package com.selvozo.onlinecopies;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;
import android.view.View;

import com.selvozo.analytics.AnalyticsEvent;
import com.selvozo.analytics.TrackerName;
import com.selvozo.app.R;
import com.selvozo.app.WebPageActivity;
import com.selvozo.common.LinkHelper;
import com.selvozo.common.TaskRunner;
import com.selvozo.common.ToastHelper;
import com.selvozo.common.json.ApiAction;
import com.selvozo.common.json.ClipCallback;
import com.selvozo.common.json.AlertMessage;
import com.selvozo.common.json.NetworkRequest;
import com.selvozo.common.json.RequestSource;
import com.selvozo.common.json.ResultHandler;
import com.selvozo.common.json.UrlHelper;
import com.selvozo.common.postdata.PostData;
import com.selvozo.connection.AndroidHttpRequest;
import com.selvozo.connection.CachingHttpRequest;
import com.selvozo.image.BitmapDecoder;
import com.google.common.base.Strings;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Coordinate generating the alert message in the background whilst showing to the user.
 */
public class AlertMessageManager {
    static final String TAG = AlertMessageManager.class.getName();
    /**
     * Shared with AlertCheckHandler: cleared whenever a check ends, whether the alert is shown or
     * the check fails.
     */
    final AtomicBoolean inProgress;
    final AlertViewHolder view;
    private final Context context;

    public AlertMessageManager(final Context context, final AlertViewHolder view) {
        this.context = context;
        this.inProgress = new AtomicBoolean(false);
        this.view = view;
    }

    final void showAlert(final AlertMessage message, final Bitmap bitmap) {
        final AlertAction action;
        // only the first action is shown
        if (!message.actions.isEmpty()) {
            final ApiAction firstAction = message.actions.get(0);
            // The listener captures this message and action; each showAlert call replaces the
            // button's listener, so a click always runs the most recently shown alert's action.
            action = new AlertAction(firstAction.label, new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    AnalyticsEvent.ALERT_MESSAGE_ACTIONED.sendWithLabel(TrackerName.APP, message.id);
                    final ApiAction apiAction = firstAction;
                    final RequestSource requestSource = AndroidHttpRequest.getFactory();
                    // A fresh callback is made on each click, bound to the manager's context, so
                    // toasts and launches use that context.
                    final ClipCallback callback = new AlertMessageActions(context);
                    // API runs an HTTP call using the action's method, WEBVIEW opens an in-app
                    // page, and SYSTEM opens the browser. An unknown type or method, or a null
                    // method, ends in onActionFailed's failure toast. Methods match case-insensitively,
                    // types case-sensitively.
                    if (apiAction.type.equals("API")) {
                        final String url = UrlHelper.toAbsoluteUrl(apiAction.url);
                        final NetworkRequest request = requestSource.getSecondary();
                        // The observer is given the callback and the action label so it can report
                        // the API call's result.
                        final ApiAction.ActionObserver handler = new ApiAction.ActionObserver(callback, apiAction.label);
                        if (apiAction.method == null) {
                            Log.e("AlertMessageAction", "method is null on an API action, cannot perform");
                            callback.onActionFailed();
                        } else if (apiAction.method.equalsIgnoreCase("GET")) {
                            request.fetch(url, handler);
                        } else if (apiAction.method.equalsIgnoreCase("POST")) {
                            request.fetchWithOptions(url, handler, PostData.EMPTY);
                        } else if (apiAction.method.equalsIgnoreCase("PUT")) {
                            request.fetchInBackgroundWithOptions(url, handler, PostData.EMPTY);
                        } else if (apiAction.method.equalsIgnoreCase("DELETE")) {
                            request.fetchInBackground(url, handler);
                        } else {
                            Log.e("AlertMessageAction",
                                    apiAction.method + " is not recognised as either GET POST PUT or DELETE, not performing action");
                            callback.onActionFailed();
                        }
                    } else if (apiAction.type.equals("WEBVIEW")) {
                        callback.onOpenInApp(UrlHelper.toAbsoluteUrl(apiAction.url));
                    } else if (apiAction.type.equals("SYSTEM")) {
                        callback.onOpenInBrowser(UrlHelper.toAbsoluteUrl(apiAction.url));
                    } else {
                        Log.e("AlertMessageAction",
                                apiAction.type + " is not recognised as one of API, WEBVIEW or SYSTEM, not performing action");
                        callback.onActionFailed();
                    }
                }
            });
        } else {
            action = null;
        }
        // The float cast avoids integer division, which would make the ratio 0 for any image
        // shorter than the screen. Example: imageHeight 600 on a 2400px screen gives 0.25 and the
        // image shows; 800 gives about 0.33 and the image is hidden even though a bitmap was
        // decoded.
        if (bitmap != null && ((float)view.imageHeight / view.image.getResources().getDisplayMetrics().heightPixels < 0.3F)) {
            view.image.setVisibility(View.VISIBLE);
            view.image.setImageBitmap(bitmap);
        } else {
            view.image.setVisibility(View.GONE);
        }
        // text is the main text. subText is optional, hidden when null or empty.
        view.text.setText(message.text);
        if (Strings.isNullOrEmpty(message.subText)) {
            view.subText.setVisibility(View.GONE);
        } else {
            view.subText.setVisibility(View.VISIBLE);
            view.subText.setText(message.subText);
        }
        // With no actions the button is hidden but keeps any listener from an earlier alert; it
        // cannot be clicked while gone.
        if (action == null) {
            view.actionButton.setVisibility(View.GONE);
        } else {
            view.actionButton.setText(action.text);
            view.actionButton.setOnClickListener(action.onClickListener);
            view.actionButton.setVisibility(View.VISIBLE);
        }
        // The root is made visible only after every child is set, so a partly filled alert is
        // never shown.
        view.root.setVisibility(View.VISIBLE);
        // Clearing the flag here ends the check that AlertCheckHandler started, letting a new one
        // begin.
        inProgress.set(false);
        AnalyticsEvent.ALERT_MESSAGE_DISPLAYED.sendWithLabel(TrackerName.APP, message.id);
    }

    final SharedPreferences getPreferences() {
        // Private preferences file also written by AlertCheckHandler, which stores
        // lastAlertCheckTime here.
        return context.getSharedPreferences("alertMessageManager", Context.MODE_PRIVATE);
    }

    /**
     * Shows the alert, first fetching its image if it has one.
     */
    void loadAlertImage(final AlertMessage message) {
        // Without an imageUrl, or when its download fails, the alert shows
        // without an image.
        if (Strings.isNullOrEmpty(message.imageUrl)) {
            showAlert(message, null);
        } else {
            final CachingHttpRequest requester = new CachingHttpRequest();
            // The image URL may be relative and is made absolute first, as the action URLs are.
            requester.fetch(UrlHelper.toAbsoluteUrl(message.imageUrl), new ResultHandler() {
                @Override
                public void onSuccess(final UrlHelper.DownloadStatus status, final NetworkRequest request) {
                    decodeAndShowAlert(message, request.getBody());
                }

                @Override
                public void onFailure(final UrlHelper.DownloadStatus status, final NetworkRequest request) {
                    final StringBuilder logMessage = new StringBuilder("Failed to download image for alert ");
                    logMessage.append(message.id).append(" displaying without");
                    // The download failure still shows the alert, so inProgress is cleared on this
                    // path too.
                    showAlert(message, null);
                }

                @Override
                public void onProgress(final UrlHelper.DownloadStatus status, final NetworkRequest request) {
                    // do nothing
                }
            });
        }
    }

    private void decodeAndShowAlert(final AlertMessage message, final byte[] bytes) {
        // Screen width and imageHeight are read on the calling thread before the task starts; the
        // background task only gets these plain numbers.
        final Pair<Integer, Integer> pair = Pair.create(view.image.getResources().getDisplayMetrics().widthPixels, view.imageHeight);
        // decode the image off the UI thread, scaled to the screen width and image height
        TaskRunner.execute(new AsyncTask() {
            @Override
            protected Object doInBackground(final Object[] params) {
                // The bytes are decoded scaled to the given width and height; the result is cast
                // back to Bitmap on the UI thread in onPostExecute.
                return BitmapDecoder.decodeByteArray(bytes, pair.first, pair.second);
            }
            @Override
            protected void onPostExecute(final Object result) {
                final Bitmap bitmap = (Bitmap) result;
                // AsyncTask runs onPostExecute on the UI thread, so showAlert can touch the views
                // here.
                showAlert(message, bitmap);
            }
        });
    }

    /**
     * Maps action results to UI: messages become toasts, onOpenInApp opens an in-app page, and
     * onOpenInBrowser opens the browser.
     */
    private static final class AlertMessageActions implements ClipCallback {
        private final Context context;

        private AlertMessageActions(final Context context) {
            this.context = context;
        }

        @Override
        public final void onSuccess(final String message) {
            // Success and error messages are shown the same way, as a toast of the given text.
            ToastHelper.showToast(message, context);
        }
        @Override
        public final void onError(final String message) {
            ToastHelper.showToast(message, context);
        }
        @Override
        public final void onActionFailed() {
            // Used for unknown action types or methods and for API actions with no method.
            ToastHelper.showShortRes(R.string.genericAlertActionFailed, context);
        }
        @Override
        public final void onOpenInApp(final String url) {
            WebPageActivity.launch(context, url);
        }
        @Override
        public final void onOpenInBrowser(final String url) {
            LinkHelper.openInBrowser(context, Uri.parse(url));
        }
    }
}
