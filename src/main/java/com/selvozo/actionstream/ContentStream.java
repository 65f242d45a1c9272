package com.selvozo.actionstream;

import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.selvozo.app.App;
import com.selvozo.common.TimestampFormatter;
import com.selvozo.common.json.DateStringFormatter;
import com.selvozo.feed.ActionItem;
import com.google.common.base.Strings;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Watches a content URI and reports added and removed items to a listener.
 */
public abstract class ContentStream {

    public static final String NO_VALUE = null;
    /**
     * One shared instance is passed to every action built here.
     */
    protected static final DateStringFormatter dateStringFormatter = new TimestampFormatter();
    protected final Uri contentUri;
    private final ActionListener listener;
    private final String sortColumn;
    private final Object lock = new Object();
    private final Set<ActionItem> seenItems = new HashSet<>();
    private final ContentObserver observer;

    private long lastTimestamp = 0;

    /**
     * The observer is registered at once, including for descendant URIs. unregister must be called
     * to stop change callbacks.
     */
    ContentStream(Uri uri, String sortColumn, ActionListener listener, Handler handler) {
        this.listener = listener;
        this.contentUri = uri;
        this.sortColumn = sortColumn;
        this.observer = new StreamChangeObserver(handler);
        App.getContext().getContentResolver().registerContentObserver(uri, true, observer);
    }

    // Query the items newer than the last seen one
    public final List<ActionItem> fetchNewItems() {
        // With lastTimestamp at 0 the first query has no filter. Later queries use e.g. "X>1500"
        // for sort column X and lastTimestamp 1500.
        String selection = null;
        if (lastTimestamp > 0) selection = sortColumn + ">" + lastTimestamp;
        // Newest first, e.g. "X DESC LIMIT 25". If more than 25 rows arrive between fetches, the
        // older ones are left out, and lastTimestamp then moves past them.
        String sortOrder = orderByLimit(25);
        List<ActionItem> latest = queryItems(selection, sortOrder);

        // Using the latest entry
        if (!latest.isEmpty()) {
            // The list is sorted in descending order, so index 0 holds the newest entry.
            // getTimestamp must be in the same unit as the sort column for the next filter to
            // match.
            lastTimestamp = latest.get(0).getTimestamp();
            synchronized (lock) {
                seenItems.addAll(latest);
            }
        }

        return latest;
    }

    public final void unregister() {
        App.getContext().getContentResolver().unregisterContentObserver(observer);
    }

    public final void onContentChanged() {

        // Deletes are hard to detect - especially a multiple delete w/o knowing previous state
        // added items are easier as we are only interested in the latest inserts.

        // First check for newly added items
        List<ActionItem> newItems = fetchNewItems();

        // New items added above the original set
        if (!newItems.isEmpty()) {
            listener.onActionsAdded(newItems);
        } else {

            // Otherwise state that might get removed
            synchronized (lock) {
                // Removals are checked only when nothing new came in. Every row is queried without
                // a limit, and any seen item not among them counts as removed. Matching relies on
                // ActionItem equality.
                if (!seenItems.isEmpty()) {

                    // Query again with same search criteria
                    List<ActionItem> current = queryItems(NO_VALUE, sortColumn + " DESC");

                    // Determine deleted items
                    Set<ActionItem> removed = new HashSet<>();
                    for (ActionItem i : seenItems) {
                        if (!current.contains(i)) {
                            removed.add(i);
                        }
                    }

                    // Report the deleted items
                    if (!removed.isEmpty()) {
                        listener.onActionsRemoved(removed);
                    }

                    seenItems.removeAll(removed);
                }
            }
        }
    }

    protected final boolean hasRows(Cursor cur) {
        boolean valid = false;
        try {
            // Both an empty cursor and a failing read return false.
            valid = cur.moveToFirst();
        } catch (Exception e) {
            Log.e("AbstractStream", "Skipping content provider read for " + this.contentUri, e);
        }
        return valid;
    }

    /**
     * Same checks as MediaMetadata.isValid, without the title and MIME type.
     */
    protected static boolean isValidRow(long date, String content, String identifier) {
        return date >= 0 && !Strings.isNullOrEmpty(content) && !Strings.isNullOrEmpty(identifier);
    }

    private String orderByLimit(int limit) {
        return sortColumn + " DESC LIMIT " + limit;
    }

    protected abstract List<ActionItem> queryItems(String selection, String sortOrder);

    private final class StreamChangeObserver extends ContentObserver {

        public StreamChangeObserver(Handler handler) {
            super(handler);
        }

        @Override
        public final void onChange(boolean selfChange) {
            // Both overloads end in the same handling, and the URI is ignored.
            this.onChange(selfChange, null);
        }

        @Override
        public final void onChange(boolean selfChange, Uri uri) {

            // Fetch new items
            onContentChanged();
        }
    }
}
