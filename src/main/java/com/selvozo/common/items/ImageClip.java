/*
 * Sets up a file-backed clip for an image by passing the file details up and then tagging it with
 * the PICTURE type.
 */
package com.selvozo.common.items;

import com.selvozo.common.json.DateStringFormatter;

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
            DateStringFormatter dateStringFormatter)
    {
        // fileBaseName, not filename, becomes the title and so the content of the image clip.
        super(date, dateStringFormatter, path, filename, mimetype, fileBaseName);

        // This runs after the parent constructor, so it overrides any type value the parent put
        // into attributes.
        attributes.put("type", "PICTURE");
    }
}
