/*
 * Receives the result of an HTTP image fetch started by ImageLoader.load. Bodies reported by
 * onSuccess, or by onProgress with CACHED_STATUS_UPDATE, are decoded on a background task as a
 * ByteArraySource at the requested size. The bitmap, or null, is then handed to
 * loader.onBitmapLoaded for this url, which clears the url's pending requests and, on success,
 * fills the waiting views.
 */
package com.selvozo.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.selvozo.common.TaskRunner;
import com.selvozo.common.json.NetworkRequest;
import com.selvozo.common.json.ResultHandler;
import com.selvozo.common.json.UrlHelper;

final class ImageFetchCallback implements ResultHandler {

    final ImageLoader loader;
    final String url;
    final Context context;
    final int width, height;

    protected ImageFetchCallback(final Context context, final String url, final ImageLoader loader, final int width, final int height) {
        this.loader = loader;
        this.url = url;
        this.context = context;
        this.width = width;
        this.height = height;
    }

    @Override
    public final void onSuccess(final UrlHelper.DownloadStatus status, final NetworkRequest request) {
        // A NOT_MODIFIED_CACHE success decodes nothing and does not call the loader from this
        // call, so the url's pending requests stay registered.
        if (status != UrlHelper.DownloadStatus.NOT_MODIFIED_CACHE)
            fetchBitmap(request);
    }

    /**
     * A failure is reported to the loader as null, so the url can be fetched again.
     */
    @Override
    public final void onFailure(final UrlHelper.DownloadStatus status, final NetworkRequest request) {
        loader.onBitmapLoaded(url, null);
    }

    @Override
    public final void onProgress(final UrlHelper.DownloadStatus status, final NetworkRequest request) {
        // An update carrying CACHED_STATUS_UPDATE still has a body to decode. Other updates are
        // ignored.
        if (status == UrlHelper.DownloadStatus.CACHED_STATUS_UPDATE) {
            fetchBitmap(request);
        }
    }

    private void fetchBitmap(final NetworkRequest request) {
        TaskRunner.execute(new AsyncTask() {
            @Override
            protected Object doInBackground(final Object[] params) {
                // An undecodable body yields null here, and onPostExecute passes it on, so the
                // loader drops the pending requests as it does on failure.
                return new BitmapSource.ByteArraySource(request.getBody(), context, url, width, height).decode();
            }

            @Override
            protected void onPostExecute(final Object data) {
                loader.onBitmapLoaded(url, (Bitmap) data);
            }
        });
    }
}
