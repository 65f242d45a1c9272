/*
 * Drives AuthActivity's login screen under Robolectric against a stub server that each test starts
 * fresh and stops afterwards. setUp opens the activity with the login intent and makes it visible.
 * submit types into the two fields and clicks submit, so every test begins from an empty, shown
 * form. The tests cover a successful sign-in and its side effects, a rejected password,
 * required-field errors raised before any request, hiding the keyboard on a blank-area touch, and
 * an expired cookie staying gone when the cookie store reloads.
 */
package com.selvozo.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TextInputLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.selvozo.StubService;
import com.selvozo.analytics.TrackerName;
import com.selvozo.app.App;
import com.selvozo.app.R;
import com.selvozo.common.UserInfo;
import com.selvozo.common.json.JsonHelper;
import com.selvozo.common.json.UrlHelper;
import com.selvozo.connection.CookieUtils;
import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.network.impl.ZendeskConfig;

import java.net.HttpCookie;
import java.net.URI;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
  /**
   * Stub backend for this test; tearDown stops it so the next setUp can start a new one.
   */
  private StubServer server;
  private AuthActivity activity;

  @Before
  public void setUp() {
    server = StubService.start();
    // setup() runs create, start and resume. visible() also attaches the window, so views report
    // real visibility and can receive touches.
    activity = Robolectric.buildActivity(AuthActivity.class,
        AuthActivity.createLoginIntent(RuntimeEnvironment.getApplication())).setup().visible().get();
  }

  @After
  public void tearDown() {
    server.stop();
  }

  /**
   * Fills both TextInputLayouts and clicks submit, the same path a user takes; validation and the
   * request both start from the click.
   */
  private void submit(String email, String password) {
    ((TextInputLayout) activity.findViewById(R.id.loginEmail)).getEditText().setText(email);
    ((TextInputLayout) activity.findViewById(R.id.loginPassword)).getEditText().setText(password);
    activity.findViewById(R.id.loginSubmit).performClick();
  }

  @Test
  public void rightPasswordSignsInAndSetsUpTheUser() {
    // nanoTime keeps the address unique, so this sign-up does not collide with an account already
    // on the stub server.
    String email = "login" + System.nanoTime() + "@example.com";
    // The sign-up response is parsed here to get the trackingId the tracker should receive after
    // login.
    UserInfo user = JsonHelper.parseUserInfo(StubService.signUp(email, "secret1").getBodyText());

    submit(email, "secret1");
    // This is checked right after the click, before any response arrives: the spinner replaces the
    // submit button while the request runs.
    assertEquals(View.VISIBLE, activity.findViewById(R.id.loginSpinner).getVisibility());
    assertEquals(View.GONE, activity.findViewById(R.id.loginSubmit).getVisibility());
    StubService.waitFor(activity::isFinishing);

    assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
    List<Map<String, String>> hits = App.getTracker(TrackerName.APP).hits;
    // Only the newest tracker hit is checked, so the user id must be on the hit sent last after
    // sign-in.
    assertEquals(user.trackingId, hits.get(hits.size() - 1).get("&uid"));
    assertEquals(email, ((AnonymousIdentity) ZendeskConfig.INSTANCE.getIdentity()).getEmail());
  }

  @Test
  public void aCookieThatRanOutStaysGoneWhenTheStoreIsReadAgain() throws Exception {
    HttpCookie brief = new HttpCookie("brief", "1");
    brief.setPath("/");
    // The cookie lives for one second; the 2.5 s sleep makes sure it has expired before the store
    // reloads.
    brief.setMaxAge(1);
    CookieUtils.getCookieStore().add(new URI(UrlHelper.getBaseUrl()), brief);
    Thread.sleep(2500);
    // The store reads its saved cookies back, as when the app starts again.
    App.getContext().sendBroadcast(new Intent("com.selvozo.connection.WrappedCookieStore.cookieStoreUpdated"));
    // Running the main looper lets the broadcast receiver reload the store before the lookup.
    Shadows.shadowOf(Looper.getMainLooper()).idle();
    // The lookup must find no value, so an expired cookie is not restored from the saved copy.
    assertEquals("", CookieUtils.getCookieValue(UrlHelper.getBaseUrl(), "brief"));
  }

  @Test
  public void wrongPasswordShowsTheServersMessageAndReopensTheForm() {
    String email = "wrong" + System.nanoTime() + "@example.com";
    StubService.signUp(email, "secret1");
    TextView failure = activity.findViewById(R.id.loginFailureText);

    submit(email, "secret2");
    // The rejection arrives asynchronously, so the test waits for the failure text instead of
    // checking at once.
    StubService.waitFor(() -> failure.getVisibility() == View.VISIBLE);

    assertEquals("Wrong email or password", failure.getText().toString());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.loginSubmit).getVisibility());
    assertEquals(View.GONE, activity.findViewById(R.id.loginSpinner).getVisibility());
    // The form is usable again: the email field is re-enabled and the activity stays open for
    // another try.
    assertTrue(((TextInputLayout) activity.findViewById(R.id.loginEmail)).getEditText().isEnabled());
    assertFalse(activity.isFinishing());
  }

  @Test
  public void emptyFieldsAreRequiredAndNothingIsSent() {
    // With both fields empty, validation rejects the click before any request, so the spinner
    // never shows.
    submit("", "");
    TextInputLayout email = activity.findViewById(R.id.loginEmail);
    TextInputLayout password = activity.findViewById(R.id.loginPassword);
    assertEquals(activity.getString(R.string.enterYourEmail), email.getError().toString());
    assertEquals(activity.getString(R.string.enterYourPassword), password.getError().toString());
    assertEquals(View.GONE, activity.findViewById(R.id.loginSpinner).getVisibility());

    // Typing into the email field clears only that field's error; the password error stays until
    // that field changes.
    email.getEditText().setText("someone@example.com");
    assertNull(email.getError());
    assertNotNull(password.getError());
  }

  @Test
  @Config(qualifiers = "w360dp-h640dp-xhdpi")
  public void aTouchOnTheBlankScreenBelowTheFormHidesTheKeyboard() {
    InputMethodManager manager =
        (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    // The keyboard is already showing once the form is up, so the touch has something to hide.
    assertTrue(Shadows.shadowOf(manager).isSoftInputVisible());
    long now = SystemClock.uptimeMillis();
    // At xhdpi the 360dp-wide screen is 720 px wide, so x = 360 px is its middle. The test treats
    // y = 776 px (388 dp) as blank screen below the form.
    activity.getWindow().getDecorView()
        .dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 360, 776, 0));
    assertFalse(Shadows.shadowOf(manager).isSoftInputVisible());
  }
}
