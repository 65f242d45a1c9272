package com.selvozo.common.json;

import android.util.Log;

import com.google.common.base.Charsets;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class UrlQuery {

    private static final String LOG_TAG = UrlQuery.class.getName();

    /**
     * Appends the given query parameters that the URI does not have yet.
     * Returns the newly appended URI.
     */
    public static String appendParams(String uri, Map<String,String> params) {
        // params must be non-null. With no params, uri is returned unchanged, even if null.
        if (!params.isEmpty()) {
            Map<String,String> current = UrlHelper.parseQuery(uri);
            StringBuilder builder = new StringBuilder(uri);
            boolean first = true;

            for (Map.Entry<String,String> entry : params.entrySet()) {
                // We ignore any existing parameters that are re-specified.
                if (current.containsKey(entry.getKey())) {
                    continue;
                }

                // Format: ?key=value&key2=value2
                char delim = first ? (uri.indexOf('?') >= 0 ? '&' : '?') : '&';
                // Only the first appended pair can use '?', and only when uri contains none.
                first = false;
                try {
                    // Keys and values are form-encoded as UTF-8, so spaces become '+'.
                    builder.append(delim)
                           .append(URLEncoder.encode(entry.getKey(), Charsets.UTF_8.name()))
                           .append('=')
                           .append(URLEncoder.encode(entry.getValue(), Charsets.UTF_8.name()));
                } catch (UnsupportedEncodingException e) {
                    Log.e(LOG_TAG, "UTF-8 is not a supported encoding", e);
                    // UTF-8 is always available in Java, so this path is not expected to run.
                    throw new RuntimeException(e);
                }
            }
            uri = builder.toString();
        }
        return uri;
    }

    /**
     * Strip parameters (e.g. as in "text/html; charset=UTF-8") from a header
     * value, e.g. Content-Type.
     */

    public static String stripParameters(String headerValue) {
        // For "text/html; charset=UTF-8" this gives "text/html". A value without ';' is returned
        // untrimmed. A null value throws.
        int index = headerValue.indexOf(';');
        return (index != -1) ? headerValue.substring(0, index).trim() : headerValue;
    }
}
