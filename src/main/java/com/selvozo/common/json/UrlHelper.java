package com.selvozo.common.json;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * URL and query parameter manipulation for share URLs, plus the
 * shared {@link DownloadStatus} type used by the network layer.
 */
public final class UrlHelper {

    /** The service's base URL: the setting com.selvozo.baseUrl, else the public site. */
    public static String getBaseUrl() {
        return System.getProperty("com.selvozo.baseUrl", "https://www.clipshare.example");
    }

    /** Constructs a share-JSON URL for display by a share identifier. */
    public static String getShowJsonUrl(String shareKey) {
        // shareKey is inserted as-is without URL encoding, so it must already be safe to use as a
        // path segment.
        return getBaseUrl() + "/show/" + shareKey + "/json";
    }

    /** Checks whether specified full URL has a lf query parameter. */
    public static boolean hasLfParam(String url) {
        if (url == null) {
            return false;
        }

        // A '?' that is the last character counts as having no parameters and returns false before
        // any parsing.
        int paramsDelim = url.lastIndexOf('?');

        // Don't look for params if there are none.
        if (paramsDelim == -1 || paramsDelim == url.length() - 1) {
            return false;
        }

        Map<String, String> params = parseQuery(url);
        // A bare "lf" or "lf=" maps to "", which is non-null, so both count as present.
        return params.get("lf") != null;
    }

    /** Handles relative URLs by prefixing the site host. */
    public static String toAbsoluteUrl(String url) {
        Preconditions.checkNotNull(url);
        // Only a leading '/' marks a relative URL; anything else is returned unchanged. An empty
        // string throws StringIndexOutOfBoundsException here.
        if (url.charAt(0) == '/') {
            return getBaseUrl() + url;
        }
        return url;
    }

    /** Constructs a URL for the next set of paste results. */
    public static String buildPasteNextUrl(String clipId, int count) {
        // Both clipId and count are inserted without URL encoding.
        return getBaseUrl() + "/paste/from/" + clipId + "/next/" + count;
    }

    /**
     * Parse the query string of a URI into a map of parameters.
     */
    public static Map<String, String> parseQuery(String uri) {
        // Null, empty and '?'-less inputs return an immutable map, while a parsed query returns a
        // mutable HashMap.
        if (Strings.isNullOrEmpty(uri)) {
            return Collections.<String,String>emptyMap();
        }

        // The query starts after the first '?', so in "a?x=1?y=2" the query is "x=1?y=2".
        int queryDelim = uri.indexOf('?');
        if (queryDelim == -1) {
            return Collections.<String,String>emptyMap();
        }
        Map<String, String> out = new HashMap<String, String>();

        // This discards the parts of the url before the query
        String query = uri.substring(queryDelim + 1);
        Vector<String> params = StringSplitter.split(query, "&");
        for (Enumeration<String> e = params.elements(); e.hasMoreElements(); ) {
            String param = e.nextElement();
            Vector<String> vec = StringSplitter.split(param, "=");
            // A parameter that does not split into exactly two pieces gets an empty value. For
            // example, "lf" maps to ("lf", ""). A repeated key keeps its last value, and values
            // are not URL-decoded.
            String key = vec.elementAt(0);
            String value = vec.size() == 2 ? vec.elementAt(1) : "";
            out.put(key, value);
        }
        return out;
    }

    /** The status of the most recent network request. */
    public static class DownloadStatus {

        /**
         * Static initializers run in declaration order while nextOrdinal still holds its default
         * 0, so codes start at 1. BAD_REQUEST is 1 and CACHED_STATUS_UPDATE is 2. Inserting or
         * reordering constants shifts every later code, and equals and hashCode depend on it.
         */
        public static final DownloadStatus BAD_REQUEST = new ServerErrorStatus("Bad Request");
        public static final DownloadStatus CACHED_STATUS_UPDATE = new LoadingStatus("Cached status update");
        public static final DownloadStatus DOWNLOADING = new LoadingStatus("Downloading");
        public static final DownloadStatus ENCODING_ERROR = new ServerErrorStatus("Encoding error");
        public static final DownloadStatus FINISHED = new DownloadStatus("Finished");
        /** Server told the client it accepted the request. */
        public static final DownloadStatus HTTP_ACCEPTED = new DownloadStatus("HTTP accepted");
        /** The server ran out of memory processing this request */
        public static final DownloadStatus OUT_OF_MEMORY = new DownloadStatus("Ran out of memory while processing the request");
        /** We are not logged in */
        public static final DownloadStatus NOT_LOGGED_IN = new DownloadStatus("Not Logged in");

        public static final DownloadStatus INVALID_RESPONSE = new ServerErrorStatus("Invalid Response");
        public static final DownloadStatus LOADING = new LoadingStatus("Loading");
        /** We have redirected too many times, and are giving up. */
        public static final DownloadStatus MAX_REDIRECTS = new ServerErrorStatus("Max Redirects");

        /** No connectivity detected. */
        public static final DownloadStatus NO_CONNECTION = new ConnectionErrorStatus("No Connection");
        public static final DownloadStatus NOT_MODIFIED = new DownloadStatus("Not Modified");
        public static final DownloadStatus NOT_MODIFIED_CACHE = new DownloadStatus("Not Modified cache");
        /** There is nothing to download. */
        public static final DownloadStatus NOTHING_TO_DOWNLOAD = new DownloadStatus("Nothing to download");
        public static final DownloadStatus OK = new DownloadStatus("Ok");
        public static final DownloadStatus PAGE_NOT_FOUND = new ServerErrorStatus("Page not found");
        public static final DownloadStatus COPYING_IN_PROGRESS = new LoadingStatus("Copying in progress ...");
        public static final DownloadStatus REDIRECTED = new DownloadStatus("Redirected");
        public static final DownloadStatus TIMEOUT = new ConnectionErrorStatus("Timeout");

        public static final DownloadStatus UNABLE_TO_CONNECT = new ConnectionErrorStatus("Unable to connect to server");
        public static final DownloadStatus UNDEFINED_STATUS = new DownloadStatus("Undefined Status");
        public static final DownloadStatus UNRECOGNIZED_RESPONSE = new ServerErrorStatus("Unrecognized response code");
        /** Download was cancelled. */
        public static final DownloadStatus CANCELLED = new DownloadStatus("Cancelled");

        /** Download request url is malformed */
        public static final DownloadStatus BAD_REQUEST_URL = new DownloadStatus("Bad request url");
        /** Limit of simultaneous active requests exceeded. */
        public static final DownloadStatus TOO_MANY_REQUESTS = new DownloadStatus("Processing too many requests at once");
        /**
         * Could not find the local file to upload.
         */
        public static final DownloadStatus FILE_NOT_FOUND_FOR_UPLOAD = new DownloadStatus(
                "Could not find file to upload");
        public static final DownloadStatus OVER_USAGE_ALLOWANCE = new ServerErrorStatus("You are over your usage allowance");

        // Declared after the constants, so it is only reset once they all got their codes.
        private static int nextOrdinal = -1;

        /**
         * Overridden to return true only by LoadingStatus.
         */
        public boolean isInProgress() {
            return false;
        }

        /**
         * Overridden to return true only by ConnectionErrorStatus.
         */
        public boolean isConnectionError() {
            return false;
        }

        /**
         * Subclasses replace this with a category text, while toString keeps returning the raw
         * message.
         */
        public String getDescription() {
            return message;
        }

        /**
         * Private, so every instance is one of the constants declared above.
         */
        private DownloadStatus(String message) {
            this.message = message;
            this.code = ++nextOrdinal;
        }

        /**
         * Identity is the code alone. Message and subclass take no part.
         */
        @Override
        public boolean equals(Object that) {
            // just compare the code so message can be null
            return that instanceof DownloadStatus
                    && ((DownloadStatus) that).code == this.code;
        }

        @Override
        public int hashCode() {
            return code;
        }

        @Override
        public String toString() {
            return message;
        }

        private final String message;
        private final int code;

        private static final class LoadingStatus extends DownloadStatus {

            private LoadingStatus(String message) {
                super(message);
            }

            @Override
            public final boolean isInProgress() {
                return true;
            }

            /**
             * Every loading status describes itself as "Loading", whatever message it was given.
             */
            @Override
            public final String getDescription() {
                return "Loading";
            }
        }

        private static final class ServerErrorStatus extends DownloadStatus {

            private ServerErrorStatus(String msg) {
                super(msg);
            }

            /**
             * All server errors share one description, so the specific message is visible only
             * through toString.
             */
            @Override
            public final String getDescription() {
                return "Server Cannot Handle Request";
            }
        }

        private static final class ConnectionErrorStatus extends DownloadStatus {

            private ConnectionErrorStatus(String msg) {
                super(msg);
            }

            @Override
            public final boolean isConnectionError() {
                return true;
            }

            @Override
            public final String getDescription() {
                // Appends the raw message. TIMEOUT gives "Error Connecting to Server: Timeout".
                return "Error Connecting to Server: "
                        + super.getDescription();
            }
        }
    }
}
