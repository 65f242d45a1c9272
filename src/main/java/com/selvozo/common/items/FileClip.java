package com.selvozo.common.items;

import com.selvozo.common.json.DateStringFormatter;

/**
 * A file that will be shared
 *
 */
public final class FileClip extends FileBackedClip
{
    public FileClip(long timeInMillis,
            String path,
            String fileName,
            String mimeType,
            String subject,
            DateStringFormatter dateStringFormatter)
    {
        // The file name is passed as the title as well, so it is also the clip content.
        super(timeInMillis, dateStringFormatter, path, fileName, mimeType, fileName);

        attributes.put("type", "FILE");

        // The subject attribute is only put conditionally and may be absent from the JSON.
        if (!com.google.common.base.Strings.isNullOrEmpty(subject))
            attributes.put("subject", subject);
    }
}
