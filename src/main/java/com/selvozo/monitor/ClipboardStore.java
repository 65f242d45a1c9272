/*
 * Keeps copied texts in the clipboard content provider and tracks which texts the app wrote
 * itself. insertClip stores a row, and for a hidden row it also records the text in an in-memory
 * set. The monitor can test that set with containsHiddenContent and later take the row id with
 * findHiddenClipId, which clears the mark. The latest-row queries look only at visible rows,
 * newest created first.
 */
package com.selvozo.monitor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.selvozo.common.FileUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Contract and helpers for the table of {@link ClipboardContentProvider}. Rows with visibility 1
 * are the local copy history; rows with visibility 0 are the app's own clipboard writes, which
 * stay hidden and are removed once the clipboard monitor sees them.
 */
public final class ClipboardStore {
    /** Texts the app itself put on the clipboard, not yet seen by the monitor. */
    private static final Set<String> hiddenContents = Collections.synchronizedSet(new HashSet<String>());

    public static final class ClipboardColumns {
        public static final Uri contentUri = Uri.parse("content://com.selvozo.monitor.localclipboard/clipboard");
        /** Base for the URI of one row, with ContentUris.withAppendedId. */
        public static final Uri contentUriSlash = Uri.parse("content://com.selvozo.monitor.localclipboard/clipboard/");
    }

    public static final class Clips {
        public static final Uri CONTENT_URI = ClipboardColumns.contentUri;
    }

    /** Marks a text the app is about to put on the clipboard itself, so it stays hidden. */
    public static void addHiddenContent(String content) {
        // Being a set, a text marked twice is one entry, so the first findHiddenClipId for it
        // clears the mark for both writes.
        hiddenContents.add(content);
    }

    /** True when the text is one the app put on the clipboard itself. */
    public static boolean containsHiddenContent(String content) {
        return hiddenContents.contains(content);
    }

    /** The id of the hidden row holding this text, or "" when there is none. */
    public static String findHiddenClipId(Context context, String content) {
        // The mark is removed before the query, so it is gone even when no hidden row matches and
        // "" is returned.
        hiddenContents.remove(content);
        Cursor cursor = context.getContentResolver().query(Clips.CONTENT_URI, new String[] { "_id" },
                "content=? AND visibility=?", new String[] { content, "0" }, null);
        try {
            // With several hidden rows of the same text, the first row the provider returns is
            // used.
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : "";
        } finally {
            FileUtils.closeCursor(cursor);
        }
    }

    /** The text of the newest visible row, or "" when there is none. */
    public static String getLatestContent(Context context) {
        Cursor cursor = queryLatest(context, "content");
        try {
            // A null content column also gives "", so callers never get null from here.
            return cursor != null && cursor.moveToFirst() && cursor.getString(0) != null ? cursor.getString(0) : "";
        } finally {
            FileUtils.closeCursor(cursor);
        }
    }

    /** The creation time in ms of the newest visible row, or 0 when there is none. */
    public static long getLatestCreated(Context context) {
        Cursor cursor = queryLatest(context, "created");
        try {
            // An empty table gives 0, so 0 means there is no visible copy.
            return cursor != null && cursor.moveToFirst() ? cursor.getLong(0) : 0;
        } finally {
            FileUtils.closeCursor(cursor);
        }
    }

    /** Stores a copied text; a text that is not visible is one the app copied itself. */
    public static Uri insertClip(String content, Context context, boolean visible) {
        // The mark is set before the insert, so containsHiddenContent already answers true while
        // the row is being written.
        if (!visible) {
            addHiddenContent(content);
        }
        ContentValues values = new ContentValues();
        values.put("content", content);
        values.put("type", "text/plain");
        values.put("visibility", visible ? 1 : 0);
        return context.getContentResolver().insert(Clips.CONTENT_URI, values);
    }

    /** Deletes hidden rows left from earlier runs. */
    public static void deleteStaleHidden(Context context) {
        // Removes every hidden row, matched only on visibility; the in-memory marks are left as
        // they are.
        context.getContentResolver().delete(Clips.CONTENT_URI, "visibility=?", new String[] { "0" });
    }

    private static Cursor queryLatest(Context context, String column) {
        // Sorting on created, descending, puts the newest visible row first, which is the row
        // moveToFirst reads.
        return context.getContentResolver().query(Clips.CONTENT_URI, new String[] { column },
                "visibility=?", new String[] { "1" }, "created DESC");
    }
}
