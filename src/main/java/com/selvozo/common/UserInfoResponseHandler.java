/*
 * Turns a response body into UserInfo for one listener, and reports errors to that listener by
 * status alone.
 */
package com.selvozo.common;

import com.selvozo.common.json.UrlHelper.DownloadStatus;
import com.selvozo.common.json.JsonHelper;
import com.selvozo.common.json.NetworkRequest;
import com.selvozo.connection.ResponseHandler;

/**
 * Converts results into user info for the UserInfoEvents listener.
 */
public final class UserInfoResponseHandler extends ResponseHandler {

  final UserInfoEvents.Listener listener;

  public UserInfoResponseHandler(UserInfoEvents.Listener listener) {
    this.listener = listener;
  }

  @Override
  protected final void deliverResponse(DownloadStatus status, NetworkRequest request) {
    final UserInfo userInfo = JsonHelper.parseUserInfo(request.getBodyText());
    // A body that fails to parse reaches the listener through neither callback, so the listener
    // hears nothing for that response.
    if (userInfo != null) {
      listener.onUserInfo(userInfo);
    }
  }

  @Override
  protected final void deliverError(DownloadStatus status, String message) {
    listener.onStatus(status);
  }

}
