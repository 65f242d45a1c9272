/*
 * Drives OnlineStreamActivity under Robolectric against a StubServer whose alerts.properties file
 * sits in a per-test temporary folder. signIn starts the server pointed at that folder and
 * registers a fresh account. Each test writes alert lines, builds and cycles the screen with
 * checkAlert, then waits for the banner or for the saved check time. The two action tests click
 * the banner's button and read the next started intent. The third shows that an empty answer
 * leaves no banner, and that backdating lastAlertCheckTime makes the next resume ask again.
 */
package com.selvozo.onlinecopies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.selvozo.StubService;
import com.selvozo.app.R;
import com.selvozo.app.WebPageActivity;
import com.selvozo.app.view.OnlineStreamActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import stubserver.StubServer;

/** The alert banner's WEBVIEW and SYSTEM actions and a check the service answers with no alert. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AlertBannerTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();
  private StubServer server;
  private ActivityController<OnlineStreamActivity> screen;

  @Before
  public void signIn() {
    // The property is set only around StubService.start and cleared in finally, so the server
    // takes the folder at start and the property is not left set for later tests, even if start
    // throws.
    System.setProperty("stubserver.dir", folder.getRoot().getPath());
    try {
      server = StubService.start();
    } finally {
      System.clearProperty("stubserver.dir");
    }
    // An eight-character UUID slice makes each run's address different, so signUp does not meet an
    // address already used.
    StubService.signUp("alert" + UUID.randomUUID().toString().substring(0, 8) + "@example.com", "secret");
  }

  @After
  public void stop() {
    // The screen is torn down before the server stops. The screen is assigned in checkAlert, which
    // every test reaches before this runs.
    screen.pause().stop().destroy();
    server.stop();
  }

  /** alerts.properties is read on every request, so a rewrite changes the next answer. */
  private void alerts(String lines) throws Exception {
    Files.write(folder.getRoot().toPath().resolve("alerts.properties"), lines.getBytes(StandardCharsets.UTF_8));
  }

  /** Opens the stream, closes the guide, and starts the screen again, which runs the alert check. */
  private void checkAlert() {
    screen = Robolectric.buildActivity(OnlineStreamActivity.class).setup();
    screen.get().findViewById(R.id.getStartedCloseButton).performClick();
    // The second pass through resume comes after the guide is closed; the tests then wait for the
    // result of this pass.
    screen.pause().stop().restart().resume();
  }

  private View banner() {
    return screen.get().findViewById(R.id.alertContainer);
  }

  private void clickAction(String lines) throws Exception {
    // Every alert here has key prefix 5, message News and action title Read. Callers add only the
    // handler and href lines, so both action tests expect the same banner.
    alerts("5.message=News\n5.action.title=Read\n" + lines);
    checkAlert();
    // The check answers asynchronously, so the click waits until the banner is visible; a click
    // before then would reach a hidden button.
    StubService.waitFor(() -> banner().getVisibility() == View.VISIBLE);
    banner().findViewById(R.id.alertActionButton).performClick();
  }

  @Test
  public void webviewActionOpensTheInAppPageOnItsHref() throws Exception {
    clickAction("5.action.handler=WEBVIEW\n5.action.href=/support/guides/how-to-copy\n");
    Intent page = Shadows.shadowOf(screen.get()).getNextStartedActivity();
    assertEquals(WebPageActivity.class.getName(), page.getComponent().getClassName());
    // The relative href is expected to be resolved against the server's base URL, so base plus
    // /support/guides/how-to-copy arrives in the url extra.
    assertEquals(server.getBaseUrl() + "/support/guides/how-to-copy",
        page.getStringExtra("com.selvozo.app.WebPageActivity.url"));
  }

  @Test
  public void systemActionOpensTheBrowser() throws Exception {
    clickAction("5.action.handler=SYSTEM\n5.action.href=https://example.org/news\n");
    Intent browser = Shadows.shadowOf(screen.get()).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    // An absolute href is passed unchanged as the data of an ACTION_VIEW intent.
    assertEquals("https://example.org/news", browser.getDataString());
  }

  @Test
  public void noAlertEndsTheCheckWithoutABannerAndALaterDueCheckAsksAgain() throws Exception {
    // An empty file means no alert. No banner will ever appear, so the wait is on
    // lastAlertCheckTime being written instead.
    alerts("");
    checkAlert();
    StubService.waitFor(() -> prefs().contains("lastAlertCheckTime"));
    assertFalse(banner().getVisibility() == View.VISIBLE);

    alerts("6.message=Back again\n");
    // 2 * 3600_000 ms is 7,200,000 ms, two hours back, which makes the next check due. commit
    // writes synchronously, so the resume below sees the value.
    prefs().edit().putLong("lastAlertCheckTime", System.currentTimeMillis() - 2 * 3600_000L).commit();
    screen.pause().stop().restart().resume();
    StubService.waitFor(() -> banner().getVisibility() == View.VISIBLE);
    assertEquals("Back again", ((TextView) banner().findViewById(R.id.alertText)).getText().toString());
  }

  private SharedPreferences prefs() {
    // The preference file the alert check writes; the test both waits on and backdates its
    // lastAlertCheckTime key.
    return screen.get().getSharedPreferences("alertMessageManager", Context.MODE_PRIVATE);
  }
}
