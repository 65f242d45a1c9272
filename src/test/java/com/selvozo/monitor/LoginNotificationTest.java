/*
 * Tests the login notification that follows a boot. The test ends the session on the stub server
 * and sends BOOT_COMPLETED. The boot receiver then starts CopyCopyService with its onboot action,
 * and that start is delivered by hand. One minute later the service finds the session gone and
 * posts the login notification. Its tap opens the sign-in screen above the stream, and a logged-in
 * status broadcast cancels it.
 */
package com.selvozo.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.selvozo.StubService;
import com.selvozo.app.R;
import com.selvozo.app.view.OnlineStreamActivity;
import com.selvozo.auth.AuthActivity;
import com.selvozo.common.json.NetworkRequest;
import com.selvozo.common.json.ResultHandler;
import com.selvozo.common.json.UrlHelper;
import com.selvozo.common.postdata.FormPostData;
import com.selvozo.connection.AndroidHttpRequest;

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
import java.util.concurrent.atomic.AtomicBoolean;

import stubserver.StubServer;

/** After a boot the service checks the session; a lost one brings the login notification. */
@RunWith(RobolectricTestRunner.class)
public class LoginNotificationTest {
  private StubServer server;

  @Before
  public void setUp() {
    server = StubService.start();
  }

  @After
  public void tearDown() {
    server.stop();
  }

  @Test
  public void aBootCheckFindsTheSessionGoneTheNotificationOpensSignInAndASignInCancelsIt() {
    Application app = RuntimeEnvironment.getApplication();
    ShadowNotificationManager notifications =
        Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    StubService.signUp("boot" + System.nanoTime() + "@example.com", "secret");
    AtomicBoolean signedOut = new AtomicBoolean(); // the session ends on the server
    // The logout goes through the app's own HTTP client, so it ends the session whose cookie the
    // app holds. Both outcomes count because the test only needs the request to be finished.
    new AndroidHttpRequest().fetchWithOptions(UrlHelper.getBaseUrl() + "/logout", new ResultHandler() {
      public void onSuccess(UrlHelper.DownloadStatus s, NetworkRequest r) { signedOut.set(true); }
      public void onFailure(UrlHelper.DownloadStatus s, NetworkRequest r) { signedOut.set(true); }
      public void onProgress(UrlHelper.DownloadStatus s, NetworkRequest r) { }
    }, new FormPostData());
    StubService.waitFor(signedOut::get);

    // Idling the main looper lets the boot receiver run and start the service.
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    ShadowLooper.idleMainLooper();
    Intent started;
    // Started-service intents without an action are skipped until the boot intent turns up.
    do {
      started = Shadows.shadowOf(app).getNextStartedService(); // the app's own start comes first
    } while (started.getAction() == null);
    assertEquals("com.selvozo.app.OnRebootReceiver.onboot", started.getAction());
    // Robolectric does not run started services by itself, so the boot intent is delivered here
    // with flags 0 and start id 1.
    Robolectric.buildService(CopyCopyService.class, started).create().startCommand(0, 1);
    // At 59 seconds there is no notification yet; one more second reaches the one-minute mark
    // where the session check runs.
    ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS);
    assertNull(notifications.getNotification(R.id.loginNotificationId));
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    StubService.waitFor(() -> notifications.getNotification(R.id.loginNotificationId) != null);

    Notification login = notifications.getNotification(R.id.loginNotificationId);
    // The pending intent holds a back stack: the stream activity at the bottom, flagged
    // launchedFromLogin, and AuthActivity on top, which is the screen a tap shows.
    Intent[] stack = Shadows.shadowOf(login.contentIntent).getSavedIntents(); // what a tap opens
    assertEquals(OnlineStreamActivity.class.getName(), stack[0].getComponent().getClassName());
    assertTrue(stack[0].getBooleanExtra("launchedFromLogin", false));
    assertEquals(AuthActivity.class.getName(), stack[1].getComponent().getClassName());

    LoginStatusChangeReceiver.sendLoggedInStatus(); // the stream loads after a sign-in
    ShadowLooper.idleMainLooper();
    assertNull(notifications.getNotification(R.id.loginNotificationId));
  }
}
