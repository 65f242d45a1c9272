/*
 * Builds video metadata from a MediaStore video cursor row or from a bare file, adding the media
 * id and duration to the shared fields, and turns it into a VideoAction when valid. fromCursor
 * reads the current row of an already positioned cursor. With both constructors private,
 * fromCursor, fromFile and CREATOR are the only ways to create one. The two extra fields go into
 * the Parcel after the inherited five, and the Parcel constructor reads them back in that same
 * order. toAction returns null for invalid entries.
 */
package com.selvozo.actionstream;

import android.database.Cursor;
import android.os.Parcel;
import android.provider.MediaStore;
import android.util.Log;

import com.selvozo.common.items.VideoAction;
import com.google.common.base.Strings;

/**
 * Encapsulates video metadata.
 */
public class VideoMetadata extends MediaMetadata {

    /**
     * The field names which are needed for a valid video media entry.
     */
    public static final String[] PROJECTION = new String[]{
            MediaStore.Video.VideoColumns.DATE_TAKEN,
            MediaStore.MediaColumns.TITLE,
            MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns._ID,
            MediaStore.Video.VideoColumns.DURATION
    };

    public static final Creator<VideoMetadata> CREATOR = new Creator() {
        public VideoMetadata createFromParcel(Parcel source) {
            return new VideoMetadata(source);
        }

        public VideoMetadata[] newArray(int size) {
            return new VideoMetadata[size];
        }
    };

    private static final String TAG = VideoMetadata.class.getName();

    /**
     * Create video metadata from the cursor.
     */
    public static VideoMetadata fromCursor(Cursor cur) {
        // Defaults of 0, empty strings, id -1 and duration 0 remain for any column the cursor
        // lacks, because getColumnIndex returns -1 for a missing column.
        long dateTaken = 0;
        String title = "";
        String filePath = "";
        String fileName = "";
        String mimeType = "";
        int id = -1;
        long duration = 0;

        try {
            // get the column id of the column that we are interested in
            int resDateTaken = cur.getColumnIndex(MediaStore.Video.VideoColumns.DATE_TAKEN);
            if (resDateTaken != -1) {
                dateTaken = cur.getLong(resDateTaken);
            }
            int resTitle = cur.getColumnIndex(MediaStore.MediaColumns.TITLE);
            if (resTitle != -1) {
                title = cur.getString(resTitle);
            }
            int resFilePath = cur.getColumnIndex(MediaStore.MediaColumns.DATA);
            if (resFilePath != -1) {
                filePath = cur.getString(resFilePath);
            }
            int resFileName = cur.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
            if (resFileName != -1) {
                fileName = cur.getString(resFileName);
            }
            int resMimeType = cur.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE);
            if (resMimeType != -1) {
                mimeType = cur.getString(resMimeType);
            }
            int resId = cur.getColumnIndex(MediaStore.MediaColumns._ID);
            if (resId != -1) {
                id = cur.getInt(resId);
            }
            int resDuration = cur.getColumnIndex(MediaStore.Video.VideoColumns.DURATION);
            if (resDuration != -1) {
                duration = cur.getLong(resDuration);
            }

            // A negative duration is treated as zero
            if (duration < 0) {
                duration = 0;
            }

        } catch (Exception e) {
            // A failure is logged and the values read before it are kept, so the row still yields
            // an object that isValid may reject.
            Log.e(TAG, "Failed to fetch video data", e);
        }

        //If the file has no title, use the name
        if (Strings.isNullOrEmpty(title) && !Strings.isNullOrEmpty(fileName)) {
            // For example an empty title with fileName "clip.mp4" becomes "clip.mp4".
            title = fileName;
        }
        return new VideoMetadata(dateTaken, title, filePath, fileName, mimeType, id, duration);
    }

    public static VideoMetadata fromFile(String filePath, String fileName, String mimeType) {
        // A file-only entry has date 0, the name as title, id -1 and duration 0; only path, name
        // and type decide whether it is valid.
        return new VideoMetadata(0, fileName, filePath, fileName, mimeType, -1, 0);
    }

    private VideoMetadata(long dateTaken, String title, String filePath, String fileName, String mimeType, int id, long duration) {
        super(dateTaken, title, filePath, fileName, mimeType);
        this.mediaId = id;
        this.duration = duration;
    }

    private VideoMetadata(Parcel source) {
        super(source);
        // Read after the five inherited fields, matching the order in which writeToParcel writes
        // id then duration.
        this.mediaId = source.readInt();
        this.duration = source.readLong();
    }
    private final int mediaId;
    private final long duration;

    public final VideoAction toAction() {

        VideoAction action = null;
        if (isValid()) {
            // Validity covers only the inherited fields, so an id of -1 and a duration of 0 are
            // still passed through to the action.
            action = new VideoAction(getDateTaken(), getTitle(), getFilePath(), getFileName(), getMimeType(), mediaId, duration, ContentStream.dateStringFormatter);
        } else {
            StringBuilder builder = new StringBuilder("Video action invalid")
                    .append(" - date: ").append(getDateTaken())
                    .append(" title: ").append(getTitle())
                    .append(" mimeType: ").append(getMimeType())
                    .append(" filePath: ").append(getFilePath())
                    .append(" fileName: ").append(getFileName())
                    .append(" duration: ").append(duration)
                    .append(" id: ").append(mediaId);
        }
        return action;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Appended after the inherited fields, so the Parcel constructor must read the int before
        // the long.
        dest.writeInt(this.mediaId);
        dest.writeLong(this.duration);
    }
}
