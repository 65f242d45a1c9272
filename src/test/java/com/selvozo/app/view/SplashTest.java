/*
 * Drives the splash's two buttons and feeds each started AuthActivity a result. A cancelled
 * registration must start nothing and keep the splash open; a successful login must open the
 * online stream and finish the splash.
 */
package com.selvozo.app.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.selvozo.app.R;
import com.selvozo.auth.AuthActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

  @Test
  public void registerCancelledStaysAndLoginOkOpensTheStream() {
    Activity splash = Robolectric.buildActivity(FirstRunActivity.class).setup().get();
    ShadowActivity shadow = org.robolectric.Shadows.shadowOf(splash);

    splash.findViewById(R.id.splashRegisterButton).performClick();
    // The register button starts AuthActivity with the register extra set to true.
    Intent register = shadow.getNextStartedActivity();
    assertEquals(AuthActivity.class.getName(), register.getComponent().getClassName());
    assertTrue(register.getBooleanExtra("com.selvozo.auth.AuthActivity.register", false));
    // receiveResult hands the result to the splash as if AuthActivity had returned it.
    shadow.receiveResult(register, Activity.RESULT_CANCELED, null);
    // A cancel must start nothing more, so the queue of started intents is empty.
    assertNull(shadow.getNextStartedActivity());
    assertFalse(splash.isFinishing());

    splash.findViewById(R.id.splashLoginButton).performClick();
    Intent login = shadow.getNextStartedActivity();
    assertTrue(login.getBooleanExtra("com.selvozo.auth.AuthActivity.login", false));
    // RESULT_OK is what makes the splash move on and close.
    shadow.receiveResult(login, Activity.RESULT_OK, null);
    assertEquals(OnlineStreamActivity.class.getName(),
        shadow.getNextStartedActivity().getComponent().getClassName());
    assertTrue(splash.isFinishing());
  }
}
