/*
 * Holds the date taken, title, file path, file name and MIME type shared by photo and video
 * entries, and carries them across processes as a Parcelable. The constructor runs the incoming
 * path through uriToPath, so a file URI is stored as its plain path. writeToParcel and the Parcel
 * constructor must keep the same field order, and VideoMetadata appends its own fields after these
 * five.
 */
package com.selvozo.actionstream;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Strings;

/**
 * Encapsulates common data for image and video content.
 */
public class MediaMetadata implements Parcelable {

    public static String uriToPath(String fileUri) {
        if (fileUri == null) return null;

        Uri uri = Uri.parse(fileUri);
        return uri.getPath();
    }

    public static final Creator<MediaMetadata> CREATOR = new Creator()
    {
        public MediaMetadata createFromParcel(Parcel source)
        {
            return new MediaMetadata(source);
        }

        public MediaMetadata[] newArray(int size)
        {
            return new MediaMetadata[size];
        }
    };

    protected final long dateTaken;
    protected final String title;
    protected final String filePath;
    protected final String fileName;
    protected String mimeType;

    public MediaMetadata(long dateTaken, String title, String filePath, String fileName, String mimeType) {
        this.dateTaken = dateTaken;
        this.title = title;
        this.filePath = uriToPath(filePath);
        this.fileName = fileName;
        this.mimeType = mimeType;
    }

    protected MediaMetadata(Parcel source) {
        // Reads the long, then four strings in the order writeToParcel wrote them; the path read
        // back goes through uriToPath again in the main constructor.
        this(source.readLong(), source.readString(), source.readString(), source.readString(), source.readString());
    }

    public final long getDateTaken() {
        return dateTaken;
    }

    public final String getTitle() {
        return title;
    }

    public final String getFilePath() {
        return filePath;
    }

    public final String getMimeType() {
        return mimeType;
    }

    public final String getFileName() {
        return fileName;
    }

    public final void setMimeType(String mimeType) {
        // Replaces the type only when the current one is null or empty; otherwise the current
        // value is kept.
        if (Strings.isNullOrEmpty(this.mimeType)) {
            this.mimeType = mimeType;
        }
    }

    /**
     * A negative date, or any string field null or empty, makes the entry invalid.
     */
    protected final boolean isValid() {
        // A date of 0 passes, so entries built with no date taken still count as valid.
        return dateTaken >= 0 && !Strings.isNullOrEmpty(filePath) && !Strings.isNullOrEmpty(fileName) && !Strings.isNullOrEmpty(title) && !Strings.isNullOrEmpty(mimeType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(dateTaken);
        dest.writeString(title);
        dest.writeString(filePath);
        dest.writeString(fileName);
        dest.writeString(mimeType);
    }
}
