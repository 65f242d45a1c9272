/*
 * Shows the action stream with an Up arrow and its own title. Up finishes the activity, and every
 * other menu item goes to MenuActions. The fragment is created only on a fresh start, not on
 * recreation.
 */
package com.selvozo.app.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.selvozo.actionstream.ui.ActionStreamFragment;
import com.selvozo.app.R;

/**
 * This activity displays the action stream.
 * 
 */
public class PopupActionStreamActivity extends AppCompatActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);

    actionBar.setTitle(R.string.actionStream);
    // After a turn the fragment manager brings the fragment back, with its pending photo.
    if (savedInstanceState == null) {
      Fragment fragment = new ActionStreamFragment();
      getSupportFragmentManager().beginTransaction()
          .replace(android.R.id.content, fragment)
          .commit();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result;
    // Up is checked first so that it finishes this activity; MenuActions would return false for
    // it.
    switch (item.getItemId()) {
    case android.R.id.home:
        result = true;
        finish();
        break;
    default:
        result = MenuActions.handleMenuItem(item, this);
    }
    return result;
  }
}
