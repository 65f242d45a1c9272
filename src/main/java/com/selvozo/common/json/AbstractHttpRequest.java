/*
 * Holds the state a concrete HTTP request and its callers share: request headers, query params,
 * the url, and the response's status, headers, body and charset. After a response arrives,
 * setResponseHeaders, parseContentType and parseCharset fill in the parsed fields, and the getters
 * read them. Redirects are checked through redirectFilter, which accepts everything by default.
 * The static respond method sends a finished request to a ResultHandler, splitting statuses into
 * success or failure.
 */
package com.selvozo.common.json;

import android.util.Log;

import com.google.common.base.Strings;
import com.selvozo.common.json.NetworkRequest.RedirectFilter;
import com.selvozo.common.json.UrlHelper.DownloadStatus;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Base class for HTTP requests, holding the request and response state.
 *
 */
public abstract class AbstractHttpRequest implements NetworkRequest
{
    /**
     * Request headers
     */
	public final Map<String, String> requestHeaders = new HashMap<String, String>(); 
    
    /**
     * Headers returned from the server with the response
     */
    public Map<String, String> responseHeaders = new HashMap<String, String>();

    /**
     * Query parameters, appended to the URL of a GET
     */
    public Map<String, String> params = new HashMap<String, String>();

    /**
     * The URL to be fetched
     */
    public String url;

    private boolean isHtml = false;
    /**
     * isJson and successful are package-private, so code in this package sets them directly, while
     * isHtml is only changed by parseContentType.
     */
    boolean isJson = false;
    private boolean isBinary = false;

    /**
     * The body of the response
     */
    public byte[] body = new byte[0];
    
    /**
     * HTTP response status code
     */
    public int statusCode = -1;

    /**
     * Nothing here sets this to true; isSuccessful reports whatever the subclass stored.
     */
    boolean successful = false;

    /**
     * The URL as it was before any redirect; initially the empty string.
     */
    public String originalUrl = "";

    /**
     * The body's character encoding scheme.
     */
    String charset;
    
    /**
     * Default filter that accepts every redirect, so a request without its own filter rejects none.
     */
    private static RedirectFilter acceptAll = new RedirectFilter()
    {
        @Override
        public final boolean accept(String url, AbstractHttpRequest request) 
        {
            return true;
        }
    };
   
    /**
     * The redirect filter object
     */
    public RedirectFilter redirectFilter = acceptAll;
   
    @Override
    public final boolean isJson()
    {
        return isJson;
    }
    
    @Override
    public final String getCharset() { 
    	return charset;
    }

    @Override
    public final byte[] getBody()
    {
        // The array itself is returned, so a caller that changes it changes the stored body.
        return body;
    }

    @Override
    public final String getUrl()
    {
        return url;
    }
    
    @Override
    public final int getStatusCode()
    {
    	return statusCode;
    }

    @Override
    public final String getBodyText()
    {
        // An unsupported charset yields an empty string instead of an exception.
        String result = null;
        try
        {
            // This decodes with the charset set by parseCharset, so that call has to come first.
            result = new String(body, charset);
        }
        catch (UnsupportedEncodingException e)
        {
            result = "";
            new StringBuilder().append("Encoding exception: tried ").append(charset)
                    .append(" encoding ").append(e.getMessage());
        }
        return result;
    }
    
    @Override
    public final void setHeader(String key, String value)
    {
    	// Request headers use a plain HashMap, so keys are case-sensitive, unlike the response
    	// headers, and a second put with the same key replaces the first.
    	requestHeaders.put(key, value);
    }
    
    @Override
    public final Map<String, String> getHeaders()
    {
    	// Despite the name, this returns the response headers, and it returns the live map rather
    	// than a copy.
    	return responseHeaders;
    }
    
    @Override
    public final boolean isSuccessful()
    {
    	return successful;
    }

    @Override
    public final String getContentType()
    {
        // The lookup ignores case only once setResponseHeaders has installed the TreeMap; on the
        // initial HashMap, "content-type" would not match.
        return responseHeaders.get("Content-Type");
    }
    
    public final void addAccessCode(String accessCode)
    {
        // Only requests to our own server get an access code parameter.
        if (Strings.isNullOrEmpty(accessCode) || !url.startsWith(UrlHelper.getBaseUrl()))
        {
            return;
        }

        // The code is appended as query parameter "ac"; URLs outside the own server are left
        // untouched.
        final Map<String, String> params = new HashMap<String, String>(1)
        {
            {
                put("ac", accessCode);
            }
        };
        url = UrlQuery.appendParams(url, params);
    }

    /** Set the response headers */
    public final void setResponseHeaders(final Map<String, String> headerMap)
    {
        // A null map is replaced by an immutable empty map. Later puts into responseHeaders would
        // then throw UnsupportedOperationException, and the content type reads as null.
        if (headerMap == null)
        {
        	Log.e("AbstractHttpRequest", "headerMap param is null, making and empty map");
            responseHeaders = Collections.emptyMap();
            return;
        }

        // Header names are matched without regard to case, whatever casing the server sent.
        this.responseHeaders = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        // Keys that differ only in case collapse into one entry, and the later one in the map's
        // iteration order wins.
        this.responseHeaders.putAll(headerMap);
    }

    /** Responsible for setting <code>isHtml</code> and <code>isJson</code> */
    public final void parseContentType(String contentType)
    {
        // All flags are cleared first so no type from an earlier response survives. On the early
        // return they all stay false.
        isHtml = false;
        isJson = false;
        isBinary = false;
        
        if (Strings.isNullOrEmpty(contentType))
        {
            Log.e("AbstractHttpRequest", "content type is null or empty");
            return;
        }
        // Matched by prefix, so parameters after the media type do not change the result.
        if (contentType.startsWith("text/html"))
        {
            isHtml = true;
        }
        else
        {
            // Any other type, for example "image/png", leaves both flags false.
            if (contentType.startsWith("application/json"))
                isJson = true;
        }
        new StringBuilder().append("isHtml:").append(isHtml).append(" isJson:").append(isJson);
    }

    /**
     * Example: "text/html; charset=ISO-8859-1" gives "ISO-8859-1". With no charset key, or nothing
     * after it, the charset is UTF-8.
     */
    public final void parseCharset(String contentType)
    {
        String result = null;
        if (Strings.isNullOrEmpty(contentType))
        {
        	Log.e("AbstractHttpRequest", "parseAndSetCharset type is null, charset set to UTF-8");
            result = "UTF-8";
        }
        else
        {
            result = "";
            final String key = "charset=";
            final int i = contentType.indexOf(key);
            // A key found at index 0 is not used.
            if (i > 0)
            {
                result = contentType.substring(i + key.length());
            }
            if (result.length() <= 0)
            {
                result = "UTF-8";
            }
        }
        
        // After this call the charset is never null; it is at least "UTF-8".
        this.charset = result;
    }

    /**
     * Responsible for making the appropriate response given the <code>status</code>.
     *
     */
    public static void respond(NetworkRequest request, ResultHandler resultHandler, DownloadStatus status)
    {
        new StringBuilder().append("Responding with ConnectionStatus:").append(status.toString());

        // Only these four statuses count as success; every other status, including any new one,
        // goes to onFailure.
        if (status == DownloadStatus.OK || status == DownloadStatus.HTTP_ACCEPTED ||
                status == DownloadStatus.NOT_MODIFIED || status == DownloadStatus.NOT_MODIFIED_CACHE)
        {
            // A NOT_LOGGED_IN status, for example, goes to onFailure here, because it is not one
            // of these four.
            resultHandler.onSuccess(status, request);
        }
        else
        {
            resultHandler.onFailure(status, request);
        }
    }
}
