/*
 * Covers the upload offer shown after a local copy. With display_copy_notification on, the offer
 * is a notification under copyNotificationId; with it off, it is a floating button in a window
 * overlay. setCopyNotification writes that preference and then creates CopyCopyService. The tests
 * copy through the clipboard and watch the notification shadow, the window manager's views and the
 * stub server's clip list, read through DoubleCopyTest.clips. Each test signs up a fresh account,
 * so its uploads are the only clips listed.
 */
package com.selvozo.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.selvozo.StubService;
import com.selvozo.app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.concurrent.TimeUnit;
import java.util.List;

import stubserver.StubServer;

/** A new copy offers a one-tap upload: the copied-text notification or the floating copy button. */
@RunWith(RobolectricTestRunner.class)
public class CopyNotificationTest {
  private StubServer server;
  private Context context;
  private ClipboardManager clipboard;
  private NotificationManager notifications;

  @Before
  public void setUp() {
    server = StubService.start();
    StubService.signUp("copynote" + System.nanoTime() + "@example.com", "pw");
    context = RuntimeEnvironment.getApplication();
    clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  @After
  public void tearDown() {
    server.stop();
  }

  @Test
  public void tappingTheCopiedTextNotificationUploadsTheClipboard() throws Exception {
    setCopyNotification(true);
    clipboard.setPrimaryClip(ClipData.newPlainText("a", "offered by notification"));
    Notification shown = notification();
    assertNotNull(shown);

    // Sending the content intent performs the upload; the wait checks the newest clip on the
    // server.
    shown.contentIntent.send();
    StubService.waitFor(() -> DoubleCopyTest.clips(1).contains("offered by notification"));
  }

  @Test
  public void aNewCopyRestartsTheNotificationsRemovalTimer() {
    setCopyNotification(true);
    clipboard.setPrimaryClip(ClipData.newPlainText("a", "first"));
    // The first copy is at 0 s and the second at 6 s. The notification still shows 9 s after the
    // second copy (15 s after the first) and is gone 10 s after it, so removal counts from the
    // latest copy.
    ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
    clipboard.setPrimaryClip(ClipData.newPlainText("a", "second"));
    ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
    assertNotNull(notification());
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    assertNull(notification());
  }

  @Test
  public void tappingTheFloatingCopyButtonUploadsOrToastsWhenEmpty() {
    setCopyNotification(false);
    clipboard.setPrimaryClip(ClipData.newPlainText("a", "offered by button"));
    assertNull(notification());
    List<View> overlays = overlays();
    // The first offer adds two views: the button at index 0 and a one-time tutorial at index 1,
    // with tutorialDisplayed saved.
    assertEquals(2, overlays.size());
    assertEquals(context.getString(R.string.floatingCopyButtonTutorialText),
        ((TextView) overlays.get(1).findViewById(R.id.floatingButtonTutorial)).getText().toString());
    assertTrue(context.getSharedPreferences("copyNotificationManager", 0).contains("tutorialDisplayed"));

    overlays.get(0).findViewById(R.id.floatingButton).performClick();
    // One click removes both overlays and uploads the clip.
    assertEquals(0, overlays().size());
    StubService.waitFor(() -> DoubleCopyTest.clips(1).contains("offered by button"));

    clipboard.setPrimaryClip(ClipData.newPlainText("a", "another"));
    // tutorialDisplayed is already saved, so later copies show only the button.
    assertEquals(1, overlays().size());
    clipboard.clearPrimaryClip();
    // After the clipboard is cleared, a click has nothing to upload and shows a toast ending in
    // the clipNoData text.
    overlays().get(0).findViewById(R.id.floatingButton).performClick();
    ShadowLooper.idleMainLooper();
    assertTrue(ShadowToast.getTextOfLatestToast(),
        ShadowToast.getTextOfLatestToast().endsWith(": " + context.getString(R.string.clipNoData)));
  }

  private void setCopyNotification(boolean on) {
    // commit() writes synchronously, so the value is in place before the service is created.
    context.getSharedPreferences("defaultPreferences", 0).edit().putBoolean("display_copy_notification", on).commit();
    Robolectric.buildService(CopyCopyService.class).create();
  }

  private Notification notification() {
    return Shadows.shadowOf(notifications).getNotification(R.id.copyNotificationId);
  }

  /**
   * Reads the views currently added to the window manager through its Robolectric shadow.
   */
  private List<View> overlays() {
    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
  }
}
