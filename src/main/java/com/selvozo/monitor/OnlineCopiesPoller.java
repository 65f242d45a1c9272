/*
 * Polls the server for the newest clip and reacts to the result, acting as its own result handler.
 * Each onUpdate fetches the first paste. On success, the clip's id is compared with "newestClipId"
 * in private preferences. A new id is saved and announced as a new head. A known id triggers a
 * full refresh and a re-notify. On failure, the poll interval drops to one minute. Failures whose
 * URL carries the parameter checked by hasLfParam also mark the user as logged out and show the
 * login notification.
 */
package com.selvozo.monitor;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.selvozo.common.ClipListBroadcasts;
import com.selvozo.common.ClipNotification;
import com.selvozo.common.NotificationHelper;
import com.selvozo.common.json.Clip;
import com.selvozo.common.json.JsonHelper;
import com.selvozo.common.json.NetworkRequest;
import com.selvozo.common.json.ResultHandler;
import com.selvozo.common.json.UrlHelper;
import com.selvozo.connection.AndroidHttpRequest;
import com.google.common.primitives.Ints;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.Duration;
import org.joda.time.Minutes;

import org.json.JSONException;

public final class OnlineCopiesPoller extends PollingMonitor implements ResultHandler {
    /**
     * Both intervals are one minute. networkErrorInterval is assigned the same Duration object.
     */
    private static final Duration authErrorInterval;
    private static final Duration networkErrorInterval;
    private final Context context;
	private final SharedPreferences pollerPrefs;
    private final NotificationHelper clipNotifier;

    static {
        authErrorInterval = Minutes.ONE.toStandardDuration();
        networkErrorInterval = authErrorInterval;
    }

    public OnlineCopiesPoller(Context context) {
        super(context);
        this.context = context;
        this.clipNotifier = new NotificationHelper(context);
        // The preferences file keeps "newestClipId" across restarts, so a clip that was already
        // announced is not treated as new after a restart.
        this.pollerPrefs = context.getSharedPreferences("copyPollerPrefsFile", Context.MODE_PRIVATE);
    }

	@Override
	public final void onUpdate() {
		// The response arrives at this object's onSuccess, onFailure or onProgress.
		AndroidHttpRequest.createSession().fetch(UrlHelper.getBaseUrl() + "/paste/first/1?poller", this);
	}

    @Override
    public final void onSuccess(UrlHelper.DownloadStatus status, NetworkRequest request) {
        Clip clip;
        // A not-modified response changes no stored clip id. When the response is JSON, it still
        // clears the login notification.
        if (status == UrlHelper.DownloadStatus.NOT_MODIFIED_CACHE) {
            if (request.isJson()) {
                LoginNotifications.cancelLoginNotification(context);
            }
            return;
        }

        if (request.isJson()) {
            try {
                // The parse gets an empty map and a null listener.
                clip = JsonHelper.parseClipWithListener(request.getBodyText(), new HashMap<String, Map<String, String>>(), null);
            } catch (JSONException e) {
                Log.e("OnlineCopiesPoller", "Could not parse new copy", e);
                return;
            }

            // A null clip triggers a full list refresh and no notification.
            if (clip == null) {
                ClipListBroadcasts.sendRefreshAll();
            } else {
                ClipNotification clipNotification = new ClipNotification(clip);
                // With no stored id, the default "" differs from any non-empty clip id, so the
                // first clip seen takes the new-clip branch.
                if (this.pollerPrefs.getString("newestClipId", "").equals(clip.getId())) {
                    ClipListBroadcasts.sendRefreshAll();
                    clipNotifier.notifyClip(clipNotification);
                } else {
                    String newId = clip.getId();
                    // commit writes synchronously, so the new id is saved before the broadcast and
                    // notification go out.
                    this.pollerPrefs.edit().putString("newestClipId", newId).commit();
                    ClipListBroadcasts.sendUpdateHead();
                    clipNotifier.showNotification(clipNotification);
                }
            }
        } else {
            new StringBuilder("Poller response was not json: ").append(request.getContentType()).append(" status: ").append(status);
        }
    }

    @Override
    public final void onFailure(UrlHelper.DownloadStatus status, NetworkRequest request) {
        new StringBuilder("OnlineCopiesPoller::httpRequestFailed, httpstatus: ").append(request.getStatusCode()).append(", status: ").append(status.toString());
        // When the URL carries the parameter tested by hasLfParam, login status is
        // broadcast before the slower interval is set.
        if (UrlHelper.hasLfParam(request.getUrl())) {
            LoginStatusChangeReceiver.sendLoggedOutStatus();
            LoginNotifications.showLoginNotification(context);
            // saturatedCast clamps a long to the int range; 60000 ms fits unchanged.
            setPollInterval(Ints.saturatedCast(authErrorInterval.getMillis()));
        } else {
            // Network errors use the same one-minute interval but change no login state.
            setPollInterval(Ints.saturatedCast(networkErrorInterval.getMillis()));
        }
    }

    @Override
    public final void onProgress(UrlHelper.DownloadStatus status, NetworkRequest request) {
    }
}
