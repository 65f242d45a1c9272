/*
 * Start page of the auth flow, shown when AuthActivity receives neither extra. It sets the action
 * bar title and wires two buttons that swap in LoginFragment or RegisterFragment. Each swap goes
 * on the back stack, so Back or Up returns to this page instead of leaving the activity.
 */
package com.selvozo.auth;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.selvozo.app.R;

public final class GetStartedFragment extends Fragment {
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    setHasOptionsMenu(true);
    return inflater.inflate(R.layout.auth_layout, container, false);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // This cast ties the fragment to AuthActivity; any other host throws ClassCastException here.
    // The buttons are found through the activity because, by onActivityCreated, the inflated
    // layout sits under the content view.
    final AuthActivity activity = (AuthActivity) getActivity();
    activity.getSupportActionBar().setTitle(getString(R.string.getStarted));
    ((Button) getActivity().findViewById(R.id.startLoginButton)).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        activity.getSupportFragmentManager()
          .beginTransaction()
          .replace(android.R.id.content, new LoginFragment())
          .addToBackStack(null)
          .commit();
      }
    });
    ((Button) getActivity().findViewById(R.id.startRegistrationButton)).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        activity.getSupportFragmentManager()
          .beginTransaction()
          .replace(android.R.id.content, new RegisterFragment())
          .addToBackStack(null)
          .commit();
      }
    });
  }
}
