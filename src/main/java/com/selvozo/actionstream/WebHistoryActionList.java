/*
 * Queries the browser bookmarks provider for the title, date and url columns and turns each usable
 * row into a WebHistoryItem that wraps a UrlClip. The superclass ContentStream is given the URI,
 * the "date" column name, the listener and the handler, and calls queryItems with its own
 * selection and sort order. A SecurityException from the query gives an empty list rather than an
 * error. Rows with no URL or a negative date are logged and skipped, and the cursor is closed on
 * every return after the query.
 */
package com.selvozo.actionstream;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.selvozo.app.App;
import com.selvozo.common.FileUtils;
import com.selvozo.common.items.UrlClip;
import com.selvozo.common.items.ImageClip;
import com.selvozo.feed.ActionItem;
import com.selvozo.feed.WebHistoryItem;

import java.util.List;

/**
 * Computes a stream of actions based on the user's web browser history.
 */
public final class WebHistoryActionList extends ContentStream {

    /**
     * Public so that other classes can use the same provider URI; it is also the contentUri the
     * superclass hands back to queryItems.
     */
    public static final Uri bookmarksUri = Uri.parse("content://browser/bookmarks");

    WebHistoryActionList(final ActionListener listener, final Handler handler) {
        super(bookmarksUri, "date", listener, handler); // $NON-NLS-1$
    }

    @Override
    protected List<ActionItem> queryItems(final String selection, final String order) {
        // Fails fast with a NullPointerException if the superclass has no URI, before any query is
        // made.
        com.google.common.base.Preconditions.checkNotNull(contentUri);

        final Context context=App.getContext();

        final String[] projection = { "title", "date", "url" }; // $NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$

        Cursor cursor;
        try {
            // The selection is passed with null arguments, so any values in it must already be
            // written into the string.
            cursor = context.getContentResolver().query(contentUri, projection, selection, null, order);
        }
        catch (SecurityException e) {
            Log.e("WebHistoryActionList", "SecurityException when reading web history", e);
            // Returns before the try/finally, because there is no cursor to close here.
            return java.util.Collections.emptyList();
        }

        try {
            if (cursor == null || !hasRows(cursor)) {
                return java.util.Collections.emptyList();
            }

            // Sized to the row count, because at most one item is added per row.
            final List<ActionItem> items = new java.util.ArrayList<ActionItem>(cursor.getCount());

            // The body reads the current row before it advances, so the first row read is the one
            // hasRows leaves the cursor on.
            do {
                // These defaults decide the outcome when a read throws: a failed url read leaves
                // "" and the row is skipped, but if only the date read fails, the date stays 0 and
                // the row is still kept.
                String url = ""; // $NON-NLS-1$
                long date = 0;
                String title = ""; // $NON-NLS-1$

                try {
                    url = cursor.getString(cursor.getColumnIndexOrThrow("url")); // $NON-NLS-1$
                    date = cursor.getLong(cursor.getColumnIndexOrThrow("date")); // $NON-NLS-1$
                    title = com.google.common.base.Strings.nullToEmpty(cursor.getString(cursor.getColumnIndexOrThrow("title"))); // $NON-NLS-1$
                }
                catch (Exception e) {
                    Log.e("WebHistoryActionList", "Failed to read entry from web history", e);
                }

                if (!com.google.common.base.Strings.isNullOrEmpty(url) && date >= 0) {
                    final UrlClip item = UrlClip.create(date, title, url, dateStringFormatter);

                    items.add(new WebHistoryItem(item));
                }
                else {
                    Log.e("WebHistoryActionList", "Skipping web history action due to invalid data - date: " + date + " url: " + url + " title: " + title);
                }

            }
            while (cursor.moveToNext());

            return items;
        }
        finally {
            // Runs on every return after a successful query, including the early empty one, when
            // cursor may be null.
            FileUtils.closeCursor(cursor);
        }
    }
}
