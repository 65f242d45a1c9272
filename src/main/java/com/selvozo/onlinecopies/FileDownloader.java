/*
 * Queues a file download with the system DownloadManager into the public Downloads directory. The
 * request carries the app's cookie header for the URL and its user agent. The file name is guessed
 * from the URL and also used as the notification title. enqueueDownload wraps downloadFile,
 * broadcasts the resulting id and shows a start toast only when the download was queued.
 */
package com.selvozo.onlinecopies;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.URLUtil;

import com.selvozo.app.R;
import com.selvozo.common.FileUtils;
import com.selvozo.common.ToastHelper;
import com.selvozo.connection.AndroidHttpRequest;
import com.selvozo.connection.CookieUtils;
import com.google.common.base.Strings;

public final class FileDownloader {


    public static long enqueueDownload(String url, Context context) {
        // downloadFile returns -1 when external storage is not mounted, after it has already shown
        // a failure toast.
        long downloadId = downloadFile(url, context);
        Intent intent = new Intent("com.selvozo.onlinecopies.dmenqueue");
        intent.putExtra("extra_download_id", downloadId);
        // The broadcast is sent even when the id is -1, so receivers must check for that value.
        context.sendBroadcast(intent);

        if (downloadId != -1L) {
            ToastHelper.showToastRes(R.string.startDownload, context);
        }

        return downloadId;
    }

    //returns -1 for an error
    @SuppressLint("NewApi")
    /*package*/ static long downloadFile(String url, Context context) {
        long downloadReference;

        // With no mounted external storage there is nowhere to write in Downloads, so no request
        // is made.
        if (!FileUtils.isExternalStorageMounted()) {
            ToastHelper.showToastRes(R.string.downloadFailedExternalStorage, context);

            downloadReference = -1L;
        } else {
            String cookie = CookieUtils.getCookieHeader(url);

            Uri uri = Uri.parse(url);
            DownloadManager.Request request = new DownloadManager.Request(uri);

            // Sending the cookie lets DownloadManager fetch URLs that need the app's session.
            request.addRequestHeader("Cookie", cookie);
            // A null user agent is sent as an empty header value.
            request.addRequestHeader("User-Agent", Strings.nullToEmpty(
                    AndroidHttpRequest.getUserAgent()));

            //Guess a filename for the downloaded file from the url
            String filename = URLUtil.guessFileName(url, null, null);

            //Set download destination
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);

            //Title shown for the download
            request.setTitle(filename);

            //Enable DownloadManager to scan the file once the download successfully completes
            request.allowScanningByMediaScanner();

            // Make possible to view the notification in the notification panel
            request.setNotificationVisibility(DownloadManager.Request
                    .VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

            DownloadManager downloadManager = (DownloadManager) context.getSystemService(
                    Context.DOWNLOAD_SERVICE);

            // The id returned here identifies the download in later DownloadManager queries and
            // broadcasts.
            downloadReference = downloadManager.enqueue(request);
        }
        return downloadReference;
    }
}
