/*
 * Declares keyed access to cached entries: checking a key exists, deleting it, streaming it,
 * reading its size or string value, plus reading the total cache size.
 */
package com.selvozo.common.json;

import java.io.IOException;
import java.io.InputStream;

/**
 * Keyed cache access. HttpCacheManager.isCacheable compares getCacheSize against response lengths.
 */
public interface CacheStore
{
    public boolean exists(String key);

    public long getCacheSize() throws IOException;

    public void delete(String key)throws IOException;
    
    public InputStream openStream(String key)throws IOException;
    
    public long getFileSize(String key)throws IOException;
    
    public String getString(String key);
}
