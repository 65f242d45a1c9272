/*
 * Re-sorts request outcomes by the request's own status code and content type, not by which
 * callback was called. onSuccess and onFailure each pass to the other when isSuccessful disagrees.
 * Both read the same request, so the hand-off settles in one step, ending in deliverResponse or in
 * deliverError with a message. Progress events are ignored, and subclasses supply only the two
 * deliver methods.
 */
package com.selvozo.connection;

import com.selvozo.common.json.JsonHelper;
import com.selvozo.common.json.NetworkRequest;
import com.selvozo.common.json.ResultHandler;
import com.selvozo.common.json.UrlHelper;

public abstract class ResponseHandler implements ResultHandler{
    @Override
    public final void onSuccess(UrlHelper.DownloadStatus status, NetworkRequest request){
        if(!isSuccessful(request)){
            onFailure(status, request);
        } else{
            deliverResponse(status, request);
        }
    }

    @Override
    public final void onFailure(UrlHelper.DownloadStatus status, NetworkRequest request) {
        if(isSuccessful(request)) {
            onSuccess(status, request);
        } else{
            String message;
            // JSON responses take their error text from the body through JsonHelper, and other
            // responses use the status description.
            if(request.isJson()){
                message = JsonHelper.getResponseMessage(request, status);
            } else{
                message = status.getDescription();
            }
            deliverError(status, message);
        }
    }

    @Override
    public final void onProgress(UrlHelper.DownloadStatus status, NetworkRequest request){
    }

    /**
     * && binds tighter than ||, so a 204 counts as success even when isJson() is false. Other
     * codes from 200 to 206 also need isJson().
     */
    private static boolean isSuccessful(NetworkRequest request){
        boolean b;
        if( (request.getStatusCode() == 204) || (request.getStatusCode() >= 200) && (request.getStatusCode() <= 206) && (request.isJson())){
            b = true;
        } else {
            b = false;
        }
        return b;
    }

    protected abstract void deliverError(UrlHelper.DownloadStatus status, String message);

    protected abstract void deliverResponse(UrlHelper.DownloadStatus status, NetworkRequest request);
}
