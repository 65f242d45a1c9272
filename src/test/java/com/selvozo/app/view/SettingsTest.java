/*
 * Checks each settings switch against its default resource, then turns each one off by clicking
 * its row, and checks both that the choice persists and that the feature it controls stops.
 * Heads-up switches the notification priority, the copy notification switch decides whether
 * ClipCopyNotifier posts anything, and the camera switch decides whether PhotoObserver queries
 * photos. The analytics switch sends one last "disabled" event and then stops all hits. clickRow
 * is also used by ResetHintsTest.
 */
package com.selvozo.app.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.selvozo.analytics.AnalyticsEvent;
import com.selvozo.analytics.TrackerName;
import com.selvozo.app.App;
import com.selvozo.app.R;
import com.selvozo.monitor.ClipCopyNotifier;
import com.selvozo.monitor.LoginNotifications;
import com.selvozo.monitor.PhotoObserver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboCursor;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

  /** Clicks the settings row whose title is the given string, as a finger would. */
  static void clickRow(CopyCopyPreferenceActivity activity, int titleRes) {
    // The preference fragment sits in android.R.id.content, the activity's root frame.
    PreferencesFragment fragment = (PreferencesFragment) activity.getSupportFragmentManager()
        .findFragmentById(android.R.id.content);
    RecyclerView list = fragment.getListView();
    String title = activity.getString(titleRes);
    // RecyclerView only builds rows near the screen, so each position is scrolled to and the
    // looper idled before findViewByPosition can return its view.
    for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
      list.scrollToPosition(position);
      Shadows.shadowOf(Looper.getMainLooper()).idle();
      View row = list.getLayoutManager().findViewByPosition(position);
      TextView text = (TextView) row.findViewById(android.R.id.title);
      if (title.equals(text.getText().toString())) {
        row.performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return;
      }
    }
    // Reached only when no row's title matches, for example after a title string is renamed.
    throw new AssertionError("no row " + title);
  }

  @Test
  public void switchesStartAtDefaultsAndTurnOffWhatTheyControl() {
    Context context = App.getContext();
    CopyCopyPreferenceActivity activity =
        Robolectric.buildActivity(CopyCopyPreferenceActivity.class).setup().visible().get();
    PreferencesFragment fragment = (PreferencesFragment) activity.getSupportFragmentManager()
        .findFragmentById(android.R.id.content);
    // Each pair holds a switch's default bool resource and its row title; keys lists the matching
    // preference keys in the same order.
    int[][] switches = {
        {R.bool.display_heads_up_notifications_default, R.string.prefHeadsUpTitle},
        {R.bool.display_copy_notification_default, R.string.prefCopyNotificationTitle},
        {R.bool.display_floating_camera_button_default, R.string.prefFloatingCameraTitle},
        {R.bool.analytics_enabled_default, R.string.prefAnalyticsTitle}};
    String[] keys = {"display_heads_up_notifications", "display_copy_notification",
        "display_floating_camera_button", "analytics_enabled"};
    for (int i = 0; i < keys.length; i++) {
      SwitchPreferenceCompat pref = (SwitchPreferenceCompat) fragment.findPreference(keys[i]);
      // The key is the failure message, so a mismatch names the switch whose default is wrong.
      assertEquals(keys[i], context.getResources().getBoolean(switches[i][0]), pref.isChecked());
    }
    // While on, each part acts: a heads-up priority, the copy notification, the photo query.
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
    LoginNotifications.applyHighPriority(builder, context);
    assertEquals(Notification.PRIORITY_HIGH, builder.build().priority);
    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // With the switch on, one show() posts exactly one notification.
    new ClipCopyNotifier(context).show("hello");
    assertEquals(1, Shadows.shadowOf(nm).size());
    // Clearing the notifications makes the later count of 0 show only whether the switch let a
    // notification through.
    nm.cancelAll();
    Uri photos = Uri.parse("content://com.selvozo.test/photos");
    RoboCursor cursor = new RoboCursor();
    // The fake cursor records the URI it is queried with, so a non-null uri means the observer ran
    // a query.
    Shadows.shadowOf(context.getContentResolver()).setCursor(photos, cursor);
    new PhotoObserver(new Handler(Looper.getMainLooper()), context, photos).onChange(false);
    assertNotNull(cursor.uri);

    // One click per row turns every switch off only because all four defaults are on; otherwise
    // the check on the reopened screen fails.
    for (int[] row : switches) {
      clickRow(activity, row[1]);
    }
    // Reopened, the screen keeps what was switched.
    PreferencesFragment reopened = (PreferencesFragment) Robolectric.buildActivity(
        CopyCopyPreferenceActivity.class).setup().get().getSupportFragmentManager()
        .findFragmentById(android.R.id.content);
    for (String key : keys) {
      assertFalse(key, ((SwitchPreferenceCompat) reopened.findPreference(key)).isChecked());
    }

    builder = new NotificationCompat.Builder(context);
    LoginNotifications.applyHighPriority(builder, context);
    // With heads-up off, applyHighPriority leaves the default priority.
    assertEquals(Notification.PRIORITY_DEFAULT, builder.build().priority);
    new ClipCopyNotifier(context).show("hello");
    assertEquals(0, Shadows.shadowOf(nm).size());
    cursor = new RoboCursor();
    Shadows.shadowOf(context.getContentResolver()).setCursor(photos, cursor);
    new PhotoObserver(new Handler(Looper.getMainLooper()), context, photos).onChange(false);
    // A null uri shows the observer skipped the query while the camera switch is off.
    assertNull(cursor.uri);
    // Turning analytics off sends its last event; after it, nothing goes out.
    Tracker tracker = App.getTracker(TrackerName.APP);
    // The newest hit is the analytics/disabled event sent while turning analytics off.
    Map<String, String> last = tracker.hits.get(tracker.hits.size() - 1);
    assertEquals("analytics", last.get("&ec"));
    assertEquals("disabled", last.get("&ea"));
    int sent = tracker.hits.size();
    // A later event must not add a hit once analytics is off.
    AnalyticsEvent.CLIP_COPY.send(TrackerName.APP);
    assertEquals(sent, tracker.hits.size());

    // Up must close the settings screen.
    Shadows.shadowOf(activity).clickMenuItem(android.R.id.home);
    assertTrue(activity.isFinishing());
  }
}
