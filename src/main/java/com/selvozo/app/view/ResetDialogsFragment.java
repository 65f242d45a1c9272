/*
 * Confirmation dialog for the reset-dialogs setting. On a positive close it turns the contact and
 * SMS upload confirmations back on and resets the tutorial and instruction flags kept by
 * ActionStreamFragment, FloatingButton and PhotoObserver. It also sets getStartedDismissed in
 * getStartedPrefs back to false.
 */
package com.selvozo.app.view;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceDialogFragmentCompat;

import com.selvozo.actionstream.ui.ActionStreamFragment;
import com.selvozo.common.UploadConfirmer;
import com.selvozo.monitor.FloatingButton;
import com.selvozo.monitor.PhotoObserver;

public final class ResetDialogsFragment extends PreferenceDialogFragmentCompat {
  /**
   * Create fragment instance and have it remember the preference.
   */
  public static ResetDialogsFragment newInstance(Preference preference) {
    final ResetDialogsFragment fragment = new ResetDialogsFragment();
    final Bundle bundle = new Bundle(1);
    // Stored under "key", the argument name the base class reads to look up its preference.
    bundle.putString("key", preference.getKey());
    fragment.setArguments(bundle);
    return fragment;
  }

  @Override
  public void onDialogClosed(boolean positiveResult) {
    // invoked when the dialog is dismissed by the user.
    if (positiveResult) {
      UploadConfirmer.forContacts().setShouldConfirm(getContext(), true);
      UploadConfirmer.forSms().setShouldConfirm(getContext(), true);
      ActionStreamFragment.resetInstructions(getContext());
      FloatingButton.clearTutorialFlag(getContext(), "copyNotificationManager");
      PhotoObserver.resetTutorial(getContext());

      getContext().getSharedPreferences("getStartedPrefs", Context.MODE_PRIVATE).edit()
        .putBoolean("getStartedDismissed", false).apply();
    }
  }
}
