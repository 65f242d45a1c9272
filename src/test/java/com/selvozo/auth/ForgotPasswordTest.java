/*
 * Opens the login form against a running stub server and checks that "forgot password" opens a
 * browser view of the server's reset page.
 */
package com.selvozo.auth;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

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

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest {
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
  public void opensTheResetPageInTheBrowser() {
    // createLoginIntent opens AuthActivity on the login form, where the forgot-password link is.
    AuthActivity activity = Robolectric.buildActivity(AuthActivity.class,
        AuthActivity.createLoginIntent(RuntimeEnvironment.getApplication())).setup().visible().get();
    activity.findViewById(R.id.forgotPassword).performClick();

    Intent browse = Shadows.shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browse.getAction());
    // The expected URL uses the stub's base URL, so the app's base URL must point at the server
    // started in setUp.
    assertEquals(server.getBaseUrl() + "/resetpassword", browse.getDataString());
  }
}
