/*
 * Checks that screen views and events reach the app tracker with the expected hit fields, and that
 * nothing is sent once analytics is switched off. Each hit is read from the tracker's hits list as
 * a map of hit keys such as "&t", "&ec" and "&el". The list is shared with the app and only grows,
 * so assertions read either the newest hit or a position saved before an action.
 */
package com.selvozo.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.google.android.gms.analytics.Tracker;
import com.selvozo.app.App;
import com.selvozo.app.view.FirstRunActivity;
import com.selvozo.common.UserInfo;
import com.selvozo.common.items.TextClip;
import com.selvozo.common.TimestampFormatter;
import com.selvozo.tutorial.TutorialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
  /**
   * The same tracker the app sends to, so every hit the code under test produces shows up in its
   * hits list.
   */
  private final Tracker tracker = App.getTracker(TrackerName.APP);

  /**
   * Newest recorded hit; an empty list throws IndexOutOfBoundsException.
   */
  private Map<String, String> last() {
    return tracker.hits.get(tracker.hits.size() - 1);
  }

  @Test
  public void screensAndEventsReachTheTrackerOnlyWhileEnabled() {
    // Saving the size first lets the next assertions read the first hit this activity produced,
    // not the newest one (TutorialActivity's screen view comes later).
    int start = tracker.hits.size();
    Robolectric.buildActivity(FirstRunActivity.class).setup();
    assertEquals("event", tracker.hits.get(start).get("&t"));
    assertEquals("app", tracker.hits.get(start).get("&ec"));
    assertEquals("ui-first-open", tracker.hits.get(start).get("&ea"));
    Robolectric.buildActivity(TutorialActivity.class).setup();
    assertEquals("screenview", last().get("&t"));
    assertEquals("Tutorial", last().get("&cd"));

    // commit() writes synchronously, so the activities built next already read analytics as off.
    App.getContext().getSharedPreferences("defaultPreferences", Context.MODE_MULTI_PROCESS).edit()
        .putBoolean("analytics_enabled", false).commit();
    int sent = tracker.hits.size();
    Robolectric.buildActivity(FirstRunActivity.class).setup();
    Robolectric.buildActivity(TutorialActivity.class).setup();
    // An unchanged count proves neither activity added a hit.
    assertEquals(sent, tracker.hits.size());
  }

  @Test
  public void eventsCarryLabelValueSourceInteractionAndUser() {
    // The expected value 6 matches the UTF-8 byte count of this text (é takes two bytes), not its
    // five characters.
    TextClip clip = new TextClip.TextClipBuilder("h\u00e9llo", new TimestampFormatter()).build();
    AnalyticsEvent.CLIP_COPY.sendAction(TrackerName.APP, clip);
    assertEquals("PLAIN_TEXT", last().get("&el"));
    assertEquals("6", last().get("&ev"));
    // A user action is sent as an interactive hit ("0"), while the received-clip event below is
    // non-interactive ("1").
    assertEquals("0", last().get("&ni"));
    AnalyticsEvent.CLIP_UPLOAD_CONFIRMATION_DIALOG_ACCEPTED.send(TrackerName.APP);
    assertEquals("accepted", last().get("&el"));
    assertEquals("ActionStream", last().get("&cd"));
    AnalyticsEvent.CLIP_UPLOAD_CONFIRMATION_DIALOG_ACCEPTED.sendWithLabel(TrackerName.APP, "mine");
    assertEquals("mine", last().get("&el"));
    AnalyticsEvent.CLIP_OPEN_URL_CLICKED.sendWithSource(TrackerName.APP, null, AnalyticsCategory.CLIP_DETAILS);
    assertEquals("ClipDetails", last().get("&cd"));
    AnalyticsEvent.CLIP_TRASH_SINGLE.sendWithValue(TrackerName.APP, "undo", 3L);
    // sendWithValue sets no screen name, unlike the send and sendWithSource calls above.
    assertNull(last().get("&cd"));
    assertEquals("3", last().get("&ev"));
    AnalyticsEvent.CLIP_RECEIVED_NEW_CLIP.send(TrackerName.APP);
    assertEquals("1", last().get("&ni"));

    assertEquals("", last().get("&uid"));
    // Saving a user sends a forced-userid-unification event, and that hit carries the UserInfo's
    // tracking id as "&uid".
    UserIdTracker.saveUserId(App.getContext(),
        new UserInfo("u@example.com", "u", "", 0, false, "track-1", 0, null));
    assertEquals("forced-userid-unification", last().get("&ea"));
    assertEquals("track-1", last().get("&uid"));
  }
}
