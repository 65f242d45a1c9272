/*
 * Declares an HTTP request that fetches a URL in the foreground or background, optionally with
 * PostData, reports outcomes to a ResultHandler, and then exposes the status code, content type,
 * charset, headers and body. RedirectFilter takes a redirect URL together with the request.
 */
package com.selvozo.common.json;

import com.selvozo.common.postdata.PostData;

import java.util.Map;

public interface NetworkRequest 
{
    public boolean isSuccessful();
    public boolean isJson();
    public String getUrl();
    public String getContentType();
    public int getStatusCode();
    public String getCharset();
    public String getBodyText();
    public void fetch(String url, ResultHandler handler);
    public void fetchWithOptions(String url,ResultHandler handler,PostData postData);
    public void fetchInBackground(String url,ResultHandler handler);
    public void fetchInBackgroundWithOptions(String url, ResultHandler handler,PostData postData);
    public byte[] getBody();
    public Map<String, String> getHeaders();
    public void setHeader(String name, String value);
    public void cancel();
    
    /**
     * Filter given a redirect URL and an AbstractHttpRequest.
     */
    public interface RedirectFilter 
    {
        boolean accept(String url, AbstractHttpRequest executor);
    }
}
