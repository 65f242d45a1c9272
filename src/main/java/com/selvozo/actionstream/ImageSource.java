/*
 * Reads photos from external media storage, with the caller's selection and sort order, into
 * PhotoItems. Each row goes through PhotoMetadata to an ImageClip, and rows whose metadata yields
 * no action are dropped. The cursor is closed in every case, and a null cursor or no rows gives an
 * empty list.
 */
package com.selvozo.actionstream;

import android.database.Cursor;
import android.os.Handler;
import android.provider.MediaStore;

import com.selvozo.app.App;
import com.selvozo.common.FileUtils;
import com.selvozo.common.items.ImageClip;
import com.selvozo.feed.ActionItem;
import com.selvozo.feed.PhotoItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Class that handles creating a list of photos.
 */
public final class ImageSource extends ContentStream {

    ImageSource(ActionListener listener, Handler handler) {
        // DATE_TAKEN is the date column handed to the base class for this stream.
        super(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATE_TAKEN, listener, handler);
    }

    @Override
    protected List<ActionItem> queryItems(String selection, String sortOrder) {
        com.google.common.base.Preconditions.checkNotNull(contentUri);
        Cursor cursor = App.getContext().getContentResolver().query(
                contentUri, PhotoMetadata.PROJECTION, selection, null, sortOrder);
        List<ActionItem> items;
        try {
            if (cursor != null && hasRows(cursor)) {
                items = new ArrayList<ActionItem>(cursor.getCount());
                do {
                    PhotoItem item = null;
                    PhotoMetadata meta = PhotoMetadata.fromCursor(cursor);
                    ImageClip action = meta.toAction();
                    // A null action marks a row that could not be converted; it is skipped and the
                    // scan goes on.
                    if (action != null) {
                        item = new PhotoItem(action);
                    }
                    if (item != null) {
                        items.add(item);
                    }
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
