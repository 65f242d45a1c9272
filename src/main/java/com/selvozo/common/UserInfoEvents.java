package com.selvozo.common;

import com.selvozo.common.json.UrlHelper.DownloadStatus;

/**
 * Common types for receiving user info.
 */
public final class UserInfoEvents {

  /**
   * Events for user info.
   */
  public interface Listener {

    /**
     * Callback for when new data was received.
     */
    void onUserInfo(UserInfo userInfo);
    

    /**
     * An error status occurred in pulling the data.
     * 
     * @param status A failure status
     */
    void onStatus(DownloadStatus status);
    
  }
  
}
