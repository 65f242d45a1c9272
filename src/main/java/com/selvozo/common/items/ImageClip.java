package com.selvozo.common.items;

import com.selvozo.common.json.ByteCountFormatter;

/**
 * Images
 */
public final class ImageClip extends FileBackedClip
{
    public ImageClip(long date,
            String fileBaseName,
            String path,
            String filename,
            String mimetype,
            ByteCountFormatter byteCountFormatter)
    {
        // fileBaseName, not filename, becomes the title and so the content of the image clip.
        super(date, byteCountFormatter, path, filename, mimetype, fileBaseName);

        attributes.put("type", "PICTURE");
    }
}
