/*
 * Handles the server's reply to an alert check for an AlertMessageManager. A delivered response
 * records the check time in the manager's preferences. An OK response is parsed into an
 * AlertMessage and handed to loadAlertImage, which goes on to show it. Every other delivered
 * status, a JSON parse failure, or an error clears the manager's inProgress flag so another check
 * can start.
 */
package com.selvozo.onlinecopies;

import android.util.Log;

import com.selvozo.common.json.AlertMessage;
import com.selvozo.common.json.JsonHelper;
import com.selvozo.common.json.NetworkRequest;
import com.selvozo.common.json.UrlHelper;
import com.selvozo.connection.ResponseHandler;

import org.joda.time.DateTime;
import org.json.JSONException;

final class AlertCheckHandler extends ResponseHandler {
    final AlertMessageManager manager;

    AlertCheckHandler(final AlertMessageManager manager) {
        super();
        this.manager = manager;
    }

    @Override
    protected final void deliverResponse(final UrlHelper.DownloadStatus status, final NetworkRequest request) {
        // The time is stamped before the status is checked, so even a parse failure or non-OK
        // reply counts as a check; deliverError does not stamp it.
        manager.getPreferences().edit().putLong("lastAlertCheckTime", DateTime.now().getMillis()).commit();
        if (status == UrlHelper.DownloadStatus.OK) {
            try {
                final AlertMessage message = JsonHelper.parseMessageResult(request.getBodyText());
                final StringBuilder messages = new StringBuilder("Got alert message ");
                messages.append(message.id);
                // inProgress is left set here; showAlert clears it once the alert is on screen.
                manager.loadAlertImage(message);
            } catch (final JSONException error) {
                Log.e(AlertMessageManager.TAG, "Error parsing alert message json", error);
                manager.inProgress.set(false);
            }
        } else {
            // Any other delivered status (202, 204, 304) ends the check too.
            manager.inProgress.set(false);
        }
    }

    @Override
    protected final void deliverError(final UrlHelper.DownloadStatus status, final String message) {
        final StringBuilder logMessage = new StringBuilder("Failed to fetch alert message, status: ");
        Log.e(AlertMessageManager.TAG, logMessage.append(status).toString());
        // A failed fetch leaves lastAlertCheckTime unchanged.
        manager.inProgress.set(false);
    }
}
