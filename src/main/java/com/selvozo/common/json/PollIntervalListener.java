/*
 * Callback for the poll interval found in parsed clip responses.
 */
package com.selvozo.common.json;

public interface PollIntervalListener {
  public void onPollInterval(int intervalInMillis);
}
