/*
 * Tests the notification the service shows when a clip arrives from another device, simulated by
 * OtherDevice. OtherDevice posts clips to the stub server under a freshly signed-up account and
 * pushes newClip messages into the CopyCopyService created in setUp. show() pushes such a message
 * and waits for the notification carrying that clip's title. runAction() opens
 * NotificationActionActivity with the intent behind a named action. The tests cover auto-copy of a
 * link, swipe and tap, the open, add-contact, save-picture and copy actions, and a clip pushed
 * with this device's own id not being copied.
 */
package com.selvozo.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.selvozo.StubService;
import com.selvozo.app.R;
import com.selvozo.app.view.OnlineStreamActivity;
import com.selvozo.connection.CookieUtils;
import com.selvozo.onlinecopies.ClipWebView;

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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** The latest clip's notification, its actions, tap and swipe. */
@RunWith(RobolectricTestRunner.class)
public class ClipNotificationTest {
  private StubServer server;
  private Application app;
  /**
   * Shadow of the system NotificationManager; it records what the service posts, so tests can read
   * notifications back by id.
   */
  private ShadowNotificationManager notifications;
  /**
   * Created only, never started; pushed messages go straight into it.
   */
  private ServiceController<CopyCopyService> service;
  private OtherDevice other;

  @Before
  public void setUp() throws Exception {
    server = StubService.start();
    app = RuntimeEnvironment.getApplication();
    notifications = Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    service = Robolectric.buildService(CopyCopyService.class).create();
    String email = "note" + System.nanoTime() + "@example.com";
    StubService.signUp(email, "secret");
    // Shares the account signed up above, so clips it posts reach this device's service.
    other = new OtherDevice(email, "secret");
  }

  @After
  public void tearDown() {
    server.stop();
  }

  private Notification show(JSONObject clip, String fromClient) throws Exception {
    // triggerClientId decides whether the clip is copied locally, as the last check of the first
    // test shows.
    OtherDevice.push(service, "collapse_key", "newClip", "clipId", clip.getString("uid"), "triggerClientId", fromClient);
    // The expected title is the first entry of the clip's format list for its primary type.
    String title = clip.getJSONObject("formats").getJSONArray(clip.getString("primaryType")).getJSONObject(0).getString("title");
    // Every clip uses gcmNotificationId. Matching on the title keeps show() from returning a
    // notification left by an earlier clip.
    StubService.waitFor(() -> notification() != null && title.equals(notification().extras.getString(Notification.EXTRA_TITLE)));
    return notification();
  }

  private Notification notification() {
    return notifications.getNotification(R.id.gcmNotificationId);
  }

  private static List<String> actions(Notification n) {
    List<String> titles = new ArrayList<>();
    for (Notification.Action a : n.actions) titles.add(a.title.toString());
    return titles;
  }

  private String clipboard() {
    return ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
  }

  @Test
  public void aLinkFromElsewhereIsAutoCopiedAndItsNotificationOpensDetails() throws Exception {
    JSONObject link = other.post("/clips", "type", "URL", "content", "https://example.org/page");
    // Passing the clip's own clientId marks it as sent elsewhere, so it is copied to this device's
    // clipboard.
    Notification n = show(link, link.getString("clientId"));
    assertEquals(List.of("Details", "Open page"), actions(n));
    // The summary only switches to copied_to_clipboard once the copy is done, which can come after
    // the notification first appears.
    StubService.waitFor(() -> app.getString(R.string.copied_to_clipboard).equals(
        String.valueOf(notification().extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT))));
    assertEquals("https://example.org/page", clipboard());

    notification().deleteIntent.send(); // swiped away
    ShadowLooper.idleMainLooper();
    // Swiping away saves the dismissed clip's uid for later reading.
    assertEquals(link.getString("uid"), NotificationDismissBroadcastReceiver.getSavedClipId(app));
    notification().contentIntent.send(); // tapped
    ShadowLooper.idleMainLooper();
    Intent details = Shadows.shadowOf(app).getNextStartedActivity(); // the top of the stack comes first
    assertEquals(ClipWebView.class.getName(), details.getComponent().getClassName());
    assertEquals("details", details.getAction());
    assertEquals(OnlineStreamActivity.class.getName(), Shadows.shadowOf(app).getNextStartedActivity().getComponent().getClassName());

    // A clip this device sent is not copied to its clipboard.
    JSONObject mine = other.post("/clips", "type", "PLAIN_TEXT", "content", "written here");
    // The push names this device's session cookie as the sender, so the clipboard keeps the link
    // copied earlier.
    show(mine, CookieUtils.getSessionCookie());
    assertEquals("https://example.org/page", clipboard());
  }

  /**
   * The activity is created but not started, with the intent saved in the action's PendingIntent.
   * A missing title fails with the list of titles that were present.
   */
  private Activity runAction(Notification n, String title) {
    for (Notification.Action a : n.actions) {
      if (a.title.toString().equals(title)) {
        Intent intent = Shadows.shadowOf(a.actionIntent).getSavedIntent();
        return Robolectric.buildActivity(NotificationActionActivity.class, intent).create().get();
      }
    }
    throw new AssertionError("no action " + title + " in " + actions(n));
  }

  @Test
  public void notificationActionsOpenTheLinkAddTheContactSaveAndCopy() throws Exception {
    JSONObject link = other.post("/clips", "type", "URL", "content", "https://example.org/page");
    Activity activity = runAction(show(link, link.getString("clientId")), "Open page");
    Intent view = Shadows.shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("https://example.org/page", view.getDataString());
    // Open page hands the URL to ACTION_VIEW, finishes itself and clears the notification.
    assertTrue(activity.isFinishing());
    assertNull(notification());

    JSONObject contact = other.post("/copy", "type", "CONTACT", "content", "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Ada Lovelace\r\nEND:VCARD");
    Notification n = show(contact, contact.getString("clientId"));
    assertEquals(List.of("Details", "Add contact"), actions(n));
    activity = runAction(n, "Add contact");
    // Add contact writes the vCard to a file and starts the contacts screen for a result, passing
    // that file's URI.
    Intent share = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
    File vcard = new File(share.getData().getPath());
    assertTrue(vcard.exists());
    assertFalse(activity.isFinishing());
    // The file is deleted and the activity finishes only once the result comes back.
    Shadows.shadowOf(activity).receiveResult(share, Activity.RESULT_OK, null); // back from contacts
    assertFalse(vcard.exists());
    assertTrue(activity.isFinishing());

    JSONObject picture = other.post("/clips", "type", "PICTURE", "content", "x", "p", "1", "filename", "cat.png", "mimetype", "image/png");
    // The picture content is uploaded to putUrl. The clip is then read again so its formats hold
    // the stored content path.
    other.putPicture(picture.getString("putUrl"));
    picture = other.show(picture.getString("uid"));
    Notification saveable = show(picture, picture.getString("clientId"));
    // Saving needs mounted external storage, so it is set before the action runs.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    runAction(saveable, "Save picture");
    DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
    // The download request points at the server base URL plus the PICTURE format's content path.
    assertEquals(server.getBaseUrl() + picture.getJSONObject("formats").getJSONArray("PICTURE").getJSONObject(0).getString("content"),
        Shadows.shadowOf(Shadows.shadowOf(dm).getRequest(0)).getUri().toString());
    assertNull(notification());

    // Copy: the same action intent, as the notification's Copy action sends it for a due clip.
    Intent copy = Shadows.shadowOf(n.actions[1].actionIntent).getSavedIntent().setAction("copyToClipboard");
    ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(null, "other"));
    // The clipboard was set to "other" just before, so the wait only ends once this action has
    // copied the contact.
    Robolectric.buildActivity(NotificationActionActivity.class, copy).create();
    // The copied text is the vCard's FN name, not the raw vCard.
    StubService.waitFor(() -> clipboard().equals("Ada Lovelace"));
  }
}
