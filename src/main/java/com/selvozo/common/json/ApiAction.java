/*
 * Holds the type, label, URL, method and one further string that describe an API action, and its
 * nested ActionObserver turns the network outcome of running that action into calls on a
 * ClipCallback.
 */
package com.selvozo.common.json;

import android.util.Log;

import com.selvozo.common.json.UrlHelper.DownloadStatus;

public final class ApiAction {
    public final String type;
    public final String label;
    public final String url;
    public final String method;
    private final String rel;

    public ApiAction(String type, String label, String url, String method,
            String rel) {
        this.type = type;
        this.label = label;
        this.url = url;
        this.method = method;
        this.rel = rel;
    }

    /**
     * Reports the outcome of an API action to its ClipCallback.
     */
    public static class ActionObserver implements ResultHandler {
        private static final String TAG = ActionObserver.class.getName();
        private final ClipCallback callback;
        private final String actionName;

        public ActionObserver(ClipCallback callback, String actionName) {
            this.callback = callback;
            this.actionName = actionName;
        }

        @Override
        public final void onSuccess(DownloadStatus status,
                NetworkRequest result) {
            new StringBuilder("Action ")
                    .append(actionName)
                    .append(" completed successfully");
            // A JSON reply is reduced to its message by JsonHelper.getResponseMessage. Any other
            // reply sends the status description to the callback instead.
            if (result.isJson()) {
                String newValue =
                        JsonHelper.getResponseMessage(result, status);
                callback.onSuccess(newValue);
            } else {
                new StringBuilder("Received non-JSON response to ")
                        .append(actionName)
                        .append(" API action");

                callback.onSuccess(status.getDescription());
            }
        }

        /**
         * Progress is ignored, so the callback only hears the final outcome.
         */
        @Override
        public final void onProgress(DownloadStatus status, NetworkRequest result) {
        }

        @Override
        public final void onFailure(DownloadStatus status,
                NetworkRequest result) {
            // Failures are logged with the action name and status. They are then mapped to onError
            // in the same way that success maps to onSuccess: the JSON message if the reply is
            // JSON, otherwise the status description.
            Log.e(TAG, "Failed to perform action " + actionName +
                            " status " + status);
            if (result.isJson()) {
                String error =
                        JsonHelper.getResponseMessage(result, status);
                callback.onError(error);
            } else {
                callback.onError(status.getDescription());
            }
        }
    }
}
