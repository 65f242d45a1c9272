/*
 * Reads videos from external media storage into VideoItems, converting each row through
 * VideoMetadata to a VideoAction. Rows that yield no action are dropped. A null cursor or no rows
 * is logged before an empty list is returned, and the cursor is closed in every case.
 */
package com.selvozo.actionstream;

import android.database.Cursor;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;

import com.selvozo.app.App;
import com.selvozo.common.FileUtils;
import com.selvozo.common.items.VideoAction;
import com.selvozo.feed.ActionItem;
import com.selvozo.feed.VideoItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Registered by ActionStreamObserver as one of its sources, with the dispatcher as listener and
 * the observer thread's handler.
 */
public final class VideoSource extends ContentStream {

    VideoSource(ActionListener listener, Handler handler) {
        super(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DATE_TAKEN, listener, handler);
    }

    @Override
    protected List<ActionItem> queryItems(String selection, String sortOrder) {
        com.google.common.base.Preconditions.checkNotNull(contentUri);
        Cursor cursor = App.getContext().getContentResolver().query(contentUri,
                VideoMetadata.PROJECTION, selection, null, sortOrder);
        List<ActionItem> items;
        try {
            if (cursor != null && hasRows(cursor)) {
                items = new ArrayList<ActionItem>(cursor.getCount());
                do {
                    VideoMetadata meta = VideoMetadata.fromCursor(cursor);
                    VideoItem item = null;
                    VideoAction action = meta.toAction();
                    // A null action marks a row that could not be converted; it is dropped and the
                    // scan continues.
                    if (action != null) {
                        item = new VideoItem(action);
                    }
                    if (item != null) {
                        items.add(item);
                    }
                } while (cursor.moveToNext());
            } else {
                // The same message is logged for a null cursor and for an empty result, so the log
                // does not tell them apart.
                Log.e("VideoActionStream", "Unable to access the Media URI or no videos were found");
                items = Collections.emptyList();
            }
        } finally {
            FileUtils.closeCursor(cursor);
        }
        return items;
    }
}
