package com.selvozo.auth;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.selvozo.StubService;
import com.selvozo.app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class GetStartedTest {
  private StubServer server;

  @Before
  public void setUp() {
    server = StubService.start();
  }

  @After
  public void tearDown() {
    server.stop();
  }

  private static Fragment shown(AuthActivity activity) {
    ShadowLooper.idleMainLooper();
    return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
  }

  @Test
  public void eachButtonPushesItsFormAndUpPopsBack() {
    AuthActivity activity = Robolectric.buildActivity(AuthActivity.class,
        new Intent(RuntimeEnvironment.getApplication(), AuthActivity.class)).setup().visible().get();
    assertTrue(shown(activity) instanceof GetStartedFragment);

    activity.findViewById(R.id.startLoginButton).performClick();
    assertTrue(shown(activity) instanceof LoginFragment);
    activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
    assertTrue(shown(activity) instanceof GetStartedFragment);

    activity.findViewById(R.id.startRegistrationButton).performClick();
    assertTrue(shown(activity) instanceof RegisterFragment);
    activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
    assertTrue(shown(activity) instanceof GetStartedFragment);
    assertFalse(activity.isFinishing());
  }
}
