/*
 * Wraps an AbstractHttpRequest so that GET responses are read from and written to a persistent
 * cache. fetch first encodes any pending params into the URL. prepareCache then loads the stored
 * entry for that URL plus the setHeader headers, copies it into the wrapped request, and adds
 * If-Modified-Since and If-none-match headers. A fresh entry is delivered through the subclass's
 * sendRequest without touching the network. Otherwise the wrapped request runs with
 * CacheResponseObserver, which stores cacheable replies, turns NOT_MODIFIED into
 * NOT_MODIFIED_CACHE and serves cached data on connection errors. CacheCheckCallback repeats the
 * freshness check for every redirect target.
 */
package com.selvozo.common.json;

import android.util.Log;

import com.google.common.base.Strings;

import com.selvozo.common.json.HttpCacheManager.CacheEntry;
import com.selvozo.common.json.UrlHelper.DownloadStatus;
import com.selvozo.common.postdata.PostData;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Caching wrapper around {@link AbstractHttpRequest}. Fresh cached responses
 * are returned without a network request; cacheable responses are stored.
 * Only GET requests are supported.
 */
public abstract class CachingHttpRequest implements NetworkRequest {
    /**
     * Underlying http request used to fetch data.
     */
    final AbstractHttpRequest request;
    /**
     * Replaced by prepareCache on every fetch and redirect. CacheResponseObserver saves new
     * responses through its store.
     */
    HttpCacheManager cache;
    private final CacheStore store;
    private HttpCacheStore storage;
    /**
     * Set by fetch and read later by CacheResponseObserver and CacheCheckCallback. A second fetch
     * on the same instance replaces it for any callbacks still pending.
     */
    ResultHandler requester;

    /**
     * The entry prepareCache chose for the current URL, or CacheEntry.EMPTY when nothing is
     * stored. The observers compare it with EMPTY to decide whether cached data can be served.
     */
    HttpCacheManager.CacheEntry cacheEntry;

    /**
     * The headers set through setHeader, as sent; they are part of the cache key.
     */
    private final Map<String, String> keyHeaders = new TreeMap<String, String>();

    public CachingHttpRequest(AbstractHttpRequest request,
            HttpCacheStore store, CacheStore cacheStore) {
        this.request = request;
        this.store = cacheStore;
        this.storage = store;
        cache = new HttpCacheManager(store, cacheStore);
        // Lets every redirect target be checked against the cache before it is followed.
        this.request.redirectFilter = new CacheCheckCallback(this);
    }

    @Override
    public void fetch(String url, ResultHandler requester) {
        // A null or empty URL is only logged, and the requester gets no callback.
        if (Strings.isNullOrEmpty(url)) {
            Log.e("CachingHttpRequest", "cannot get an empty URL");
            return;
        }
        this.requester = requester;
        String newUrl = url;
        Map<String, String> params = request.params;
        if (!params.isEmpty()) {
            new StringBuilder("Encoding url ")
                    .append(url)
                    .append(" with ")
                    .append(params.size())
                    .append(" params");
            // Params are moved into the URL and then cleared. This puts them in the cache key and
            // keeps a later fetch from appending them again.
            newUrl = UrlQuery.appendParams(url, params);
            params.clear();
        }
        prepareCache(newUrl, request);

        // prepareCache has already copied a fresh entry into the wrapped request, so sendRequest
        // can report OK with this wrapper as the result.
        if (!isCacheFresh(cacheEntry.headers)) {
            request.fetch(newUrl, new CacheResponseObserver());
        } else {
            sendRequest(requester, DownloadStatus.OK, this);
        }
    }

    @Override
    public final void fetchWithOptions(String url, ResultHandler requester,
            PostData data) {
        // Only fetch is supported here; this method and the next two variants always throw.
        throw new UnsupportedOperationException(
                "Post is not supported by CachingHttpRequest");
    }

    @Override
    public final void fetchInBackgroundWithOptions(String url,
            ResultHandler requester, PostData data) {
        throw new UnsupportedOperationException(
                "Put is not supported by CachingHttpRequest");
    }

    @Override
    public final void fetchInBackground(String url, ResultHandler requester) {
        throw new UnsupportedOperationException(
                "Delete is not supported by CachingHttpRequest");
    }

    @Override
    public final int getStatusCode() {
        return request.statusCode;
    }

    @Override
    public final String getUrl() {
        return request.getUrl();
    }

    @Override
    public final void cancel() {
        request.cancel();
    }

    @Override
    public final boolean isJson() {
        return request.isJson();
    }

    @Override
    public final String getCharset() {
        return request.getCharset();
    }

    @Override
    public final byte[] getBody() {
        return request.body;
    }

    @Override
    public final String getBodyText() {
        return request.getBodyText();
    }

    /**
     * Returns the wrapped request's own header map. applyEntry replaces it, and
     * CacheResponseObserver stamps it with the receive time.
     */
    @Override
    public final Map<String, String> getHeaders() {
        return request.responseHeaders;
    }

    @Override
    public final void setHeader(String key, String value) {
        // Values are sent URL-encoded (UTF-8, space as '+'), as the service decodes them, since a
        // header value cannot carry a letter outside ASCII.
        try {
            value = URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always available on the Java platform, so this branch is not reached.
            throw new AssertionError(e);
        }
        // Stored as sent, so the cache key keeps requests apart whose header values differ. For
        // example, the value "a b" becomes "a+b" both on the wire and in the key.
        keyHeaders.put(key, value);
        request.setHeader(key, value);
    }

    @Override
    public final String getContentType() {
        return request.getContentType();
    }

    @Override
    public final boolean isSuccessful() {
        return request.successful;
    }

    protected final class CacheResponseObserver implements ResultHandler {
        @Override
        public final void onSuccess(DownloadStatus status,
                NetworkRequest result) {
            // A 304 reply means the stored body is still valid. Applying the entry again makes the
            // wrapper expose the cached body and headers, and the requester sees
            // NOT_MODIFIED_CACHE.
            if (status == DownloadStatus.NOT_MODIFIED) {
                applyEntry(cacheEntry);
                requester.onSuccess(DownloadStatus.NOT_MODIFIED_CACHE,
                        CachingHttpRequest.this);
            } else {
                new StringBuilder().append(status.toString())
                        .append(" received in CachingHttpRequest.");
                Map<String, String> headers = result.getHeaders();
                String cacheControl = headers.get("Cache-Control");
                boolean noCache =
                        !Strings.isNullOrEmpty(cacheControl) &&
                                cacheControl.indexOf("no-cache") >= 0;
                if (!noCache) {
                    String pragma = headers.get("Pragma");
                    noCache =
                            !Strings.isNullOrEmpty(pragma) &&
                                    pragma.equalsIgnoreCase("no-cache");
                }
                if (!noCache) {
                    String expires = headers.get("Expires");
                    noCache =
                            !Strings.isNullOrEmpty(expires) && expires.equals("0");
                }
                if (!noCache) {
                    // Add received timestamp just before caching.
                    Map<String, String> responseHeaders = request.responseHeaders;
                    // isMaxAgeFresh later reads this stamp in whole seconds. An entry saved
                    // without it is never treated as fresh.
                    responseHeaders
                            .put("x-cc-local-time-received",
                                    Long.toString(nowSeconds()));
                    HttpCacheManager manager = cache;
                    String url = request.getUrl();
                    byte[] body = request.body;
                    // An empty URL gives no cache key, so nothing is saved, but the requester
                    // still hears of the success.
                    if (Strings.isNullOrEmpty(url)) {
                        Log.e("CachedRequest",
                                "cache: url is null or empty, aborting caching");
                    } else if (manager.isCacheable(body)) {
                        // Saved under cacheKey, so the same URL with different setHeader values
                        // gets a separate entry.
                        manager.store.save(cacheKey(url), responseHeaders, body);
                    }
                }
                requester.onSuccess(status, result);
            }
        }

        @Override
        public final void onProgress(DownloadStatus status,
                NetworkRequest result) {
            requester.onProgress(status, CachingHttpRequest.this);
            if (status == DownloadStatus.DOWNLOADING &&
                    cacheEntry != CacheEntry.EMPTY) {
                // While downloading, also report the cached data that is
                // already available.
                DownloadStatus newstatus = DownloadStatus.CACHED_STATUS_UPDATE;
                // prepareCache marks the request successful whenever it applies a non-empty entry,
                // and this check enforces that rule.
                if (!request.successful) {
                    throw new IllegalStateException(
                            "Caching request should contain cached data");
                }
                requester.onProgress(newstatus, CachingHttpRequest.this);
            }
        }

        @Override
        public final void onFailure(DownloadStatus status,
                NetworkRequest result) {
            // On a connection error with a cached entry, the cached data is applied and marked
            // successful but still reported through onFailure. Callers check isJson() and
            // isSuccessful() there.
            // REDIRECTED means CacheCheckCallback has already served the fresh entry as OK.
            if (status == DownloadStatus.REDIRECTED && cacheEntry != CacheEntry.EMPTY) {
                return;
            }
            // Without a cached entry, or for any error that is not a connection error, the failure
            // passes through unchanged.
            if (cacheEntry == CacheEntry.EMPTY ||
                    !status.isConnectionError()) {
                requester.onFailure(status, result);
            } else {
                // On a connection error with a cached entry present, serve
                // the cached data and mark the request as successful.
                applyEntry(cacheEntry);
                request.successful = true;
                requester.onFailure(status, result);
            }
        }
    }

    protected final static class CacheCheckCallback
            implements NetworkRequest.RedirectFilter {
        private final CachingHttpRequest owner;

        protected CacheCheckCallback(CachingHttpRequest owner) {
            this.owner = owner;
        }

        @Override
        public final boolean accept(String url, AbstractHttpRequest req) {
            // Loads the entry for the redirect target and sets conditional headers on the request
            // being redirected.
            owner.prepareCache(url, req);
            if (isCacheFresh(owner.cacheEntry.headers)) {
                owner.sendRequest(owner.requester, DownloadStatus.OK,
                        owner);
                // Returning false declines the redirect, since the requester already has OK with
                // the cached data. Returning true lets the redirect proceed.
                return false;
            }
            return true;
        }
    }

    /**
     * Subclasses deliver a result served from the cache with no network request.
     */
    protected abstract void sendRequest(ResultHandler requester,
            DownloadStatus downloadStatus, NetworkRequest result);

    /**
     * Copies a stored entry into the wrapped request: the body, the headers, and the content type
     * and charset parsed from its Content-Type header. Only a non-empty entry marks the request
     * successful.
     */
    protected final void applyEntry(CacheEntry cacheEntry) {
        request.body = cacheEntry.body;
        request.setResponseHeaders(cacheEntry.headers);
        String contentType = request.responseHeaders.get("Content-Type");
        request.parseContentType(contentType);
        request.parseCharset(contentType);
        if (cacheEntry != CacheEntry.EMPTY) {
            request.successful = true;
        }
    }

    /**
     * An entry is fresh only when Cache-Control carries a max-age. The first comma-separated part
     * starting with max-age decides. A missing or empty header, or no max-age part, means stale.
     */
    protected static boolean isCacheFresh(Map<String, String> headers) {
        String controlHeader = headers.get("Cache-Control");
        if (Strings.isNullOrEmpty(controlHeader)) {
            return false;
        }
        Vector<String> params = StringSplitter.split(controlHeader, ",");
        for (int i = 0; i < params.size(); i++) {
            String param = params.elementAt(i);
            if (param.startsWith("max-age")) {
                return isMaxAgeFresh(param, headers);
            }
        }
        return false;
    }

    private static boolean isMaxAgeFresh(String maxAgeAttribute,
            Map<String, String> headers) {
        // An entry without the receive stamp added by CacheResponseObserver cannot be aged, so it
        // counts as stale.
        if (Strings.isNullOrEmpty(headers.get("x-cc-local-time-received"))) {
            return false;
        }
        Vector<String> attr = StringSplitter.split(maxAgeAttribute, "=");

        // A part that does not split into exactly two pieces on '=' is stale.
        if (attr.size() != 2) {
            return false;
        }

        String maxAgeStr = attr.elementAt(1).trim();
        int maxAge = 0;
        try {
            maxAge = Integer.parseInt(maxAgeStr);
            // max-age=0 and non-numeric values both mean stale.
            if (maxAge == 0) {
                return false;
            }
        } catch (NumberFormatException e) {
            return false;
        }

        int xCCLocalTimeReceived = Integer.parseInt(
                headers.get("x-cc-local-time-received"));
        long currentTime = nowSeconds();
        // Example: received at 1000 with max-age=60. At 1059 the difference is 59, which is below
        // 60, so the entry is fresh. At 1060 it is stale.
        return (currentTime - xCCLocalTimeReceived) < maxAge;
    }

    static long nowSeconds() {
        // Whole seconds since the epoch, the same unit as max-age and the stored receive stamp.
        return (new Date()).getTime() / 1000;
    }

    /**
     * The cache key of a URL: the URL, followed by the headers set through setHeader, so a request
     * with other header values (another search query) never gets this one's entry.
     */
    private String cacheKey(String url) {
        // For example, URL u with header q set to "a b" gives the key "u {q=a+b}", because TreeMap
        // prints its entries sorted by key.
        return keyHeaders.isEmpty() ? url : url + " " + keyHeaders;
    }

    private void prepareCache(String newUrl, AbstractHttpRequest target) {
        // A new manager is built on every call, over the same two stores.
        cache = new HttpCacheManager(storage, store);
        // When the manager has no pending entry, the stored headers are read first. Null or empty
        // headers give CacheEntry.EMPTY, and the body is then not loaded.
        if (cache.pendingEntry == null) {
            Map<String, String> headers =
                    cache.store.loadHeaders(cacheKey(newUrl));
            if (headers == null || headers.isEmpty()) {
                cache.pendingEntry = CacheEntry.EMPTY;
            } else {
                byte[] body = cache.store.load(cacheKey(newUrl));
                cache.pendingEntry = new CacheEntry(headers, body);
            }
        }
        cacheEntry = cache.pendingEntry;
        // Applying the entry up front lets a fresh hit, a 304 and a connection error all serve the
        // same cached data.
        if (cacheEntry != CacheEntry.EMPTY) {
            applyEntry(cacheEntry);
        }
        Map<String, String> headers = cacheEntry.headers;
        if (headers == null || headers.size() == 0) {
            return;
        }
        // Conditional headers go on target, which may be the request being redirected, so the
        // server can answer NOT_MODIFIED.
        String date = headers.get("Last-Modified");
        if (!Strings.isNullOrEmpty(date)) {
            // Set If-Modified-Since
            target.requestHeaders.put("If-Modified-Since",
                    date);
        }
        String eTag = headers.get("ETag");
        if (!Strings.isNullOrEmpty(eTag)) {
            // Set If-none-match
            target.requestHeaders.put("If-none-match", eTag);
        }
    }
}
