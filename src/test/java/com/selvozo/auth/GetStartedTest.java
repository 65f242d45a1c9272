/*
 * Checks that AuthActivity's start screen pushes the login or register form and that Up pops back
 * to it. It also checks that leaving a form before the server answers keeps the start screen. A
 * stub server runs for each test, and the tracker's hits list is used to tell when a late answer
 * has been handled.
 */
package com.selvozo.auth;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;

import com.selvozo.StubService;
import com.selvozo.analytics.TrackerName;
import com.selvozo.app.App;
import com.selvozo.app.R;

import java.util.List;
import java.util.Map;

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

  /**
   * Fragment transactions are committed on the main looper, so it is idled before reading the
   * shown fragment.
   */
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
    // Up pops the form off the back stack instead of closing the activity.
    activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
    assertTrue(shown(activity) instanceof GetStartedFragment);

    activity.findViewById(R.id.startRegistrationButton).performClick();
    assertTrue(shown(activity) instanceof RegisterFragment);
    activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
    assertTrue(shown(activity) instanceof GetStartedFragment);
    assertFalse(activity.isFinishing());
  }

  @Test
  public void aFormLeftBeforeItsAnswerArrivesLeavesTheChoiceShown() {
    AuthActivity activity = Robolectric.buildActivity(AuthActivity.class,
        new Intent(RuntimeEnvironment.getApplication(), AuthActivity.class)).setup().visible().get();
    // A nanoTime suffix gives an email no earlier run has used on the stub, so sign-up does not
    // hit a duplicate.
    String email = "left" + System.nanoTime() + "@example.com";
    // The account exists before the login, so the login request can succeed.
    StubService.signUp(email, "secret1");
    // The list is read live, so the waits below see hits added after this line.
    List<Map<String, String>> hits = App.getTracker(TrackerName.APP).hits;

    activity.findViewById(R.id.startLoginButton).performClick();
    shown(activity);
    ((TextInputLayout) activity.findViewById(R.id.loginEmail)).getEditText().setText(email);
    ((TextInputLayout) activity.findViewById(R.id.loginPassword)).getEditText().setText("secret1");
    activity.findViewById(R.id.loginSubmit).performClick();
    // Back is pressed right after submit, so the answer arrives after the form is gone.
    activity.onBackPressed();
    // Waits until the newest hit's action is "login", which means the late answer was handled.
    StubService.waitFor(() -> "login".equals(hits.get(hits.size() - 1).get("&ea")));

    activity.findViewById(R.id.startRegistrationButton).performClick();
    shown(activity);
    for (int id : new int[] {R.id.registerPassword, R.id.registerConfPassword}) {
      ((TextInputLayout) activity.findViewById(id)).getEditText().setText("secret1");
    }
    ((TextInputLayout) activity.findViewById(R.id.registerEmail)).getEditText().setText("2" + email);
    activity.findViewById(R.id.registerSubmit).performClick();
    activity.onBackPressed();
    StubService.waitFor(() -> "register".equals(hits.get(hits.size() - 1).get("&ea")));
    // After both late answers the start screen is still shown and the activity has not finished.
    assertTrue(shown(activity) instanceof GetStartedFragment);
    assertFalse(activity.isFinishing());
  }
}
