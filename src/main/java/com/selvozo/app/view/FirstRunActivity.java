/*
 * Welcome screen for a first launch. It logs a first-open analytics event and shows login and
 * register buttons, each of which starts AuthActivity for a result. When either flow returns
 * RESULT_OK, it opens OnlineStreamActivity and finishes itself, so Back does not come back here.
 */
package com.selvozo.app.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.selvozo.analytics.AnalyticsEvent;
import com.selvozo.analytics.TrackerName;
import com.selvozo.app.R;
import com.selvozo.auth.AuthActivity;

/**
 * Displays an informative view for first-run users.
 */
public class FirstRunActivity extends Activity {
  /**
   * These request codes let onActivityResult tell replies from the two auth flows apart from any
   * other result.
   */
  private static final int REQUEST_LOGIN = 1;
  private static final int REQUEST_REGISTER = 2;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Sent on every onCreate, so a recreated activity sends it again.
    AnalyticsEvent.APP_UI_FIRST_OPEN.send(TrackerName.APP);

    setContentView(R.layout.splash_layout);
    findViewById(R.id.splashLoginButton).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        startActivityForResult(AuthActivity.createLoginIntent(FirstRunActivity.this), REQUEST_LOGIN);
      }
    });
    findViewById(R.id.splashRegisterButton).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        startActivityForResult(AuthActivity.createRegisterIntent(FirstRunActivity.this), REQUEST_REGISTER);
      }
    });
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Any result other than RESULT_OK, such as a cancelled auth, leaves the user on this screen to
    // try again.
    if ((requestCode == REQUEST_LOGIN || requestCode == REQUEST_REGISTER) && resultCode == RESULT_OK) {
      startActivity(new Intent(FirstRunActivity.this, OnlineStreamActivity.class));
      finish();
    }
  }
}
