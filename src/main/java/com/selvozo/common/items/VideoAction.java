package com.selvozo.common.items;

import com.selvozo.common.json.DateStringFormatter;

/**
 * Video clip.
 */
public final class VideoAction extends FileBackedClip
{
    /* Video id; -1 when not given. */
    public final int videoId;

    public VideoAction(long inDate, 
                       String inTitle,
                       String path,
                       String fileName,
                       String mimetype,
                       DateStringFormatter dateStringFormatter)
    {
        // Delegates with video id -1, meaning none given, and stores no duration.
        this(inDate, inTitle, path, fileName, mimetype, -1, dateStringFormatter);
    }

    private VideoAction(long date,
                        String title,
                        String path,
                        String fileName,
                        String mimeType,
                        int videoId,
                        DateStringFormatter dateStringFormatter)
    {
        super(date, dateStringFormatter, path, fileName, mimeType, title);

        attributes.put("type", "VIDEO");
        this.videoId = videoId;
    }
    
    /**
     * Adds the duration attribute only when it is non-zero.
     */
    public VideoAction(long date,
                       String title,
                       String path,
                       String fileName,
                       String mimeType,
                       int videoId,
                       long duration,
                       DateStringFormatter dateStringFormatter)
    {
        this(date, title, path, fileName, mimeType, videoId, dateStringFormatter);

        // A zero duration is not stored, so the JSON has no duration key for it.
        if (duration != 0)
            attributes.put("duration", Long.toString(duration));
    }
      
    public final long getDuration()
    {
        final String duration = attributes.get("duration");
        return com.google.common.base.Strings.isNullOrEmpty(duration) ? 0 : Long.parseLong(duration);
    }
}
