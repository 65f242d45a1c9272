/*
 * Calls WebPageActivity.launch from the application context, then builds the activity from the
 * intent that was recorded. It checks that the page's WebView loads exactly the given URL and that
 * Up closes the page.
 */
package com.selvozo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import com.selvozo.common.json.UrlHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** WebPageActivity.launch as the About item and an alert's WEBVIEW action use it. */
@RunWith(RobolectricTestRunner.class)
public class WebPageTest {

  @Test
  public void launchShowsThePageInANewTaskAndUpCloses() {
    Application app = RuntimeEnvironment.getApplication();
    String url = UrlHelper.getBaseUrl() + "/abouttheapp?version=1.0";
    WebPageActivity.launch(app, url);
    Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals(WebPageActivity.class.getName(), started.getComponent().getClassName());
    // The call comes from an Application, not an Activity, so FLAG_ACTIVITY_NEW_TASK must be set
    // or Android refuses to start the activity.
    assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

    WebPageActivity page = Robolectric.buildActivity(WebPageActivity.class, started).setup().get();
    // The WebView is the first child of the content frame, so the activity sets it as its whole
    // content view.
    WebView web = (WebView) ((android.view.ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
    assertEquals(url, shadowOf(web).getLastLoadedUrl());
    // Pressing Up must finish the page rather than open another screen.
    shadowOf(page).clickMenuItem(android.R.id.home);
    assertTrue(page.isFinishing());
  }
}
