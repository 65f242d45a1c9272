/*
 * Builds photo metadata from a MediaStore image cursor row or from a bare file, and turns it into
 * an ImageClip when every field is valid. fromCursor reads the PROJECTION columns of the cursor's
 * current row, so the caller must have positioned the cursor first. toAction returns null for
 * entries that fail isValid, so callers need a null check. CREATOR rebuilds instances from a
 * Parcel written by the inherited writeToParcel.
 */
package com.selvozo.actionstream;

import android.database.Cursor;
import android.os.Parcel;
import android.provider.MediaStore;
import android.util.Log;

import com.selvozo.common.items.ImageClip;
import com.google.common.base.Strings;

/**
 * Encapsulates photo metadata.
 */
public class PhotoMetadata extends MediaMetadata {

    /**
     * The field names which are needed for a valid photo media entry.
     */
    public static final String[] PROJECTION = new String[]{
            MediaStore.Images.ImageColumns.DATE_TAKEN,
            MediaStore.MediaColumns.TITLE,
            MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.MIME_TYPE
    };

    public static final Creator<PhotoMetadata> CREATOR = new Creator() {
        public PhotoMetadata createFromParcel(Parcel source) {
            return new PhotoMetadata(source);
        }

        public PhotoMetadata[] newArray(int size) {
            return new PhotoMetadata[size];
        }
    };

    private static final String TAG = PhotoMetadata.class.getName();

    /**
     * Create photo metadata from the cursor.
     */
    public static PhotoMetadata fromCursor(Cursor cur) {
        // Defaults stay in place for any column missing from the cursor, since getColumnIndex
        // returns -1 for it; an empty string left here later fails isValid.
        long dateTaken = 0;
        String title = "";
        String filePath = "";
        String fileName = "";
        String mimeType = "";

        try {
            // get the column id of the column that we are interested in
            int resFilePath = cur.getColumnIndex(MediaStore.MediaColumns.DATA);
            if (resFilePath != -1) {
                filePath = cur.getString(resFilePath);
            }
            int resDateTaken = cur.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN);
            if (resDateTaken != -1) {
                dateTaken = cur.getLong(resDateTaken);
            }
            int resTitle = cur.getColumnIndex(MediaStore.MediaColumns.TITLE);
            if (resTitle != -1) {
                title = cur.getString(resTitle);
            }
            int resFileName = cur.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
            if (resFileName != -1) {
                fileName = cur.getString(resFileName);
            }
            int resMimeType = cur.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE);
            if (resMimeType != -1) {
                mimeType = cur.getString(resMimeType);
            }

        } catch (Exception e) {
            // A read error is logged and the values read so far are kept, so a partly read row
            // still produces an object.
            Log.e(TAG, "Failed to fetch image data", e);
        }

        //If the file has no title, use the name
        if (Strings.isNullOrEmpty(title) && !Strings.isNullOrEmpty(fileName)) {
            // For example title "" with fileName "IMG_1.jpg" becomes title "IMG_1.jpg"; a null or
            // empty name leaves the title as it is.
            title = fileName;
        }
        return new PhotoMetadata(dateTaken, title, filePath, fileName, mimeType);
    }

    public static PhotoMetadata fromFile(String filePath, String fileName, String mimeType) {
        // Uses date 0 and the file name as title, so only the path, name and type decide validity.
        return new PhotoMetadata(0, fileName, filePath, fileName, mimeType);
    }

    public PhotoMetadata(long dateTaken, String title, String filePath, String fileName, String mimeType) {
        super(dateTaken, title, filePath, fileName, mimeType);
    }

    private PhotoMetadata(Parcel source) {
        super(source);
    }

    public final ImageClip toAction() {
        ImageClip action = null;
        if (isValid()) {
            // The shared formatter from ContentStream is handed to the clip.
            action = new ImageClip(dateTaken, title, filePath, fileName, mimeType, ContentStream.dateStringFormatter);
        } else {
            StringBuilder builder = new StringBuilder("Photo action invalid")
                    .append(" - date: ").append(dateTaken)
                    .append(" title: ").append(title)
                    .append(" mimetype: ").append(mimeType)
                    .append(" filePath: ").append(filePath)
                    .append(" fileName: ").append(fileName);
        }
        return action;
    }
}
