/*
 * Holds account data parsed from a server response, with every field fixed at construction.
 * username is the value App passes to the support desk as the sign-in email.
 */
package com.selvozo.common;

import java.util.List;

public final class UserInfo {
  
  public final String username;   
  public final String friendlyName;       
  private final String registrationDate;   
  private final long quota;          
  private final boolean experimental;        
  public final String trackingId;      
  private final long clientCount;      
  /**
   * The list is kept as passed and not copied, so the final field does not stop its contents from
   * changing.
   */
  public final List<ExperimentVariant> variations;
  
  public UserInfo (String username, String friendlyName, String registrationDate, long quota, boolean experimental, String trackingId, long clientCount, List<ExperimentVariant> variations) {
    this.username = username;
    this.friendlyName = friendlyName;
    this.registrationDate = registrationDate;
    this.quota = quota;
    this.experimental = experimental;
    this.trackingId = trackingId;
    this.clientCount = clientCount;
    this.variations = variations;
  }
  
}
