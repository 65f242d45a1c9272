/*
 * Exercises the double-copy rule. CopyCopyService, created in setUp for a freshly signed-up
 * account, uploads text copied again within the window and shows a failure notification when that
 * upload fails. copyAfter moves a shared Joda clock forward or back before each copy. clips reads
 * the account's newest clips from the stub server so tests can count uploads. tearDown resets the
 * clock to system time, since the offset would otherwise carry into later tests.
 */
package com.selvozo.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.selvozo.StubService;
import com.selvozo.app.R;
import com.selvozo.common.json.NetworkRequest;
import com.selvozo.common.json.ResultHandler;
import com.selvozo.common.json.UrlHelper;
import com.selvozo.connection.AndroidHttpRequest;

import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.StubServer;

/** Copying the latest text again 1 to 20 s later uploads it; a failed upload is notified. */
@RunWith(RobolectricTestRunner.class)
public class DoubleCopyTest {
  private StubServer server;
  private ClipboardManager clipboard;
  private Context context;

  @Before
  public void setUp() {
    server = StubService.start();
    StubService.signUp("double" + System.nanoTime() + "@example.com", "pw");
    context = RuntimeEnvironment.getApplication();
    Robolectric.buildService(CopyCopyService.class).create();
    clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
  }

  @After
  public void tearDown() {
    DateTimeUtils.setCurrentMillisSystem();
    server.stop();
  }

  @Test
  public void sameTextAgainInsideTheWindowIsUploaded() {
    // Clock positions relative to the first copy are 0, 500 ms and 21 000 ms; no upload follows
    // any of these three copies.
    copyAfter(0, "copied twice");
    copyAfter(500, "copied twice");
    copyAfter(20500, "copied twice");
    // Counting "uid" keys in the listing counts the clips.
    assertEquals(0, clips(5).split("\"uid\"").length - 1);

    // Moving back 19 s puts this copy 2 000 ms after the first. This one is uploaded, as a single
    // PLAIN_TEXT clip.
    copyAfter(-19000, "copied twice");
    StubService.waitFor(() -> clips(5).contains("copied twice"));
    String clips = clips(5);
    assertEquals(1, clips.split("\"uid\"").length - 1);
    assertTrue(clips, clips.contains("\"primaryType\":\"PLAIN_TEXT\""));
  }

  @Test
  public void aFailedDoubleCopyUploadShowsTheFailureNotification() {
    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    copyAfter(0, "lost copy");
    // With the server stopped, the copy 2 s later still triggers an upload, but that upload fails.
    server.stop();
    copyAfter(2000, "lost copy");
    StubService.waitFor(() -> Shadows.shadowOf(nm).getNotification(R.id.uploadFailureNotificationId) != null);
    // A text clip has no title of its own, so the app's name stands there.
    assertEquals(context.getString(R.string.app_name), Shadows.shadowOf(nm)
        .getNotification(R.id.uploadFailureNotificationId).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
  }

  /** Moves the clock by the given ms, then copies the text as another app would. */
  private void copyAfter(long millis, String text) {
    // The new offset keeps whatever earlier calls added. For example, after copyAfter(500) the
    // clock reads 500 ms ahead, and a following copyAfter(20500) makes it 21 000 ms ahead.
    DateTimeUtils.setCurrentMillisOffset(DateTimeUtils.currentTimeMillis() - System.currentTimeMillis() + millis);
    clipboard.setPrimaryClip(ClipData.newPlainText("label", text));
  }

  /** The newest n clips of the signed-in account, as the service lists them. */
  static String clips(int n) {
    AtomicReference<String> body = new AtomicReference<>();
    // fetch reports through callbacks. The handler stores the status and body on success, or the
    // status alone on failure, and the wait below blocks until one of them has run.
    new AndroidHttpRequest().fetch(UrlHelper.getBaseUrl() + "/paste/first/" + n, new ResultHandler() {
      @Override
      public void onSuccess(UrlHelper.DownloadStatus status, NetworkRequest request) {
        body.set(status + " " + new String(request.getBody(), StandardCharsets.UTF_8));
      }

      @Override
      public void onFailure(UrlHelper.DownloadStatus status, NetworkRequest request) {
        body.set(status.toString());
      }

      // Progress updates are ignored; only the final result is stored.
      @Override
      public void onProgress(UrlHelper.DownloadStatus status, NetworkRequest request) {
      }
    });
    StubService.waitFor(() -> body.get() != null);
    return body.get();
  }
}
