/*
 * Stores HTTP responses per URL as a header map plus a body; CRLF and HEADER_END are the byte
 * markers for serialized headers.
 */
package com.selvozo.common.json;

import java.util.Map;

public interface HttpCacheStore
{
    public final static byte[] CRLF = "\r\n".getBytes();

    public final static byte[] HEADER_END = "\r\n\r\n".getBytes();

    void save(String url, Map<String, String> headers, byte[] body);

    Map<String, String> loadHeaders(String url);

    byte[] load(String url);
}
