package com.selvozo.common;

import com.selvozo.common.json.UrlHelper.DownloadStatus;
import com.selvozo.common.json.JsonHelper;
import com.selvozo.common.json.NetworkRequest;
import com.selvozo.connection.ResponseHandler;

/**
 * Converts results into data for the ClipEvents listener.
 */
public final class ClipEventsResponseHandler extends ResponseHandler {

  final ClipEvents.Listener listener;

  public ClipEventsResponseHandler(ClipEvents.Listener listener) {
    this.listener = listener;
  }

  @Override
  protected final void deliverResponse(DownloadStatus status, NetworkRequest request) {
    final UserInfo clip = JsonHelper.parseUserInfo(request.getBodyText());
    if (clip != null) {
      listener.onClip(clip);
    }
  }

  @Override
  protected final void deliverError(DownloadStatus status, String message) {
    listener.onStatus(status);
  }

}
