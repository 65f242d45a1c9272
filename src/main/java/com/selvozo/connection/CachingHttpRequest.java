/*
 * Android binding of the shared caching request: it wires an AndroidHttpRequest, a DiskCacheStore
 * and FileUtils into the base class, and hands fetching and result delivery to TaskRunner tasks.
 * When TaskRunner is unavailable, fetch runs the base logic on the calling thread.
 */
package com.selvozo.connection;

import android.os.AsyncTask;
import android.util.Log;

import com.selvozo.common.FileUtils;
import com.selvozo.common.TaskRunner;
import com.selvozo.common.json.NetworkRequest;
import com.selvozo.common.json.AbstractHttpRequest;
import com.selvozo.common.json.ResultHandler;
import com.selvozo.common.json.UrlHelper.DownloadStatus;

import java.util.concurrent.RejectedExecutionException;

/**
 * Caches responses from a network request to a file store.
 */
public final class CachingHttpRequest extends
    com.selvozo.common.json.CachingHttpRequest {

  public CachingHttpRequest() {
    super(new AndroidHttpRequest(), new DiskCacheStore(), new FileUtils());
  }

  @Override
  public final void fetch(final String url, final ResultHandler handler) {
    if (TaskRunner.isAvailable()) {
      try {
        TaskRunner.execute(new AsyncTask () {
          @Override
          protected final Object doInBackground(Object[] objects) {
            CachingHttpRequest.this.fetch(url, handler);
            return null;
          }
        });
      } catch (RejectedExecutionException e) {
        Log.e("AndroidCachingHttpRequest",
            "Caching http request for " + url + " was rejected", e);
        // A rejected task is reported to the handler as TOO_MANY_REQUESTS instead of letting the
        // exception escape to the caller.
        handler.onFailure(DownloadStatus.TOO_MANY_REQUESTS, this);
      }
    } else {
      super.fetch(url, handler);
    }
  }

  @Override
  protected final void sendRequest(final ResultHandler handler,
      final DownloadStatus downloadStatus, final NetworkRequest request) {
    // The response is delivered through AbstractHttpRequest.respond on a TaskRunner task, not on
    // the thread that called sendRequest.
    TaskRunner.execute(new Runnable() {
       @Override
      public final void run() {
        AbstractHttpRequest.respond(request, handler, downloadStatus);
      }
    });
  }
}
