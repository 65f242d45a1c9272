/*
 * Lets a ClipFormat cross a Parcel, so that ClipBundleConverter can store a clip's formats in a
 * Bundle. writeToParcel writes the format info map first, then type, title, isRef as a string,
 * content, preview, mimeType, description and size. CREATOR must read the fields back in exactly
 * that order, because a Parcel has no field names.
 */
package com.selvozo.common;

import android.os.Parcel;
import android.os.Parcelable;

import com.selvozo.common.json.ClipFormat;
import com.google.common.base.Strings;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A {@link android.os.Parcelable} wrapper for {@link com.selvozo.common.json.ClipFormat}.
 */
public class ParcelableFormat extends ClipFormat implements Parcelable {

    /**
     * The preview slot is filled from getPreviewOrIcon(), not the raw preview field; mimeType and
     * description pass through Strings.nullToEmpty first.
     */
    public static ParcelableFormat fromFormat(ClipFormat other) {
        return new ParcelableFormat(
                other.type,
                other.title,
                other.isRef,

                other.content,
                other.getPreviewOrIcon(),
                Strings.nullToEmpty(other.mimeType),
                Strings.nullToEmpty(other.description),

                other.size,
                other.formatInfo);
    }

    /**
     * Private, so instances come only from fromFormat or CREATOR.
     */
    private ParcelableFormat(String type, String title, boolean isRef, String content, String preview, String mimeType, String description, int size, Map<String, Map<String, String>> formatInfo) {
        super(type, title, isRef, content, preview, mimeType, description, size, formatInfo);
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null or non-Serializable map is written as an empty HashMap, so the reader gets an
        // empty map instead of failing.
        if (formatInfo instanceof Serializable) {
            dest.writeSerializable((Serializable) formatInfo);
        } else {
            dest.writeSerializable(new HashMap<String, Map<String, String>>(0));
        }

        dest.writeString(type);
        dest.writeString(title);
        // The boolean travels as "true" or "false", and Boolean.valueOf reads any other text as
        // false.
        dest.writeString(Boolean.toString(isRef));
        dest.writeString(content);
        // Preview-or-icon is written into the preview slot, so after a round trip the icon can
        // appear as the preview.
        dest.writeString(getPreviewOrIcon());
        dest.writeString(Strings.nullToEmpty(mimeType));
        dest.writeString(Strings.nullToEmpty(description));
        dest.writeInt(size);
    }

    public static final Parcelable.Creator<ParcelableFormat> CREATOR = new Creator<ParcelableFormat>() {
        @SuppressWarnings("unchecked")
        @Override
        public ParcelableFormat createFromParcel(Parcel source) {
            // The cast is unchecked; if the write order and this read order disagree, the values
            // land in the wrong fields or the read fails.
            Map<String, Map<String, String>> formatInfo = (Map<String, Map<String, String>>) source.readSerializable();

            String type = source.readString();
            String title = source.readString();
            boolean isRef = Boolean.valueOf(source.readString());

            String content = source.readString();
            String preview = source.readString();
            String mimeType = source.readString();
            String description = source.readString();
            int size = source.readInt();

            return new ParcelableFormat(type, title, isRef, content, preview, mimeType, description, size, formatInfo);
        }

        @Override
        public ParcelableFormat[] newArray(int size) {
            // Required by Parcelable.Creator so that arrays of this type can be unparcelled.
            return new ParcelableFormat[size];
        }
    };
}
