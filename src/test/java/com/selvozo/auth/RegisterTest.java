/*
 * Drives AuthActivity's registration screen against a fresh stub server per test. Unlike the login
 * tests, each test opens the activity itself through open(). This lets a test set up BranchUtils
 * state or an existing account first. submit fills email, password and confirmation, always with
 * the name Sam, and clicks submit. The tests cover a sign-up that waits for the referral answer, a
 * server rejection for a taken address, and field errors raised before any request.
 */
package com.selvozo.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.TextView;

import com.selvozo.StubService;
import com.selvozo.app.App;
import com.selvozo.app.BranchUtils;
import com.selvozo.app.R;
import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.network.impl.ZendeskConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
  private StubServer server;
  private AuthActivity activity;

  @Before
  public void setUp() {
    server = StubService.start();
  }

  @After
  public void tearDown() {
    server.stop();
  }

  /**
   * Kept out of setUp so each test decides what must be in place before the activity is created.
   */
  private void open() {
    activity = Robolectric.buildActivity(AuthActivity.class,
        AuthActivity.createRegisterIntent(RuntimeEnvironment.getApplication())).setup().visible().get();
  }

  /**
   * The register fields are TextInputLayouts; the return type lets findViewById infer the cast.
   */
  private TextInputLayout field(int id) {
    return activity.findViewById(id);
  }

  private void submit(String email, String password, String confirm) {
    field(R.id.registerEmail).getEditText().setText(email);
    field(R.id.registerName).getEditText().setText("Sam");
    field(R.id.registerPassword).getEditText().setText(password);
    field(R.id.registerConfPassword).getEditText().setText(confirm);
    activity.findViewById(R.id.registerSubmit).performClick();
  }

  @Test
  public void aNewAccountIsPostedOnceTheReferralAnswerArrivesAndSignsIn() {
    // received is cleared before the activity opens, so the submit cannot complete on its own.
    BranchUtils.getInstance().received = false;
    open();
    String email = "new" + System.nanoTime() + "@example.com";
    submit(email, "secret1", "secret1");
    // Running pending main-thread work shows the form stays in progress: spinner shown, activity
    // still open.
    ShadowLooper.idleMainLooper();
    assertEquals(View.VISIBLE, activity.findViewById(R.id.registerSpinner).getVisibility());
    assertFalse(activity.isFinishing());

    // Starting BranchUtils supplies the referral answer. After that the sign-up goes through and
    // the activity finishes with RESULT_OK.
    BranchUtils.getInstance().start(App.getContext());
    StubService.waitFor(activity::isFinishing);
    assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
    assertEquals("Sam", ((AnonymousIdentity) ZendeskConfig.INSTANCE.getIdentity()).getName());
  }

  @Test
  public void aTakenEmailShowsTheServersMessage() {
    String email = "taken" + System.nanoTime() + "@example.com";
    // The address is signed up first, so the form's own submit hits an existing account.
    StubService.signUp(email, "secret1");
    open();
    submit(email, "secret2", "secret2");
    TextView failure = activity.findViewById(R.id.registerFailureText);
    StubService.waitFor(() -> failure.getVisibility() == View.VISIBLE);
    // The server's message is shown as it is, and the submit button is back for another try.
    assertEquals("An account already exists for " + email, failure.getText().toString());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.registerSubmit).getVisibility());
  }

  @Test
  public void emptyAndMismatchedFieldsStopTheForm() {
    open();
    submit("", "", "");
    assertEquals(activity.getString(R.string.enterYourEmail), field(R.id.registerEmail).getError().toString());
    assertEquals(activity.getString(R.string.enterAPassword), field(R.id.registerPassword).getError().toString());
    assertEquals(activity.getString(R.string.confirmYourPassword),
        field(R.id.registerConfPassword).getError().toString());

    // Once the fields are filled but the passwords differ, only the confirmation field gets the
    // mismatch error, and no request starts.
    submit("sam@example.com", "secret1", "secret2");
    assertEquals(activity.getString(R.string.passwordsDontMatch),
        field(R.id.registerConfPassword).getError().toString());
    assertEquals(View.GONE, activity.findViewById(R.id.registerSpinner).getVisibility());
  }
}
