/*
 * Keeps HTTP responses in one shared DiskLruCache under an "http" folder in the process cache
 * directory. save writes one entry per URL, keyed through keyGenerator, as header bytes, CRLF,
 * then the body. loadHeaders reads the whole entry into cachedRequestData and parses its headers.
 * load then cuts the body out of that same buffer, so load must follow loadHeaders for the same
 * URL on the same instance, or it returns an earlier entry's body or an empty array. Errors are
 * logged and end as no-ops or empty results rather than exceptions.
 */
package com.selvozo.connection;

import android.util.Log;

import com.selvozo.common.FileUtils;
import com.selvozo.common.json.CacheStore;
import com.selvozo.common.json.HttpCacheStore;
import com.selvozo.common.json.HttpCacheStoreHelper;
import com.google.common.io.ByteStreams;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Map;

public final class DiskCacheStore implements HttpCacheStore{
    /**
     * Maps each URL to the key used in DiskLruCache.
     */
    private final CacheStore keyGenerator = new FileUtils();
    /**
     * Holds the raw entry from the last loadHeaders that found one. It is shared by all URLs on
     * this instance.
     */
    private byte[] cachedRequestData = null;

    @Override
    public final void save(String url, Map<String, String> headers, byte[] body){
        if (headers == null) {
            // Missing headers or body are stored as empty rather than failing.
            headers = Collections.emptyMap();
        }
        if (body == null) {
            body = new byte[0];
        }
        StringBuilder msg = new StringBuilder("writeRequest, url:").append(url).append(" headerCount: ").append(headers.size());
        msg.append(" content length: ").append(body.length);
        try {
            // getCache throws when the folder cannot be made or no space is allowed; the outer
            // catch logs it.
            DiskLruCache cache = CacheHolder.SINGLETON_INSTANCE.getCache();
            DiskLruCache.Editor editor;
            try {
                String key = keyGenerator.getString(url);
                editor = cache.edit(key);
            } catch (IOException e) {
                Log.e("LruBackedCacheStore", "Could not edit cache for " + url, e);
                return;
            }
            // DiskLruCache returns a null editor while another edit of the same key is open, so
            // this write is skipped.
            if (editor == null) {
                Log.e("LruBackedCacheStore", "Could not edit cache for " + url);
                return;
            }
            OutputStream os = null;
            try {
                // Index 0 is the only value slot, because the cache is opened with one value per
                // entry.
                os = editor.newOutputStream(0);
                os.write(HttpCacheStoreHelper.headersToBytes(headers));
                os.write(HttpCacheStore.CRLF);
                os.write(body);
            } catch (IOException e) {
                Log.e("LruBackedCacheStore", "Could not write to cache for " + url, e);
                // abort drops the partial write, so readers never see half an entry.
                editor.abort();
                return;
            } finally {
                // The stream is closed before commit so every written byte is in the entry's file.
                FileUtils.closeQuietly(os);
            }
            try {
                // Only after commit can get() return the new entry.
                editor.commit();
                return;
            } catch (IOException e) {
                Log.e("LruBackedCacheStore", "Could not commit to cache for " + url, e);
                return;
            }
        } catch (IOException e) {
            Log.e("LruBackedCacheStore", "Error on writeRequest", e);
        }
    }

    @Override
    public final Map<String, String> loadHeaders(String url){
        try {
            DiskLruCache cache = CacheHolder.SINGLETON_INSTANCE.getCache();
            try {
                String key = keyGenerator.getString(url);
                DiskLruCache.Snapshot snapshot = cache.get(key);
                // With no entry for the URL, cachedRequestData keeps its previous value.
                if (snapshot == null) {
                    return Collections.emptyMap();
                }
                try {
                    cachedRequestData = ByteStreams.toByteArray(snapshot.getInputStream(0));
                    return HttpCacheStoreHelper.parseHeaders(cachedRequestData);
                } catch (IOException e) {
                    Log.e("LruBackedCacheStore", "IOException in getCachedHeaders");
                    // After a read error the buffer is emptied, so a following load returns no
                    // body.
                    cachedRequestData = new byte[0];
                    return HttpCacheStoreHelper.parseHeaders(cachedRequestData);
                } finally {
                    // The snapshot is closed on every path, success or not.
                    snapshot.close();
                }
            } catch (IOException e) {
                Log.e("LruBackedCacheStore", "Could not open snapshot for " + url);
                return Collections.emptyMap();
            }
        } catch (IOException e) {
            Log.e("LruBackedCacheStore", "Error when reading cache entry", e);
            return Collections.emptyMap();
        }
    }

    @Override
    public final byte[] load(String url){
        byte[] body;

        // Null until some loadHeaders call on this instance has read an entry.
        if (cachedRequestData == null) {
            StringBuilder msg = new StringBuilder("RequestData for ").append(url).append(" was null");
            body = new byte[0];
        } else {
            // The body is whatever follows the HEADER_END marker in the buffered entry.
            body = HttpCacheStoreHelper.bodyAfterHeaders(HttpCacheStore.HEADER_END, cachedRequestData);
        }
        return body;
    }

    /**
     * One DiskLruCache per process, opened lazily; getCache is synchronized so concurrent first
     * calls open it only once.
     */
    public enum CacheHolder{
        SINGLETON_INSTANCE;
        private DiskLruCache diskCache;

        private CacheHolder(){
            diskCache = null;
        }

        public final synchronized DiskLruCache getCache() throws IOException{
            if(diskCache != null){
                return diskCache;
            }
            FileUtils fileUtils = new FileUtils();
            File cacheFile = new File(FileUtils.getProcessCacheDir(), "http");
            StringBuilder msg = new StringBuilder("DiskCache init with path: ").append(cacheFile.getAbsolutePath());
            // The folder is created on first use, and failing to create it aborts the open.
            if( (!cacheFile.exists()) && (!cacheFile.mkdirs())){
                throw new IOException("Could not create cache dir: " + cacheFile.getAbsolutePath());
            }
            long availableSpace = fileUtils.getCacheSize();
            // A size of zero is treated as no room for a cache.
            if(availableSpace == 0L){
                throw new IOException("Not enough space for disk cache");
            }
            // Arguments are the folder, cache version 1, one value per entry, and the maximum size
            // in bytes from getCacheSize.
            diskCache = DiskLruCache.open(cacheFile, 1, 1, availableSpace);
            return diskCache;
        }

        /**
         * After closing, the next getCache opens the cache again from disk.
         */
        public final void closeCache(){
            if(diskCache != null){
                try{
                    diskCache.close();
                } catch(IOException e){

                }
                // Cleared even if close threw.
                diskCache = null;
            }
        }

        /**
         * Deletes every cached entry and the cache directory; the next getCache opens an empty
         * cache.
         */
        public final void clear(){
            try{
                // getCache opens the cache first if it was closed, so clearing works even after
                // closeCache.
                getCache().delete();
            } catch(IOException e){
                Log.e("LruBackedCacheStore", "Could not clear the disk cache", e);
            }
            diskCache = null;
        }
    }
}
