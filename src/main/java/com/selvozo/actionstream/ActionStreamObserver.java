/*
 * Collects actions from six content sources into one sorted list and relays changes to registered
 * listeners. The constructor starts a background thread and gives its handler, together with the
 * Dispatcher, to every source. It then runs one background task that fetches new items from each
 * source and passes them to the dispatcher. The Dispatcher updates actions under the list's own
 * monitor and posts listener notifications to the main thread, where listeners are walked under
 * lock. When the initial fetch finishes, loaded is set and the queued pendingCallbacks run once on
 * the main thread.
 */
package com.selvozo.actionstream;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.selvozo.common.TaskRunner;
import com.selvozo.common.Task;
import com.selvozo.feed.ActionItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * An observer that will construct an action stream by aggregating different
 * action stream handlers and start observing changes from them.
 */
public final class ActionStreamObserver {

    /**
     * Shared with the adapter; every access synchronizes on this list, and the dispatcher keeps it
     * sorted.
     */
    final List<ActionItem> actions;

    public final List<ContentStream> sources;

    /**
     * Guarded by lock; notifications iterate it while holding that monitor.
     */
    public final List<ActionListener> listeners;

    /**
     * Tasks queued until the initial fetch completes, then run and cleared in onPostExecute.
     */
    public final List<Task> pendingCallbacks;

    public final Object lock = new Object();

    public final HandlerThread observerThread = new HandlerThread("actionStreamObserverHandler");

    /**
     * Set only on the main thread once the initial fetch has been handed to the dispatcher.
     */
    public boolean loaded = false;

    final ActionListener dispatcher = new Dispatcher();

    private final Handler observerHandler;

    final Handler mainHandler;

    public final WebHistoryActionList webHistory;

    public ActionStreamObserver() {
        // The thread must be started before getLooper, which returns null for a thread that is not
        // yet alive.
        observerThread.start();
        observerHandler = new Handler(observerThread.getLooper());
        mainHandler = new Handler(Looper.getMainLooper());
        // webHistory is kept in its own field and is also added to sources, so the initial
        // fetch covers it.
        webHistory = new WebHistoryActionList(dispatcher, observerHandler);
        sources = new LinkedList<ContentStream>();
        sources.add(new SmsSource(dispatcher, observerHandler));
        sources.add(new CallLogSource(dispatcher, observerHandler));
        sources.add(new ClipboardSource(dispatcher, observerHandler));
        sources.add(new ImageSource(dispatcher, observerHandler));
        sources.add(new VideoSource(dispatcher, observerHandler));
        sources.add(webHistory);
        actions = new ArrayList<ActionItem>();
        listeners = new LinkedList<ActionListener>();
        pendingCallbacks = new LinkedList<Task>();

        TaskRunner.execute(new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... nothing) {
                List<ActionItem> actions = new ArrayList<ActionItem>();
                for (ContentStream stream : sources) {
                    // Sources are fetched in list order; the combined batch is sorted when the
                    // dispatcher adds it.
                    actions.addAll(stream.fetchNewItems());
                }
                // Query all of the ContentProviders in the background
                dispatcher.onActionsAdded(actions);
                return null;
            }

            @Override
            protected void onPostExecute(Void nothing) {
                loaded = true;
                for (Task task : pendingCallbacks) {
                    task.run();
                }
                pendingCallbacks.clear();
            }
        });
    }

    private final class Dispatcher implements ActionListener {

        @Override
        public void onActionsAdded(final List<ActionItem> actions) {
            synchronized (ActionStreamObserver.this.actions) {
                ActionStreamObserver.this.actions.addAll(actions);
                // Sorting the whole list after each batch keeps it in ActionItem's natural order
                // whatever source or arrival order the items came in.
                Collections.sort(ActionStreamObserver.this.actions);
            }
            // Listeners receive only this batch, not the full list, on the main thread and after
            // the shared list already holds it.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (lock) {
                        for (ActionListener listener : listeners) {
                            listener.onActionsAdded(actions);
                        }
                    }
                }
            });
        }

        @Override
        public void onActionsRemoved(final Collection<ActionItem> actions) {
            synchronized (ActionStreamObserver.this.actions) {
                // removeAll matches by equals, so actions not in the list are ignored.
                ActionStreamObserver.this.actions.removeAll(actions);
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (lock) {
                        for (ActionListener listener : listeners) {
                            listener.onActionsRemoved(actions);
                        }
                    }
                }
            });
        }
    }
}
