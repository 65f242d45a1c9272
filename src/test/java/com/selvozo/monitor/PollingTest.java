/*
 * Tests CopyCopyService's polling of the stub server while push registration is failed. setUp
 * signs in, creates the service and sends the logged-in status. Push registration then fails and a
 * first poll starts, which setUp waits for. Each test then drives time with the main looper and
 * watches the clip notification, the list broadcasts, the poller's preferences and the login
 * notification. Background work runs on real threads, so the tests pair idling with waitFor or a
 * short sleep.
 */
package com.selvozo.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.selvozo.StubService;
import com.selvozo.app.R;
import com.selvozo.common.OnlineClipList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/** CopyCopyService polls while push registration has failed, as it does on a phone without push. */
@RunWith(RobolectricTestRunner.class)
public class PollingTest {
  private StubServer server;
  private Application app;
  private ShadowNotificationManager notifications;
  private String email;

  @Before
  public void setUp() {
    server = StubService.start();
    app = RuntimeEnvironment.getApplication();
    notifications = Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    // The address is kept so OtherDevice can sign in to the same account in each test.
    email = "poll" + System.nanoTime() + "@example.com";
    StubService.signUp(email, "secret");
    Robolectric.buildService(CopyCopyService.class).create();
    // The stream's list loads: a sign-in registers for push, which fails here, so polling starts.
    LoginStatusChangeReceiver.sendLoggedInStatus();
    StubService.waitFor(() -> GcmRegistrar.loadRegistrationState(app) == GcmRegistrar.InternalState.FAILED);
    // The first poll, at once, finds no clip and refreshes the list.
    StubService.waitFor(() -> broadcastSent("com.selvozo.onlinecopies.onlinecliplist.refreshall"));
  }

  @After
  public void tearDown() {
    server.stop();
  }

  private Notification clipNotification() {
    return notifications.getNotification(R.id.gcmNotificationId);
  }

  /**
   * Scans every broadcast recorded since the last clear, so tests clear the list before a step
   * whose broadcast they want to check.
   */
  private boolean broadcastSent(String action) {
    for (Intent i : Shadows.shadowOf(app).getBroadcastIntents()) {
      if (action.equals(i.getAction())) return true;
    }
    return false;
  }

  @Test
  public void aClipFromElsewhereIsNotifiedWithProgressThenUpdatedWhenItsUploadEnds() throws Exception {
    OtherDevice other = new OtherDevice(email, "secret");
    // A PICTURE clip with p 1 is left partly uploaded and gets a putUrl. That is why its
    // notification below shows a progress bar with a maximum of 100.
    JSONObject clip = other.post("/clips", "type", "PICTURE", "content", "x", "p", "1", "filename", "cat.png", "mimetype", "image/png");
    Shadows.shadowOf(app).clearBroadcastIntents();
    // Thirty seconds is the poll step these tests advance by; the next poll finds the new clip.
    ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
    StubService.waitFor(() -> clipNotification() != null);

    // The poller stores the newest clip uid it has seen, so the same clip is not announced again.
    assertEquals(clip.getString("uid"), app.getSharedPreferences("copyPollerPrefsFile", 0).getString("newestClipId", ""));
    assertTrue(broadcastSent("com.selvozo.onlinecopies.onlinecliplist.updatehead"));
    assertEquals(100, clipNotification().extras.getInt(Notification.EXTRA_PROGRESS_MAX));
    assertEquals("cat.png", clipNotification().extras.getString(Notification.EXTRA_TITLE));

    // Finishing the upload changes the clip on the server. The next poll then replaces the
    // progress bar, whose maximum drops to 0, with the picture and refreshes the whole list.
    other.putPicture(clip.getString("putUrl"));
    Shadows.shadowOf(app).clearBroadcastIntents();
    ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
    StubService.waitFor(() -> clipNotification().extras.getInt(Notification.EXTRA_PROGRESS_MAX) == 0);

    assertTrue(broadcastSent("com.selvozo.onlinecopies.onlinecliplist.refreshall"));
    assertNotNull(clipNotification().extras.get(Notification.EXTRA_PICTURE));
  }

  @Test
  public void thePollIntervalOfTheStreamsAnswerReachesThePoller() throws Exception {
    // No clip in the last ten minutes: the list's answer asks for a poll every five minutes.
    OnlineClipList.getInstance().refresh();
    StubService.waitFor(() -> broadcastSent("com.selvozo.common.AndroidJSONParserCallback.updatePollInterval"));
    new OtherDevice(email, "secret").post("/clips", "type", "PLAIN_TEXT", "content", "five minutes");
    // Four minutes falls short of the five-minute interval. The sleep gives any poll already
    // started time to finish, and the idle runs its callbacks, so the null check cannot pass just
    // by being early.
    ShadowLooper.idleMainLooper(4, TimeUnit.MINUTES);
    Thread.sleep(300);
    ShadowLooper.idleMainLooper();
    assertNull(clipNotification());
    // The fifth minute reaches the next poll, which finds the clip.
    ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
    StubService.waitFor(() -> clipNotification() != null);
  }

  @Test
  public void pollingPausesWhileTheScreenIsOff() throws Exception {
    // With the screen off, 90 seconds spans three of the 30-second steps and still brings no
    // notification; the sleep and idle rule out a late reply.
    app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
    new OtherDevice(email, "secret").post("/clips", "type", "PLAIN_TEXT", "content", "hello from the laptop");
    ShadowLooper.idleMainLooper(90, TimeUnit.SECONDS);
    Thread.sleep(300);
    ShadowLooper.idleMainLooper();
    assertNull(clipNotification());

    app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
    // Turning the screen on resumes polling without a further advance of the clock.
    StubService.waitFor(() -> clipNotification() != null);
    assertEquals("hello from the laptop", clipNotification().extras.getString(Notification.EXTRA_TITLE));
  }

  @Test
  public void aFailedPollWaitsAMinuteAndALostSessionShowsTheLoginNotification() throws Exception {
    // The port is kept so the restarted server answers at the same address the app already uses.
    int port = server.getPort();
    server.stop();
    ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS); // this poll cannot connect
    // Once the failure is handled, the next poll is a minute away.
    StubService.waitFor(() -> Shadows.shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis()
        > SystemClock.uptimeMillis() + 30000);
    server = StubServer.start(port); // back, but it has forgotten the session

    // Thirty seconds after the failure is too early for the next poll, which is a minute away.
    ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
    Thread.sleep(1000);
    ShadowLooper.idleMainLooper();
    assertNull(notifications.getNotification(R.id.loginNotificationId));
    // The full minute reaches that poll. The restarted server no longer knows the session, so the
    // login notification appears.
    ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
    StubService.waitFor(() -> notifications.getNotification(R.id.loginNotificationId) != null);
    // The logged-out status drops the push registration, which stops polling until a sign-in.
    assertEquals(GcmRegistrar.InternalState.NOT_STARTED, GcmRegistrar.loadRegistrationState(app));
  }
}
