package com.selvozo.common.json;

/**
 * Receives the outcome of a fetch as failure, progress or success, each with a DownloadStatus.
 */
public interface ResultHandler {
    void onFailure(UrlHelper.DownloadStatus status, NetworkRequest request);

    void onProgress(UrlHelper.DownloadStatus status, NetworkRequest request);
    
    void onSuccess(UrlHelper.DownloadStatus status, NetworkRequest request);
}
