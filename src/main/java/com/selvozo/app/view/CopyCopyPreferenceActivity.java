/*
 * Hosts the settings screen. onCreate shows the Up arrow and fills the whole content area with a
 * PreferencesFragment. Tapping Up finishes the activity, which returns the user to the screen that
 * started it.
 */
package com.selvozo.app.view;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * This activity displays the preferences view.
 * 
 */
public class CopyCopyPreferenceActivity extends AppCompatActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);

    getSupportFragmentManager().beginTransaction()
        .replace(android.R.id.content, new PreferencesFragment())
        .commit();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result;
    // Only Up is consumed; returning false for any other item lets the framework keep dispatching
    // it.
    switch (item.getItemId()) {
    case android.R.id.home:
        result = true;
        finish();
        break;
    default:
        result = false;
    }
    return result;
  }
}
