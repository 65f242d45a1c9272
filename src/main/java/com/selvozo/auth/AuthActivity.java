/*
 * Hosts login and registration. Each factory intent sets one boolean extra, which onCreate reads
 * to pick LoginFragment, RegisterFragment or, when neither is set, GetStartedFragment; all WebView
 * cookies are cleared first. Fragments report success through onAuthSuccess, which returns
 * RESULT_OK to the caller and records the user's data. Up acts like Back, so it pops a fragment
 * pushed by GetStartedFragment before it leaves the activity.
 */
package com.selvozo.auth;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.selvozo.analytics.UserIdTracker;
import com.selvozo.app.App;
import com.selvozo.app.BranchUtils;
import com.selvozo.common.UserInfo;
import com.selvozo.common.ExperimentStore;
import com.selvozo.common.json.JsonHelper;
import com.selvozo.common.json.NetworkRequest;

/**
 * Login or register.
 */
public class AuthActivity extends AppCompatActivity {
  private static final String AUTH_INTENT_EXTRA_REGISTER = "com.selvozo.auth.AuthActivity.register";
  private static final String AUTH_INTENT_EXTRA_LOGIN = "com.selvozo.auth.AuthActivity.login";
  
  public static Intent createLoginIntent(Context context) {
    Intent intent = new Intent(context, AuthActivity.class);
    intent.putExtra(AUTH_INTENT_EXTRA_LOGIN, true);
    return intent;
  }

  public static Intent createRegisterIntent(Context context) {
    Intent intent = new Intent(context, AuthActivity.class);
    intent.putExtra(AUTH_INTENT_EXTRA_REGISTER, true);
    return intent;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);

    // removeAllCookies exists only from Lollipop on. Earlier versions need a CookieSyncManager
    // instance before calling removeAllCookie. The null callback means completion is not awaited.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      CookieManager.getInstance().removeAllCookies(null);
    } else {
      CookieSyncManager.createInstance(this);
      CookieManager.getInstance().removeAllCookie();
    }

    Fragment newFragment;
    // Login is checked first, so an intent carrying both extras opens login.
    if (getIntent().getBooleanExtra(AUTH_INTENT_EXTRA_LOGIN, false)) {
      newFragment = new LoginFragment();
    } else if (getIntent().getBooleanExtra(AUTH_INTENT_EXTRA_REGISTER, false)) {
      newFragment = new RegisterFragment();
    } else {
      newFragment = new GetStartedFragment();
    }
    getSupportFragmentManager().beginTransaction()
      .replace(android.R.id.content, newFragment)
      .commit();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result;
    switch (item.getItemId()) {
    case android.R.id.home:
        onBackPressed();
        result = true;
        break;
    default:
        result = false;
    }
    return result;
  }
  
  /**
   * Clears the recommendationToken and email held by BranchUtils, then returns RESULT_OK. finish()
   * only schedules the close, so the steps after it still run. If the body parses to null, the
   * user id, experiment variations and support identity are not stored, yet the caller still gets
   * RESULT_OK.
   */
  protected final void onAuthSuccess(NetworkRequest response) {
    BranchUtils branchUtils = BranchUtils.getInstance();
    branchUtils.recommendationToken = null;
    branchUtils.email = null;
    setResult(RESULT_OK);
    finish();
    UserInfo userInfo = JsonHelper.parseUserInfo(response.getBodyText());

    if (userInfo != null) {
      UserIdTracker.saveUserId(AuthActivity.this, userInfo);
      ExperimentStore.applyVariations(AuthActivity.this, userInfo.variations);
      App.setZendeskIdentity(userInfo);
    }
  }
}
