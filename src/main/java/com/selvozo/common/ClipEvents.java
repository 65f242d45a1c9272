package com.selvozo.common;

import com.selvozo.common.json.UrlHelper.DownloadStatus;

/**
 * Common types for receiving clip data.
 */
public final class ClipEvents {

  /**
   * Events for clips.
   */
  public interface Listener {

    /**
     * Callback for when new data was received.
     */
    void onClip(UserInfo data);
    

    /**
     * An error status occurred in pulling the data.
     * 
     * @param status A failure status
     */
    void onStatus(DownloadStatus status);
    
  }
  
}
