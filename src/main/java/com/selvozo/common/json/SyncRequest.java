package com.selvozo.common.json;

import android.util.Log;

import com.selvozo.common.json.UrlHelper.DownloadStatus;

/**
 * Synchronous request operations
 *
 */
public final class SyncRequest
{
    /**
     * Result fields are written before the volatile done flag, so a thread that sees done true
     * also sees response and status.
     */
    public static final class SyncResultHandler implements ResultHandler
    {
        private final SyncRequest owner;
        volatile boolean done = false;
        NetworkRequest response;
        DownloadStatus status;
        
        public SyncResultHandler(final SyncRequest owner)
        {
            this.owner = owner;
        }

        @Override
        public final void onSuccess(DownloadStatus status, NetworkRequest response)
        {
            finish(status, response);
        }
        
        @Override
        public final void onFailure(DownloadStatus status, NetworkRequest response)
        {
            finish(status, response);
        }

        @Override
        public final void onProgress(DownloadStatus status, NetworkRequest request)
        {
        }

        private void finish(DownloadStatus status, NetworkRequest response)
        {
            new StringBuilder().append("Request finished with status ")
                    .append(status.toString()).append(", response size: ").append(response.getBody().length);
            this.response = response;
            this.status = status;

            done = true;

            // Wake up the thread waiting for the response.
            synchronized (owner)
            {
                // notify needs the owner's monitor; waitForResponse waits on that same object.
                owner.notify();
            }
        }
    }

    /**
     * Blocks the calling thread until the handler finishes. The handler must have this SyncRequest
     * as owner, or it only wakes by timeout.
     */
    public final SyncResponse waitForResponse(SyncResultHandler resultHandler)
    {
        boolean interrupted = false;
        while (resultHandler.done == false)
        {
            try
            {
                synchronized (this)
                {
                    // The timed wait rechecks done at least once a second, so a notify sent before
                    // the wait began delays the return by at most that long.
                    this.wait(1000);
                }
            }
            catch (InterruptedException e)
            {
                Log.e("SyncHttpRequest", "InterruptedException", e);
                interrupted = true;
            }
        }
        if (interrupted)
        {
            Thread.currentThread().interrupt();
        }

        return new SyncResponse(resultHandler.response, resultHandler.status);
    }

    /** Fetch the specified url synchronously */
    public final SyncResponse fetchAndWait(NetworkRequest request, String url)
    {
        SyncResultHandler resultHandler = new SyncResultHandler(this);

        // If the callback runs before waiting starts, done is already true and waitForResponse
        // returns at once.
        request.fetch(url, resultHandler);

        return waitForResponse(resultHandler);
    }

    public final static class SyncResponse
    {
        public final DownloadStatus status;
        final NetworkRequest response;
        public SyncResponse(NetworkRequest response, DownloadStatus status)
        {
            this.response = response;
            this.status = status;
        }
    }
}
