/*
 * Tests for push messages, each fed through OtherDevice.push into the listener and then into the
 * one CopyCopyService instance held here. newClip, updatedClip, removedClip and insertedClip
 * messages each drive the clip notification and a list broadcast. broadcasts reads and clears what
 * was sent, so each check sees only the last message's effect. The second test walks GcmRegistrar
 * through register, token refresh, failure and deregister, reading states from its preferences and
 * status broadcasts.
 */
package com.selvozo.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.selvozo.StubService;
import com.selvozo.app.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** Push messages reach CopyCopyService through the push listener; registration for push fails here. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
  private StubServer server;
  private Application app;
  private ShadowNotificationManager notifications;
  /**
   * Kept so every push is delivered to the same service instance that was created in setUp.
   */
  private ServiceController<CopyCopyService> service;

  @Before
  public void setUp() {
    server = StubService.start();
    app = RuntimeEnvironment.getApplication();
    notifications = Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    service = Robolectric.buildService(CopyCopyService.class).create();
  }

  @After
  public void tearDown() {
    server.stop();
  }

  private Notification clipNotification() {
    return notifications.getNotification(R.id.gcmNotificationId);
  }

  private List<String> broadcasts() {
    List<String> actions = new ArrayList<>();
    // Each entry is the action plus the clipId extra; the word "null" stands in when that extra is
    // missing.
    for (Intent i : Shadows.shadowOf(app).getBroadcastIntents()) actions.add(i.getAction() + " " + i.getStringExtra("clipId"));
    Shadows.shadowOf(app).clearBroadcastIntents();
    return actions;
  }

  @Test
  public void newUpdatedRemovedAndInsertedClipMessages() throws Exception {
    String email = "push" + System.nanoTime() + "@example.com";
    StubService.signUp(email, "secret");
    OtherDevice other = new OtherDevice(email, "secret");
    JSONObject clip = other.post("/clips", "type", "PICTURE", "content", "x", "p", "1", "filename", "dog.png", "mimetype", "image/png");
    String id = clip.getString("uid");
    Shadows.shadowOf(app).clearBroadcastIntents();

    // The message carries the posting client's id as triggerClientId. The partly uploaded picture
    // is notified under its file name with a 100-step progress bar.
    OtherDevice.push(service, "collapse_key", "newClip", "clipId", id, "triggerClientId", clip.getString("clientId"));
    StubService.waitFor(() -> clipNotification() != null);
    assertEquals("dog.png", clipNotification().extras.getString(Notification.EXTRA_TITLE));
    assertEquals(100, clipNotification().extras.getInt(Notification.EXTRA_PROGRESS_MAX));
    assertEquals("com.selvozo.onlinecopies.onlinecliplist.updatehead null", broadcasts().get(0));

    other.putPicture(clip.getString("putUrl"));
    // After the upload completes, updatedClip turns the progress bar off and sends a per-clip
    // update broadcast naming the clip id.
    OtherDevice.push(service, "collapse_key", "updatedClip", "clipId", id, "triggerClientId", clip.getString("clientId"));
    StubService.waitFor(() -> clipNotification().extras.getInt(Notification.EXTRA_PROGRESS_MAX) == 0);
    assertEquals("com.selvozo.onlinecopies.PartialUploadCliplistUpdater.ClipUpdateBroadcast " + id, broadcasts().get(0));

    other.trash(id);
    // removedClip takes the notification away and refreshes the whole list. The null check runs
    // immediately, without waiting.
    OtherDevice.push(service, "collapse_key", "removedClip", "clipId", id);
    assertNull(clipNotification());
    assertEquals("com.selvozo.onlinecopies.onlinecliplist.refreshall null", broadcasts().get(0));

    // A message with only messageType insertedClip, with no collapse key or clip id, also
    // refreshes the whole list.
    OtherDevice.push(service, "messageType", "insertedClip");
    assertEquals("com.selvozo.onlinecopies.onlinecliplist.refreshall null", broadcasts().get(0));
  }

  @Test
  public void aTokenRefreshRegistersAgainAndFailsWithoutAPushService() {
    // A stored id lets register() end in REGISTERED, as asserted next.
    app.getSharedPreferences("GcmPrefsFile", Context.MODE_MULTI_PROCESS).edit().putString("GcmRegId", "old").commit();
    new GcmRegistrar(app).register();
    assertEquals(GcmRegistrar.InternalState.REGISTERED, GcmRegistrar.loadRegistrationState(app));

    // A token refresh drops the stored id and registers again. With no push service available that
    // attempt fails, as the next wait shows.
    Robolectric.buildService(GcmInstanceIdListenerService.class).create().get().onTokenRefresh();
    StubService.waitFor(() -> GcmRegistrar.loadRegistrationState(app) == GcmRegistrar.InternalState.FAILED);
    assertFalse(app.getSharedPreferences("GcmPrefsFile", Context.MODE_MULTI_PROCESS).contains("GcmRegId"));
    List<String> statuses = new ArrayList<>();
    for (Intent i : Shadows.shadowOf(app).getBroadcastIntents()) {
      if (GcmRegistrar.STATUS_UPDATE_BROADCAST.equals(i.getAction())) statuses.add(i.getStringExtra("status"));
    }
    // Status broadcasts arrive in this order: SUCCESS from the first register, then NOT_STARTED
    // when the old id is dropped, IN_PROGRESS and FAILED from the new attempt.
    assertEquals(List.of("SUCCESS", "NOT_STARTED", "IN_PROGRESS", "FAILED"), statuses);

    new GcmRegistrar(app).deregister();
    assertEquals(GcmRegistrar.InternalState.NOT_STARTED, GcmRegistrar.loadRegistrationState(app));
  }
}
