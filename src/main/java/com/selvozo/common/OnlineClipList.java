/*
 * Gives the single app-wide online clip list, with HTTP sessions for its requests and a
 * PollIntervalBroadcaster as its poll listener. It listens for the refreshall and updatehead
 * broadcasts and turns them into refresh() and fetchNewer(). Every insert and notify callback from
 * the base class is sent to the main thread: the callback runs at once when already on it, and
 * otherwise it is posted to a Handler on the main looper.
 */
package com.selvozo.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.selvozo.app.App;
import com.selvozo.common.json.AbstractOnlineClipList;
import com.selvozo.common.json.Clip;
import com.selvozo.common.json.NetworkRequest;
import com.selvozo.common.json.UrlHelper;
import com.selvozo.connection.AndroidHttpRequest;

import java.util.Collection;

public final class OnlineClipList extends AbstractOnlineClipList {
    private static String TAG = "AndroidOnlineClipList";

    /**
     * The instance is created eagerly when the class loads, so the receivers are registered the
     * first time the class is used.
     */
    private static final OnlineClipList instance = new OnlineClipList();

    public static OnlineClipList getInstance() {
        return instance;
    }

    /**
     * Field initialisers run after super() and before the rest of this body, so both receivers and
     * the handler already exist here even though they are declared further down.
     */
    private OnlineClipList() {
        super(new PollIntervalBroadcaster());

        // Register for updatehead requests.
        App.getContext().registerReceiver(
                updateHeadReceiver, new IntentFilter("com.selvozo.onlinecopies.onlinecliplist.updatehead"));

        // Register for refresh-all requests.
        App.getContext().registerReceiver(
                refreshAllReceiver, new IntentFilter("com.selvozo.onlinecopies.onlinecliplist.refreshall"));
    }

    /**
     * A handler on the main looper runs its posted runnables on the main thread, in the order they
     * were posted.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public final NetworkRequest newRequest() {
        return AndroidHttpRequest.createSession();
    }

    @Override
    protected final void insertClipsAndNotifySuccess(
            final int offset, final Collection<Clip> clips, final int amountRequested, final UrlHelper.DownloadStatus success,
            final NetworkRequest request) {
        // On the main thread the call runs at once; from another thread it is queued, so the
        // caller returns before the listeners are told.
        if (TaskRunner.isMainThread()) {
            super.insertClipsAndNotifySuccess(offset, clips, amountRequested, success, request);
        } else {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // OnlineClipList.super reaches the base implementation from inside the
                    // anonymous Runnable; plain super there would mean Runnable's superclass, and
                    // this.insertClipsAndNotifySuccess would post again.
                    OnlineClipList.super.insertClipsAndNotifySuccess(offset, clips, amountRequested, success, request);
                }
            });
        }
    }

    @Override
    protected final void insertClipsAndNotifyFailure(
            final int offset, final Collection<Clip> clips, final int amountRequested, final UrlHelper.DownloadStatus status,
            final NetworkRequest request) {
        // Same dispatch as the success path: run at once on the main thread, otherwise post.
        if (TaskRunner.isMainThread()) {
            super.insertClipsAndNotifyFailure(offset, clips, amountRequested, status, request);
        } else {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    OnlineClipList.super.insertClipsAndNotifyFailure(offset, clips, amountRequested, status, request);
                }
            });
        }
    }

    @Override
    protected final void notifySuccess(
            final UrlHelper.DownloadStatus success, final NetworkRequest request) {
        // Same main-thread dispatch as the insert callbacks.
        if (TaskRunner.isMainThread()) {
            super.notifySuccess(success, request);
        } else {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    OnlineClipList.super.notifySuccess(success, request);
                }
            });
        }
    }

    @Override
    protected final void notifyFailure(
            final UrlHelper.DownloadStatus status, final NetworkRequest request) {
        // Same main-thread dispatch as the insert callbacks.
        if (TaskRunner.isMainThread()) {
            super.notifyFailure(status, request);
        } else {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    OnlineClipList.super.notifyFailure(status, request);
                }
            });
        }
    }

    @Override
    protected final void notifyUpdate(final UrlHelper.DownloadStatus status, final NetworkRequest request) {
        if (TaskRunner.isMainThread()) {
            // Same main-thread dispatch as the insert callbacks.
            super.notifyUpdate(status, request);
        } else {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    OnlineClipList.super.notifyUpdate(status, request);
                }
            });
        }
    }

    /**
     * A receiver registered without a handler runs onReceive on the main thread, so fetchNewer
     * starts from there.
     */
    private final BroadcastReceiver updateHeadReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            fetchNewer();
        }
    };

    /**
     * Reacts to the broadcast sent by ClipListBroadcasts.sendRefreshAll.
     */
    private final BroadcastReceiver refreshAllReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            refresh();
        }
    };
}
