/*
 * Wraps a received clip with its event metadata and answers what the notifier asks before acting
 * on it: whether the event is old next to the newest stored clip, whether it came from this
 * device's session, and whether it is a keyword. The date comes from the metadata timestamp first
 * and falls back to the clip's own date, and that same date drives the age check, so it must be an
 * ISO date-time or parsing throws.
 */
package com.selvozo.common;

import android.content.Context;

import com.selvozo.common.json.Clip;
import com.selvozo.common.json.ClipMeta;
import com.selvozo.connection.CookieUtils;
import com.selvozo.monitor.ClipboardStore;

import org.joda.time.Duration;
import org.joda.time.Minutes;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Holder for clip-related info that surrounds the clip.
 * 
 * 
 */
public final class ClipNotification {

  public final Clip clip;

  /**
   * Minimum age to be considered "due".
   */
  private static final Duration minAge = Minutes.minutes(10).toStandardDuration();
  public boolean dismissed = false;

  /**
   * The origin of the clip.
   */
  public final ClipMeta info;

  public ClipNotification(Clip clip, ClipMeta info) {

    this.clip = clip;

    this.info = info;
  }

  public ClipNotification(Clip clip) {
    this(clip, ClipMeta.empty());
  }

  /**
   * Determines whether the clip points to a keyword.
   * 
   * @return True when the clip points to a keyword.
   */
  public final boolean isKeyword() {
    return info.subType != null && info.subType.equals("keyword");
  }

  /**
   * @return True when the clip is older than the latest clip by at least the minimum age.
   */
  public final boolean isDue(Context context) {
    long latestCreated = ClipboardStore.getLatestCreated(context);
    long created = ISODateTimeFormat.dateTimeParser().parseMillis(getDate());
    // Example: with the latest clip at 12:30 and this one at 12:15, the 15-minute gap meets the
    // 10-minute minimum, so it is due; a clip newer than the latest is never due.
    return created <= latestCreated && latestCreated - created >= minAge.getMillis();
  }

  public final boolean isOwnDevice() {
    return CookieUtils.getSessionCookie().equals(info.triggerClientId);
  }

  /**
   * Returns the date of the clip's event, or the clip's own date when there is none.
   */
  public final String getDate() {
    return info.timestamp != null ? info.timestamp : clip.getDate();
  }

}
