/*
 * Converts header maps to and from bytes, writing each header as name:value followed by CRLF in
 * UTF-8. headersToBytes writes no trailing blank line. parseHeaders only accepts data containing
 * HEADER_END and stops there, so a stored record needs one extra CRLF after the header bytes.
 * bodyAfterHeaders finds the header bytes inside the full record and returns what follows them.
 */
package com.selvozo.common.json;

import android.util.Log;

import com.google.common.primitives.Bytes;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

public final class HttpCacheStoreHelper
{
    public static byte[] headersToBytes(Map<String, String> headers)
    {
        if ( headers == null || headers.isEmpty() )
        {
            return new byte[0];
        }

        final StringBuilder output = new StringBuilder();

        // No space is written after the colon, and parseHeaders keeps everything after the first
        // colon, so plain values come back unchanged.
        for (Map.Entry<String, String> entry : headers.entrySet())
        {
            output.append(entry.getKey());
            output.append(':');
            output.append(entry.getValue());
            output.append("\r\n");
        }

        try
        {
            return output.toString().getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            Log.e("HttpCacheStoreHelper", e.getMessage());
            return new byte[0];
        }
    }

    public static Map<String, String> parseHeaders(byte[] data)
    {
        if ( data == null || data.length == 0 )
        {
            return Collections.emptyMap();
        }

        final int endIndex = Bytes.indexOf(data, HttpCacheStore.HEADER_END);

        if ( endIndex == -1 )
        {
            return Collections.emptyMap();
        }

        final String dataAsString;
        try
        {
            // Decoding through endIndex + 2 keeps the CRLF ending the last header and drops the
            // blank line, so every line the loop reads ends in CRLF. For "A:1\r\n\r\nbody",
            // endIndex is 3 and the decoded text is "A:1\r\n".
            dataAsString = new String(data, 0, endIndex + 2, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            Log.e("HttpCacheStoreHelper", e.getMessage());
            return Collections.emptyMap();
        }

        // With case-insensitive ordering, lookups ignore case, and names that differ only in case
        // keep the last value parsed.
        final Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

        int lineStart = 0;

        while (lineStart < dataAsString.length())
        {
            // find end of header
            int headerEnd = dataAsString.indexOf("\r\n", lineStart);
            if (headerEnd == -1)
            {
                // expected CRLF at end of header
                break;
            }

            final String header = dataAsString.substring(lineStart, headerEnd);
            int headerNameEnd = header.indexOf(':');
            // A line without a colon stops parsing, but the headers read before it are still
            // returned.
            if (headerNameEnd == -1)
            {
                // expected : after header name
                break;
            }

            String headerName = header.substring(0, headerNameEnd);
            String headerValue = header.substring(headerNameEnd + 1);

            headers.put(headerName, headerValue);

            // our next search needs to start after the CRLF
            lineStart = headerEnd + 2;
        }

        return headers;
    }

    public static byte[] bodyAfterHeaders(byte[] headers, byte[] all)
    {
        if ( headers == null )
        {
            return new byte[0];
        }

        // Returns everything after the first match of the header bytes in all. With 3 header bytes
        // found at index 0 of a 10-byte array, the body is the last 7 bytes. An empty headers
        // array matches at 0, so the whole array comes back.
        int headerEnd = Bytes.indexOf(all, headers);

        if ( headerEnd == -1 )
        {
            return new byte[0];
        }

        headerEnd += headers.length;

        byte[] body = new byte[all.length - headerEnd];
        System.arraycopy(all, headerEnd, body, 0, all.length - headerEnd);

        return body;
    }
}
