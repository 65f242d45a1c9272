/*
 * Reacts to download broadcasts for files this app enqueued. The app's own "dmenqueue" broadcast
 * registers a download id as pending, and also as shared when shareExtra is set. A completed
 * pending download shows a success or failure toast, asks the media scanner to index the file in
 * the public Downloads folder, and for a shared id opens a share chooser with the file's content
 * URI. A click on the download notification opens each clicked pending download if it succeeded,
 * or the system downloads list otherwise. The id sets are static, so they live only as long as the
 * app process.
 */
package com.selvozo.onlinecopies;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.selvozo.app.R;
import com.selvozo.common.ActivityUtils;
import com.selvozo.common.FileUtils;
import com.selvozo.common.ToastHelper;
import com.google.common.base.Strings;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * For clicks on the download notification and on download completed.
 */
public class DownloadManagerReceiver extends BroadcastReceiver {
    /**
     * Ids registered through the dmenqueue broadcast; only these are acted on when completed or
     * clicked.
     */
    private static Set<Long> pendingDownloadIds = new HashSet<Long>();
    /**
     * Subset of pending ids whose file should be shared when the download completes.
     */
    private static Set<Long> sharedDownloadIds = new HashSet<Long>();

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final StringBuilder messageBuilder = new StringBuilder("Received intent: ");
        messageBuilder.append(intent);
        final String action = intent.getAction();
        // -1 stands for no id and is the value when the extra is absent.
        final long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        // Only notification-click broadcasts carry this array; it is null otherwise.
        final long [] ids = intent.getLongArrayExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS);
        if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                && isPendingDownload(id)) {
            // A failed, missing or unreadable download ends here with a toast, so no scan or share
            // happens.
            if (!isDownloadSuccessful(id, context)) {
                ToastHelper.showToastRes(R.string.downloadFailed, context);
                return;
            }
            ToastHelper.showToastRes(R.string.downloadSuccess, context);
            final Cursor result = queryDownload(context, id);
            try {
                if (result != null && result.moveToFirst()) {
                    final String title = result.getString(result.getColumnIndexOrThrow(DownloadManager.COLUMN_TITLE));
                    // The file is taken to be in the public Downloads folder under its download
                    // title, e.g. a title "photo.jpg" scans Downloads/photo.jpg.
                    final File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    MediaScanHelper.scanFile(path + "/" + title);
                } else {
                    final StringBuilder logBuilder = new StringBuilder("Could not find download ");
                    logBuilder.append(id);
                    logBuilder.append(" in the download content provider");
                }
            } catch (Exception e) {
                Log.e("DownloadManagerReceiver", "Could not get file name for download " + id, e);
            } finally {
                FileUtils.closeCursor(result);
            }
            // Shared downloads are sent on after the scan; other completed downloads stop at the
            // success toast.
            if (sharedDownloadIds.contains(id)) {
                final Uri uri = getDownloadUri(id, context);
                if (uri == null) {
                    ToastHelper.showToastRes(R.string.downloadFailed, context);
                } else {
                    final String mimeType = getDownloadMimeType(id, context);
                    final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    shareIntent.setType(mimeType);
                    // NEW_TASK is required because a receiver's context is not an activity.
                    shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ActivityUtils.startActivityFromResource(shareIntent, R.string.shareFailedNoHandler, context);
                }
            }
        } else if (action.equals(DownloadManager.ACTION_NOTIFICATION_CLICKED)) {
            if (ids != null) {
                openCompletedDownloads(context, ids);
            }
        } else if (action.equals("com.selvozo.onlinecopies.dmenqueue") && id != -1) {
            addPendingDownload(id);
            if (intent.getBooleanExtra("shareExtra", false)) {
                addPendingDownload(id);
                sharedDownloadIds.add(id);
            }
        }
    }

    private static void addPendingDownload(final long id) {
        pendingDownloadIds.add(id);
    }

    /**
     * For each id that is a pending download, open it if it completed, else open the downloads list.
     * @param context The context.
     * @param ids The ids from the notification click broadcast.
     */
    private static void openCompletedDownloads(final Context context, final long[] ids) {
        for (final long id : ids) {
            if (isPendingDownload(id)) {
                // A download that is still running, failed or can't be found opens the downloads
                // list instead of the file.
                if (isDownloadSuccessful(id, context)) {
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    final Uri uri = getDownloadUri(id, context);
                    if (uri == null) {
                        ToastHelper.showToastRes(R.string.downloadFailed, context);
                    } else {
                        final String mimeType = getDownloadMimeType(id, context);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setDataAndType(uri, mimeType);
                        ActivityUtils.startActivityFromResource(intent, R.string.downloadFailedNoHandler, context);
                    }
                } else {
                    final Intent intent = new Intent();
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction(DownloadManager.ACTION_VIEW_DOWNLOADS);
                    ActivityUtils.startActivityFromResource(intent, R.string.openDownloadManagerFailed, context);
                }
            }
        }
    }

    private static boolean isPendingDownload(final long id) {
        return pendingDownloadIds.contains(id);
    }

    /**
     * Returns the Uri as a content:// url.
     */
    private static Uri getDownloadUri(final long id, final Context context) {
        final DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        return dm.getUriForDownloadedFile(id);
    }

    private static String getDownloadMimeType(final long id, final Context context) {
        final DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        final String mimeType = dm.getMimeTypeForDownloadedFile(id);
        // Falls back to a generic binary type when DownloadManager reports no MIME type.
        return Strings.isNullOrEmpty(mimeType) ? "application/octet-stream" : mimeType;
    }

    private static boolean isDownloadSuccessful(final long id, final Context context) {
        // Stays false unless the row is found with STATUS_SUCCESSFUL: a null or empty cursor or
        // any exception while reading returns false.
        boolean success = false;
        final Cursor result = queryDownload(context, id);
        try {
            if (result != null && result.moveToFirst()) {
                final int statusField = result.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS);
                final int status = result.getInt(statusField);
                success = status == DownloadManager.STATUS_SUCCESSFUL;
            } else {
                final StringBuilder logBuilder = new StringBuilder("Could not find download ");
                logBuilder.append(id);
                logBuilder.append(" in the download content provider, it may not have started yet");
            }
        } catch (Exception e) {
            Log.e("DownloadManagerReceiver", "Could not get status for download " + id, e);
        } finally {
            // The cursor is closed whatever happened above.
            FileUtils.closeCursor(result);
        }
        return success;
    }

    /**
     * Returns the raw DownloadManager cursor for this single id; the caller must close it, as both
     * callers do in finally.
     */
    private static Cursor queryDownload(final Context context, final long id) {
        final DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(id);
        final DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        return dm.query(query);
    }
}
