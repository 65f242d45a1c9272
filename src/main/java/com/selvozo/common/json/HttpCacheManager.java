package com.selvozo.common.json;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class HttpCacheManager
{
    private final CacheStore storage;

    public static final class CacheEntry
    {
        /**
         * Shared instance with an empty mutable map and no body.
         */
        public static final CacheEntry EMPTY = new CacheEntry(new HashMap<String, String>(0), new byte[0]);

        final Map<String, String> headers;

        final byte[] body;

        public CacheEntry(Map<String, String> headers, byte[] body)
        {
            this.headers = headers;
            this.body = body;
        }
    }

    final HttpCacheStore store;

    CacheEntry pendingEntry;

    public HttpCacheManager(HttpCacheStore httpCacheStore, CacheStore storage)
    {
        // Only httpCacheStore is checked. storage must be non-null before isCacheable is called.
        Preconditions.checkNotNull(httpCacheStore, "httpCacheStore cannot be null");
        this.store = httpCacheStore;
        this.storage = storage;
    }

    /** Whether the bytes are shorter than 65% of the cache size. */
    final boolean isCacheable(byte[] bytes)
    {
        if (bytes == null)
        {
            return false;
        }
        try
        {
            int actualCacheSize = bytes.length;
            long possibleCacheSize = storage.getCacheSize();

            // With a cache size of 1000, anything under 650 bytes counts as cacheable. Null bytes
            // or an IOException give false.
            return (possibleCacheSize * .65f > actualCacheSize);
        }
        catch (IOException e)
        {
            return false;
        }
    }

}
