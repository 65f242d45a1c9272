package com.selvozo.common.items;

import com.selvozo.common.json.DateStringFormatter;
import com.selvozo.common.json.CacheStore;
import com.selvozo.common.json.PostingHelper;
import com.selvozo.common.json.RequestSource;
import com.selvozo.common.json.ResultHandler;

import java.io.IOException;

/**
 * Base class for all clip types that are attached to a file.
 */
public class FileBackedClip extends BaseClip
{
    private static final String TAG = FileBackedClip.class.getName();

    /**
     * The title also serves as the clip content, since getContent returns getTitle.
     */
    public FileBackedClip(long timeInMillis, DateStringFormatter dateStringFormatter, String path, String filename,
            String mimetype, String title)
    {
        super(timeInMillis, dateStringFormatter);
        attributes.put("path", path);
        attributes.put("filename", filename);
        attributes.put("mimetype", mimetype);
        attributes.put("title", title);
    }

    public final String getPath()
    {
        return attributes.get("path");
    }

    public final String getFilename()
    {
        return attributes.get("filename");
    }

    public final String getMimetype()
    {
        return attributes.get("mimetype");
    }

    /** Perform the actual upload */
    @Override
    public final void upload(RequestSource requestSource,
            ResultHandler resultHandler,
            CacheStore cacheStore,
            String source)
    {
        final String type = getType();
        new StringBuilder()
                .append("Uploading ").append(type)
                .append(" file-backed action from path ").append(getPath());

        // Uploads the file at the path instead of using the text posting in BaseClip.
        PostingHelper.postPartialCopy(this,
                requestSource,
                resultHandler,
                getFilename(),
                getPath(),
                getMimetype(),
                cacheStore,
                source,
                null, null);
    }

    @Override
    public final String getContent()
    {
        return getTitle();
    }

    /**
     * The size of the stored file, looked up by path. It is not the byte length of the content,
     * which here is only the title.
     */
    @Override
    public final long getSize(CacheStore cacheStore) throws IOException
    {
        return cacheStore.getFileSize(getPath());
    }

    @Override
    public final String getTitle()
    {
        return attributes.get("title");
    }
}
