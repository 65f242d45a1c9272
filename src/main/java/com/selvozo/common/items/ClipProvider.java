package com.selvozo.common.items;

import com.selvozo.common.json.CacheStore;
import com.selvozo.common.json.RequestSource;
import com.selvozo.common.json.ResultHandler;

import java.io.IOException;

/**
 * Clip provider interface.
 */
public interface ClipProvider
{
    long getTimestamp();

    /**
     * Can read the cache store, hence the IOException; file-backed clips ask the store for the
     * file size instead of measuring content.
     */
    long getSize(CacheStore cacheStore) throws IOException;

    void upload(RequestSource requestSource, ResultHandler resultHandler, CacheStore cacheStore, String source);

    String getContent();

    String getType();

    String getTitle();

    /** Returns the extra data to send with the clip, or null if there isn't any */
    String getExtra();

    String toJson();
}
