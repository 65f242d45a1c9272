/*
 * Turns the JSON bodies of clip downloads into notifications. On success, or while copying is in
 * progress, the body text is parsed into a clip and its event metadata, wrapped in a
 * ClipNotification and handed to a new NotificationHelper. While the download is still running it
 * only shows a short toast. Failures are ignored, and a body that does not parse into a clip is
 * dropped or only logged.
 */
package com.selvozo.common;

import android.content.Context;
import android.util.Log;

import com.selvozo.app.R;
import com.selvozo.common.json.Clip;
import com.selvozo.common.json.ClipMeta;
import com.selvozo.common.json.UrlHelper.DownloadStatus;
import com.selvozo.common.json.JsonHelper;
import com.selvozo.common.json.NetworkRequest;
import com.selvozo.common.json.ResultHandler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * Listener which shows a notification for a clip that was received.
 * 
 */
public class ClipSyncListener implements ResultHandler {

  private static final String TAG = ClipSyncListener.class.getName();

  protected final Context context;

  public ClipSyncListener(Context context) {
    this.context = context;
  }

  @Override
  public final void onSuccess(DownloadStatus status, NetworkRequest downloader) {
    if (downloader.isJson()) {
      notifyClip(downloader.getBodyText());
    } else {
      downloader.getStatusCode();
    }
  }

  @Override
  public final void onFailure(DownloadStatus status, NetworkRequest downloader) {
    // Ignore errors
  }

  @Override
  public final void onProgress(DownloadStatus status, NetworkRequest downloader) {
    if (status == DownloadStatus.COPYING_IN_PROGRESS) {
      notifyClip(downloader.getBodyText());
    } else if (status == DownloadStatus.DOWNLOADING) {
      ToastHelper.showShortRes(R.string.copycopyInProgress, context);
    }
  }

  private void notifyClip(String clipJson) {
    // The options map is passed to parseClip and is not read again here.
    HashMap<String, Map<String, String>> formatOptions = new HashMap<String, Map<String, String>>();
    try {
      final Clip clip = JsonHelper.parseClip(clipJson, formatOptions);
      // When parseClip yields null, the method returns before the metadata is parsed, so no
      // notification is shown.
      if (clip == null) {
        return;
      }
      final ClipMeta meta = JsonHelper.parseEvent(clipJson);

      final NotificationHelper helper = new NotificationHelper(context);
      helper.showNotification(new ClipNotification(clip, meta));
    } catch (JSONException e) {
      Log.e(TAG, "JsonException parsing new clip", e);
    }
  }

}
