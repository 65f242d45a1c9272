/*
 * Reads visible entries from the app's clipboard store provider and turns each into a CopyItem
 * around a TextClip. queryItems adds a visibility condition to the caller's selection and reads
 * content, creation time, type and id for every row. Rows that fail validation or have no type are
 * logged and skipped, and the cursor is closed in every case.
 */
package com.selvozo.actionstream;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.util.Log;

import com.selvozo.app.App;
import com.selvozo.common.FileUtils;
import com.selvozo.common.items.TextClip;
import com.selvozo.feed.ActionItem;
import com.selvozo.feed.CopyItem;
import com.selvozo.monitor.ClipboardStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Handles creating a list of clip board entries.
 */
public final class ClipboardSource extends ContentStream {

    public ClipboardSource(ActionListener listener, Handler handler) {
        // created serves both as the timestamp read per row and as the date column handed to the
        // base class.
        super(ClipboardStore.ClipboardColumns.contentUri, "created",
                listener, handler);
    }

    @Override
    protected List<ActionItem> queryItems(String selection, String sortOrder) {
        Context context = App.getContext();
        String[] projection = new String[] {
                "content",
                "created",
                "type",
                "_id"
        };

        // Start building the selection with whether or not we were passed a selection argument
        final StringBuilder buffer = new StringBuilder(com.google.common.base.Strings.nullToEmpty(selection));
        // The comparison is by reference, so only a selection that is the NO_VALUE object itself
        // gets no joiner; for example, selection "created>100" becomes "created>100 AND
        // visibility=?".
        if (selection != NO_VALUE) {
            buffer.append(" AND ");
        }

        // Finally add the selection for the database
        buffer.append("visibility").append("=?");

        // The single argument binds visibility to 1, so only rows with that value are returned.
        String[] args = new String[] { Integer.toString(1) };

        Cursor cursor = context.getContentResolver().query(contentUri,
                projection, buffer.toString(), args, sortOrder);
        List<ActionItem> items;

        try {
            if (cursor != null && hasRows(cursor)) {
                items = new ArrayList<ActionItem>(cursor.getCount());

                do {
                    // Defaults are reset for each row; a failed read leaves them for the validity
                    // check below.
                    String content = "";
                    long date = 0;
                    String id = "";
                    String type = "";

                    try {
                        content = cursor.getString(cursor.getColumnIndex("content"));
                        date = cursor.getLong(cursor.getColumnIndex("created"));
                        id = cursor.getString(cursor.getColumnIndex("_id"));
                        type = cursor.getString(cursor.getColumnIndex("type"));
                    } catch (Exception e) {
                        Log.e("CopyActionList", "Failed to read copy: ", e);
                    }

                    // A row is kept only if isValidRow accepts its date, content and id and its
                    // mime type is non-empty.
                    if (!isValidRow(date, content, id) || com.google.common.base.Strings.isNullOrEmpty(type)) {
                        Log.e("CopyActionList",
                                "Skipping copy action due to invalid data - " +
                                "date: " + date + " content: "
                                + content + " id: " + id + "  type: " + type);
                        // continue in a do-while still evaluates moveToNext, so the loop moves on
                        // to the next row.
                        continue;
                    }

                    // Builder fields are set after construction, and the stored type becomes the
                    // clip's mime type.
                    TextClip.TextClipBuilder builder =
                            new TextClip.TextClipBuilder(content, dateStringFormatter);
                    builder.mimetype = type;
                    builder.date = date;
                    builder.id = id;

                    TextClip action = builder.build();
                    items.add(new CopyItem(action));
                } while (cursor.moveToNext());
            } else {
                items = Collections.emptyList();
            }
        } finally {
            FileUtils.closeCursor(cursor);
        }
        return items;
    }
}
