/*
 * Screen opened after a successful first-run sign-in. It fills the content area with an
 * OnlineCopiesFragment and hands every menu selection to MenuActions, which returns false for
 * items it does not handle.
 */
package com.selvozo.app.view;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.selvozo.onlinecopies.OnlineCopiesFragment;

/**
 * This activity displays the online stream view.
 */
public class OnlineStreamActivity extends AppCompatActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    getSupportActionBar();

    getSupportFragmentManager().beginTransaction()
        .replace(android.R.id.content, new OnlineCopiesFragment())
        .commit();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    return MenuActions.handleMenuItem(item, this);
  }
}
