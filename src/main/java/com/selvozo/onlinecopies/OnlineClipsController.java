/*
 * Links online clip downloads to the fragment showing them. AdapterRefreshHandler passes data
 * changes to the adapter, while StatusHandler turns download statuses into refresh, footer,
 * warning and empty-view states. It also handles a forced logout. Only fragment is set by the
 * constructor. clipStore and adapter are used directly by logout and by the handlers, so they must
 * be assigned before those run.
 */
package com.selvozo.onlinecopies;

import android.content.Intent;
import android.util.Log;

import com.selvozo.analytics.UserIdTracker;
import com.selvozo.app.App;
import com.selvozo.app.R;
import com.selvozo.auth.AuthActivity;
import com.selvozo.common.ExperimentStore;
import com.selvozo.common.OnlineClipList;
import com.selvozo.common.TaskRunner;
import com.selvozo.common.json.NetworkRequest;
import com.selvozo.common.json.ResultHandler;
import com.selvozo.common.json.UrlHelper;
import com.selvozo.common.json.UrlHelper.DownloadStatus;
import com.selvozo.connection.CookieUtils;
import com.selvozo.connection.DiskCacheStore;
import com.selvozo.monitor.LoginStatusChangeReceiver;
import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.network.impl.ZendeskConfig;

public final class OnlineClipsController {

    OnlineCopiesFragment fragment;
    OnlineClipList clipStore;
    ResultHandler refreshListener;
    ResultHandler statusListener;
    ClipListAdapter adapter;

    public OnlineClipsController(OnlineCopiesFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Used when a failed request still got a successful response: it shows the connection warning
     * and the empty state without touching the list.
     */
    public final void refreshView() {
        fragment.showConnectionWarning();
        fragment.showEmptyState();
    }

    /**
     * Clears every trace of the signed-in user: the clip store, the disk cache and the local file
     * cache (the last through a broadcast). It also removes cookies, sends the logged-out status,
     * clears the analytics user id and experiments, and sets an anonymous Zendesk identity. The
     * not-logged-in layout becomes the empty view, with its login button wired to
     * SyncClickListener.
     */
    public final void logout() {
        clipStore.clearClips();

        DiskCacheStore.CacheHolder.SINGLETON_INSTANCE.clear();

        Intent localStoreClearIntent = new Intent("com.selvozo.common.AndroidFileIO" +
                ".clearCache");
        App.getContext().sendBroadcast(localStoreClearIntent);
        // Called after clearClips so the adapter redraws from an already empty store.
        adapter.notifyDataSetChanged();
        CookieUtils.getCookieStore().removeAll();
        LoginStatusChangeReceiver.sendLoggedOutStatus();
        fragment.stopRefreshing();
        fragment.setEmptyView(fragment.notLoggedInLayout);
        //Init login button
        fragment.notLoggedInLayout.findViewById(R.id.loginButton)
                .setOnClickListener(new SyncClickListener(fragment));

        // Clears user analytics ID
        UserIdTracker.clearUserId(App.getContext());
        ExperimentStore.clearExperiments(App.getContext());

        // Clears user Zendesk information
        ZendeskConfig.INSTANCE.setIdentity((new AnonymousIdentity.Builder()).build());
    }

    private void setStatus(DownloadStatus downloadStatus) {
        // Warnings are hidden first, so each call replaces the previous warning instead of adding
        // to it.
        fragment.hideWarnings();
        // For any status that is not in progress, the refresh indicator stops and the loading
        // footer hides; the branches below may then show a footer or a warning.
        if (!downloadStatus.isInProgress()) {
            fragment.stopRefreshing();
            fragment.setLoadingFooterVisible(false);
        }
        if (downloadStatus == DownloadStatus.DOWNLOADING) {
            // The footer is shown only when rows already exist. An empty list gets no footer.
            if (adapter.getCount() > 0) {
                fragment.setLoadingFooterVisible(true);
            }
        } else if (downloadStatus == DownloadStatus.FINISHED) {
            fragment.showEmptyState();
        } else if (downloadStatus == DownloadStatus.LOADING) {
            if (adapter.getCount() > 0) {
                fragment.setLoadingFooterVisible(true);
            }
        } else if (downloadStatus == DownloadStatus.TIMEOUT) {
            // A timeout or a connection problem offers the network settings button and the
            // connection warning; page-not-found and invalid responses offer a retry button
            // instead.
            fragment.showWarning(fragment.getString(R.string.timeoutWarning));
            fragment.showNetworkSettingsButton();
            fragment.setEmptyView(fragment.warningView);
            fragment.showConnectionWarning();
        } else if (downloadStatus == DownloadStatus.UNABLE_TO_CONNECT ||
                downloadStatus == DownloadStatus.NO_CONNECTION) {
            fragment.showWarning(fragment.getString(R.string.unable_to_connect));
            fragment.showNetworkSettingsButton();
            fragment.setEmptyView(fragment.warningView);
            fragment.showConnectionWarning();
        } else if (downloadStatus == DownloadStatus.PAGE_NOT_FOUND) {
            fragment.showWarning(fragment.getString(R.string.page_not_found));
            fragment.showRetryButton();
            fragment.setEmptyView(fragment.warningView);
        } else if (downloadStatus == DownloadStatus.INVALID_RESPONSE) {
            fragment.showWarning(fragment.getString(R.string.invalid_response));
            fragment.showRetryButton();
            fragment.setEmptyView(fragment.warningView);
        }
    }

    /**
     * Tells the adapter about new data. onSuccess notifies for JSON responses, onFailure only for
     * successful JSON responses, and onProgress always.
     */
    final class AdapterRefreshHandler implements ResultHandler {
        AdapterRefreshHandler() {
        }

        @Override
        public void onSuccess(DownloadStatus status, NetworkRequest request) {
            if (!TaskRunner.isMainThread()) {
                // The exception is logged for its stack trace and never thrown, so the adapter is
                // still notified off the main thread.
                Log.e("OnlineClipsController",
                        "Informing the ClipListAdapter of changes, but not on the UI thread",
                        new RuntimeException());
            }
            if (request.isJson()) {
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onFailure(DownloadStatus status, NetworkRequest request) {
            if (!TaskRunner.isMainThread()) {
                Log.e("OnlineClipsController",
                        "Informing the ClipListAdapter of changes, but not on the UI thread",
                        new RuntimeException());
            }

            if (request.isSuccessful() && request.isJson()) {
                adapter.notifyDataSetChanged();
            }
        }

        /**
         * An update, such as the list being cleared for a refresh, is passed on to the adapter.
         */
        @Override
        public void onProgress(DownloadStatus status, NetworkRequest request) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Turns request results into the fragment's visible state. Every success and failure clears
     * refreshOnStart.
     */
    final class StatusHandler implements ResultHandler {
        StatusHandler() {
        }

        @Override
        public void onSuccess(DownloadStatus status, NetworkRequest request) {
            fragment.refreshOnStart = false;
            // FINISHED is applied first. A non-JSON body then overrides it with the invalid
            // response warning, which works because setStatus hides earlier warnings.
            setStatus(DownloadStatus.FINISHED);
            if (!request.isJson()) {
                setStatus(DownloadStatus.INVALID_RESPONSE);
            } else {
                // Only a JSON response confirms the session, so only then is the logged-in status
                // broadcast.
                LoginStatusChangeReceiver.sendLoggedInStatus();
            }
        }

        @Override
        public void onFailure(DownloadStatus status, NetworkRequest request) {
            // An lf parameter in the URL logs the user out and asks for login with
            // request code 19242.
            if (UrlHelper.hasLfParam(request.getUrl())) {
                logout();
                // Don't prompt again straight after coming from the login screen
                if (!(fragment.refreshOnStart && fragment.getActivity().getIntent()
                        .getBooleanExtra("launchedFromLogin", false))) {
                    fragment.startActivityForResult(
                            new Intent(fragment.getActivity(),
                                    AuthActivity.class), 19242);
                }
            } else if (request.isSuccessful()) {
                // The server answered but the result still failed, so the generic connection
                // warning is shown instead of a status-specific warning.
                refreshView();
            } else {
                setStatus(status);
            }
            fragment.refreshOnStart = false;
        }


        @Override
        public void onProgress(DownloadStatus status, NetworkRequest request) {
            // Interim statuses such as LOADING or DOWNLOADING go straight to setStatus, which
            // shows the footer when rows exist.
            setStatus(status);
        }
    }

}
