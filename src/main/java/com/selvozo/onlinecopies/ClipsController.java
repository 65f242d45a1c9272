/*
 * Sends trash and restore requests for online clips and tells registered ClipsListeners the
 * results. A task thread posts to one URL per clip id, each built from the base URL and the clip
 * id. It waits for each response in turn, splits the ids into successes and failures, and hands
 * both lists to onComplete on the main looper. A DeleteUndoSnackbar is registered as a listener
 * from construction, and views passed to trackView become its anchor views. pendingClips holds the
 * ids from the last completed trash; it is cleared when a new trash starts or a restore completes.
 */
package com.selvozo.onlinecopies;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.selvozo.app.App;
import com.selvozo.app.R;
import com.selvozo.common.ToastHelper;
import com.selvozo.common.json.NetworkRequest;
import com.selvozo.common.json.SyncRequest;
import com.selvozo.common.json.UrlHelper;
import com.selvozo.common.postdata.FormPostData;
import com.selvozo.connection.AndroidHttpRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Singleton class responsible for applying modifications to the online clip list like trash and
 * restore.
 */
public class ClipsController {

    private static final String TAG = ClipsController.class.getName();
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static final ClipsController INSTANCE = new ClipsController();

    /**
     * Changes made through addListener and removeListener, and the walk in TrashTask.onComplete,
     * lock on this list.
     */
    private final List<ClipsListener> listeners = new ArrayList<>();
    List<String> pendingClips = Collections.emptyList();

    private final DeleteUndoSnackbar viewTracker = new DeleteUndoSnackbar();

    private ClipsController() {
        // Registered here, before any other listener can be added, so the snackbar is notified
        // first.
        listeners.add(viewTracker);
    }

    public static ClipsController getInstance() {
        return INSTANCE;
    }

    public final void addListener(ClipsListener listener) {
        synchronized (listeners) {
            // A listener that is already registered is not added a second time, so it is never
            // notified twice.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public final void removeListener(ClipsListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public final void trackView(View view) {
        viewTracker.anchorViews.add(view);
    }

    public final void untrackView(View view) {
        viewTracker.anchorViews.remove(view);
    }


    public final void trashClips(List<String> clipIds) {
        // The previous trash result is dropped and listeners hear onUpdateStarted before the
        // thread starts, so onUpdateStarted always comes before the matching onTrashed.
        pendingClips = Collections.emptyList();
        for (ClipsListener listener : listeners) {
            listener.onUpdateStarted();
        }
        new Thread(new TrashTask(clipIds)).start();
    }

    final class RestoreTask extends ClipTask {

        public RestoreTask(List<String> clips) {
            super(clips);
        }

        @Override
        protected final String buildUrl(String clipId) {
            return UrlHelper.getBaseUrl() + "/restore/" + clipId;
        }

        @Override
        protected final void onComplete(List<String> successes, List<String> failures) {
            // The toast is shown only when at least one restore failed, and the plural resource
            // gets the number of failures.
            if (!failures.isEmpty()) {
                ToastHelper.showToast(App.getContext().getResources()
                        .getQuantityString(R.plurals.clipsRestoreFailed, failures.size()),
                        App.getContext());
            }

            pendingClips = Collections.emptyList();
            for (ClipsListener listener : listeners) {
                listener.onRestored(successes);
            }
        }

    }

    private final class TrashTask extends ClipTask {
        public TrashTask(List<String> clips) {
            super(clips);
        }

        @Override
        protected final String buildUrl(String clipId) {
            return UrlHelper.getBaseUrl() + "/trash/" + clipId;
        }

        @Override
        protected final void onComplete(List<String> successes, List<String> failures) {
            // Only the ids the server accepted are kept as pending, for example 2 of 3 when one
            // request fails.
            pendingClips = successes;
            synchronized (listeners) {
                for (ClipsListener listener : listeners) {
                    listener.onTrashed(successes, failures);
                }
            }
        }

    }

    /**
     * Runs on a worker thread and turns a list of clip ids into success and failure lists, using
     * buildUrl for each request.
     */
    private abstract class ClipTask implements Runnable {

        private final List<String> clips;

        public ClipTask(List<String> clips) {
            this.clips = clips;
        }

        /**
         * @param clipId the id of the clip being acted upon
         * @return The url that will modify the clip
         */
        protected abstract String buildUrl(String clipId);

        /**
         * Called on the main thread once the task completes.
         *
         * @param successes which clips succeeded?
         * @param failures which clips failed?
         */
        protected abstract void onComplete(List<String> successes, List<String> failures);

        @Override
        public void run() {
            // Created on the worker thread and only handed to the main thread once the loop has
            // finished, so they are not changed while onComplete reads them.
            final List<String> successes = new LinkedList<>();
            final List<String> failures = new LinkedList<>();

            final SyncRequest waiter = new SyncRequest();
            // Requests run one after another, and each must answer before the next one is sent. An
            // empty list sends no requests but still calls onComplete with two empty lists.
            for (String clipId : clips) {
                NetworkRequest request = new AndroidHttpRequest();
                String url = buildUrl(clipId);
                FormPostData data = new FormPostData();
                SyncRequest.SyncResultHandler capture = new SyncRequest.SyncResultHandler(waiter);
                request.fetchWithOptions(url, capture, data);

                // Only DownloadStatus OK counts as success; every other status, timeouts included,
                // puts the id in failures.
                if (waiter.waitForResponse(capture).status == UrlHelper.DownloadStatus.OK) {
                    successes.add(clipId);
                } else {
                    failures.add(clipId);
                }
            }

            (new Handler(Looper.getMainLooper())).post(new Runnable() {
                @Override
                public void run() {
                    // Posted through the main looper, so onComplete and all listener callbacks run
                    // on the UI thread.
                    onComplete(successes, failures);
                }
            });
        }
    }
}
