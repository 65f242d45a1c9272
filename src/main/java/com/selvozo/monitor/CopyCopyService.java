/*
 * Keeps the app's background monitoring running and handles GCM messages sent to it. onCreate
 * registers three broadcast receivers and a MediaStore image observer, builds the online poller
 * and starts or stops it from the saved GCM registration state, and creates either a
 * listener-based clipboard monitor or a clipboard poller; onDestroy undoes these steps.
 * onStartCommand handles two actions: a boot action that checks login status a minute later, and a
 * GCM message action that, depending on the message keys, refreshes clip lists, cancels a
 * notification, or fetches a new or updated clip through the shared ClipFetchHandler.
 */
package com.selvozo.monitor;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;

import org.joda.time.Seconds;

import com.selvozo.analytics.AnalyticsEvent;
import com.selvozo.analytics.TrackerName;
import com.selvozo.app.App;
import com.selvozo.common.ClipListBroadcasts;
import com.selvozo.common.json.ClipMeta;
import com.selvozo.common.json.NetworkRequest;
import com.selvozo.common.json.UrlHelper;
import com.selvozo.connection.AndroidHttpRequest;
import com.selvozo.connection.CookieUtils;
import com.selvozo.connection.DiskCacheStore;
import com.selvozo.connection.MultiProcessCookieStore;
import com.selvozo.connection.ResponseHandler;
import com.google.common.base.Strings;

/** Container service for CopyCopy's various monitoring mechanisms. */
public class CopyCopyService extends Service {
    /** Receives timer update changes from the JSON parser callback. */
    private BroadcastReceiver pollIntervalReceiver;
    /** Receives requests to clear the cache. */
    private BroadcastReceiver clearCacheReceiver;
    /** Responds to GCM status updates. */
    private GcmStatusReceiver gcmStatusReceiver;
    /** Listener-based clipboard monitor. */
    private ClipboardMonitor clipboardMonitor;
    /** Clipboard poller, used where the listener-based monitor is not. */
    private ClipboardPoller fallbackMonitor;
    /** Monitor for photo uploads.*/
    private PhotoObserver photoObserver;
    /** Object to handle fetching of new and removed clips. */
    private ClipFetchHandler clipSyncHandler;
    /** Manages the alarm timer for online polling. */
    private OnlineCopiesPoller pollScheduler = null;
    /** Ids of API 18 builds that don't need to fall back to clipboard polling. */
    private static final String[] exemptBuildIds = {"JSS15Q", "JSS15R"};

    /** Broadcast receiver for updates to GCM registration state. */
    private final class GcmStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Turns the broadcast into a registration status and applies it the same way as at
            // startup, so FAILED starts online polling and SUCCESS, NOT_STARTED or IN_PROGRESS
            // stop it.
            applyGcmStatus(GcmRegistrar.statusFromIntent(intent));
        }
    }

    /** Broadcast receiver for changes in poll interval. */
    private final class PollIntervalReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Skips the update if the scheduler has not been created yet.
            if (pollScheduler != null) {
                // An intent without the extra passes -1 on to setPollInterval; OnlineCopiesPoller
                // decides what that value means.
                int newInterval = intent.getIntExtra("pollInterval", -1);
                pollScheduler.setPollInterval(newInterval);
            }
        }
    }

    /** Broadcast receiver for requests to clear the cache. */
    private final class ClearCacheReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A clear-cache broadcast closes the process-wide disk cache singleton; nothing else
            // is reset here.
            DiskCacheStore.CacheHolder.SINGLETON_INSTANCE.closeCache();
        }
    }

    @Override
    public void onCreate() {
        pollIntervalReceiver = new PollIntervalReceiver();
        registerReceiver(pollIntervalReceiver, new IntentFilter("com.selvozo.common.AndroidJSONParserCallback.updatePollInterval"));

        clearCacheReceiver = new ClearCacheReceiver();
        registerReceiver(clearCacheReceiver, new IntentFilter("com.selvozo.common.AndroidFileIO.clearCache"));

        // Start or stop online polling according to the saved GCM registration state.
        pollScheduler = new OnlineCopiesPoller(this);
        // The persisted registration state is applied at once, so polling is correct before any
        // status broadcast arrives; pollScheduler is created on the line before because
        // applyGcmStatus calls it directly.
        GcmRegistrar.InternalState registrationState = GcmRegistrar.loadRegistrationState(this);
        applyGcmStatus(registrationState.getStatus());

        gcmStatusReceiver = new GcmStatusReceiver();
        registerReceiver(gcmStatusReceiver, new IntentFilter("com.selvozo.monitor.GcmRegistrar.GcmRegistrationStatusUpdate"));

        // The Handler is bound to the thread running onCreate, so the observer's callbacks are
        // posted there.
        photoObserver = new PhotoObserver(new Handler(), this, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // With notifyForDescendants false, the observer is told about changes to the external
        // images URI itself, not about changes posted only to item URIs below it.
        getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, photoObserver);

        // One ClipFetchHandler is kept for the life of the service, so the GCM branches in
        // onStartCommand can cancel its pending new-clip and updated-clip requests.
        clipSyncHandler = new ClipFetchHandler(this);

        // Exactly one of clipboardMonitor and fallbackMonitor is assigned, and onDestroy relies on
        // this when it releases whichever one exists.
        if (isExemptDevice()) {
            clipboardMonitor = new ClipboardMonitor(this);
        } else {
            fallbackMonitor = new ClipboardPoller(this);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // The system passes a null intent when it recreates a sticky service, so both checks are
        // needed before reading the action; such a call just returns START_STICKY.
        if ((intent != null) && (intent.getAction() != null)) {
            if (intent.getAction().equals("com.selvozo.app.OnRebootReceiver.onboot")) {
                // After a boot broadcast, wait a minute before accessing the network.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    // Runs on the main looper 60000 ms (one minute) after the boot action arrives.
                    @Override
                    public void run() {
                        // Any request reveals the login status: a logged-out user gets NOT_LOGGED_IN.
                        new AndroidHttpRequest().fetch(
                                UrlHelper.getBaseUrl() + "/api/v2/userinfo",
                                new ResponseHandler() {
                                    @Override
                                    protected void deliverResponse(UrlHelper.DownloadStatus status, NetworkRequest response) {
                                        // Nothing to do on success.
                                    }

                                    @Override
                                    protected void deliverError(UrlHelper.DownloadStatus status, String errorMessage) {
                                        // Only a NOT_LOGGED_IN error shows the login notification;
                                        // every other error and every success is ignored.
                                        if (status == UrlHelper.DownloadStatus.NOT_LOGGED_IN) {
                                            com.selvozo.monitor.LoginNotifications.showLoginNotification(CopyCopyService.this);
                                        }
                                    }
                                }
                        );
                    }}, 60000);
                } else if (intent.getAction().equals("com.selvozo.monitor.GcmMessageManager.gcmMessageReceived")) {
                    // Local alias for the shared handler whose request fields are read and
                    // replaced below.
                    ClipFetchHandler handler = clipSyncHandler;
                    intent.getExtras().size();
                    new StringBuilder("Got GCM message: ").append(intent.getExtras());
                    // nullToEmpty lets the equals checks below run when these extras are missing;
                    // clipId, subType, timestamp and triggerClientId can still be null.
                    String collapseKey = Strings.nullToEmpty(intent.getStringExtra("collapse_key"));
                    String messageType = Strings.nullToEmpty(intent.getStringExtra("messageType"));
                    String clipId = intent.getStringExtra("clipId");
                    String subType = intent.getStringExtra("subType");
                    String timestamp = intent.getStringExtra("timestamp");
                    String triggerClientId = intent.getStringExtra("triggerClientId");
                    // Message metadata passed to the new-clip and updated-clip response handlers.
                    ClipMeta messageInfo = new ClipMeta(collapseKey, subType, timestamp, triggerClientId);
                    // collapse_key is tested first, and messageType only when the collapse key
                    // matches none of the three values; for example, an empty collapse key with
                    // messageType "insertedClip" refreshes all lists.
                    if (collapseKey.equals("removedClip")) {
                        ClipListBroadcasts.sendRefreshAll();
                        if (clipId != null) {
                            // Dismiss the clip notification if it shows the removed clip.
                            ClipNotificationManager notificationManager = handler.clipNotifier.notifier;
                            // Compares the removed clip's id with the "clipid" saved in the
                            // notifier's preferences; if no id is saved, the default null never
                            // equals a non-null clipId, so no notification is cancelled.
                            if (clipId.equals(notificationManager.getPreferences().getString("clipid", null))) {
                                notificationManager.cancelNotification();
                            }
                        }
                    } else if (collapseKey.equals("newClip")) {
                        AnalyticsEvent.CLIP_RECEIVED_NEW_CLIP.send(TrackerName.APP);
                        ClipListBroadcasts.sendUpdateHead();
                        // Any earlier new-clip request is cancelled before the field is replaced,
                        // so only one such request is tracked at a time.
                        if (handler.newClipRequest != null) {
                            handler.newClipRequest.cancel();
                        }
                        handler.newClipRequest = new AndroidHttpRequest();
                        // NewClipHandler is an inner class of ClipFetchHandler and needs the
                        // handler instance, while UpdatedClipHandler below is a static nested
                        // class.
                        handler.newClipRequest.fetch(UrlHelper.getShowJsonUrl(clipId),
                                handler.new NewClipHandler(handler.context, handler.clipNotifier, messageInfo));
                    } else if (collapseKey.equals("updatedClip")) {
                        // The clip-list updater is told which clip changed before the fresh clip
                        // data is fetched.
                        Intent updateBroadcast = new Intent("com.selvozo.onlinecopies.PartialUploadCliplistUpdater.ClipUpdateBroadcast");
                        updateBroadcast.putExtra("clipId", clipId);
                        App.getContext().sendBroadcast(updateBroadcast);
                        // Same cancel-then-replace pattern as the new-clip branch, kept in a
                        // separate field so new-clip and updated-clip fetches don't cancel each
                        // other.
                        if (handler.updatedClipRequest != null) {
                            handler.updatedClipRequest.cancel();
                        }
                        handler.updatedClipRequest = new AndroidHttpRequest();
                        handler.updatedClipRequest.fetch(UrlHelper.getShowJsonUrl(clipId),
                                new ClipFetchHandler.UpdatedClipHandler(handler.context, handler.clipNotifier, messageInfo));
                    } else if (messageType.equals("insertedClip")) {
                        ClipListBroadcasts.sendRefreshAll();
                    } else {
                        new StringBuilder("Unknown collapse key (").append(collapseKey).append(") or non-collapsible key (")
                                .append(messageType).append(") received");
                    }
                }
        }
        // START_STICKY asks the system to recreate the service after it is killed, possibly with
        // the null intent handled above.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(pollIntervalReceiver);
        unregisterReceiver(clearCacheReceiver);
        unregisterReceiver(gcmStatusReceiver);
        getContentResolver().unregisterContentObserver(photoObserver);
        // pollScheduler is always set in onCreate, so it is released without a null check.
        pollScheduler.release();
        // A poller is released; for a listener-based monitor, its listener is removed from the
        // ClipboardManager it registered with.
        if (fallbackMonitor != null) {
            fallbackMonitor.release();
        } else if (clipboardMonitor != null) {
            clipboardMonitor.clipboardManager.removePrimaryClipChangedListener(clipboardMonitor.clipChangedListener);
        }

        // Unregisters the shared cookie store's receiver from the application context and clears
        // its registered flag to match.
        MultiProcessCookieStore store = CookieUtils.getCookieStore();
        App.getContext().unregisterReceiver(store);
        store.registered = false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        throw new UnsupportedOperationException();
    }

    @SuppressLint("NewApi")
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // On KitKat, schedule a restart of this service after its task is removed.
        if((Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT)){
            AlarmManager alarmService =
                    (AlarmManager) getApplicationContext().getSystemService(
                            Context.ALARM_SERVICE);
            Intent restartService = new Intent(getApplicationContext(), this.getClass());
            restartService.setPackage(getPackageName());
            // Joda converts five seconds to 5000 ms, which is added to the current elapsed
            // realtime.
            long restartDelayMillis = Seconds.seconds(5).toStandardDuration().getMillis();
            // Request code 1 and FLAG_ONE_SHOT make the pending intent usable once; it restarts
            // this same service class within this package.
            PendingIntent restartServicePI = PendingIntent.getService(
                    getApplicationContext(), 1, restartService, PendingIntent.FLAG_ONE_SHOT);
            // ELAPSED_REALTIME does not wake the device, so the restart may wait until the device
            // is next awake.
            alarmService.set(
                    AlarmManager.ELAPSED_REALTIME,
                    restartDelayMillis + SystemClock.elapsedRealtime(),
                    restartServicePI);
        }
        super.onTaskRemoved(rootIntent);
    }

    /** Activates or deactivates functionality based on a GCM registration state. */
    private void applyGcmStatus(GcmRegistrar.RegistrationStatus status) {
        new StringBuilder().append("Setting online poller based ons gcm reg status: ").append(status);
        // Only FAILED starts polling; a status not listed here leaves the scheduler as it is.
        switch (status) {
            case SUCCESS:
            case NOT_STARTED:
            case IN_PROGRESS:
                pollScheduler.stop();
                break;
            case FAILED:
                pollScheduler.start();
                break;
        }
    }

    /** Checks whether the device is one which doesn't require a background poller. */
    private static boolean isExemptDevice() {
        int osVersion = Build.VERSION.SDK_INT;
        // Any SDK level other than JELLY_BEAN_MR2 (API 18) counts as exempt; on API 18, only the
        // build IDs in exemptBuildIds do. For example, API 18 with Build.ID "JSS15R" returns true,
        // and API 18 with any other ID returns false, so the poller is used.
        if ((osVersion < Build.VERSION_CODES.JELLY_BEAN_MR2)
                || (osVersion > Build.VERSION_CODES.JELLY_BEAN_MR2)) return true;
        String currentBuild = Build.ID;
        for (String build : exemptBuildIds) {
            if (build.equals(currentBuild)) return true;
        }
        return false;
    }
}
