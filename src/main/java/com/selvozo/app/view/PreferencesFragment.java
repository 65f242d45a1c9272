/*
 * Settings screen backed by the shared-preferences file named by PREF_FILE_NAME, plus static
 * readers that other code uses to query the same file. onCreatePreferences points the preference
 * manager at that file before inflating the XML, hides the heads-up option on older systems, and
 * registers a listener that reports when analytics is switched off; onDestroy unregisters it. Each
 * reader falls back to a boolean resource when its key has never been written. The reset-dialogs
 * entry gets ResetDialogsFragment as its dialog.
 */
package com.selvozo.app.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.selvozo.analytics.AnalyticsCategory;
import com.selvozo.analytics.AnalyticsEvent;
import com.selvozo.analytics.TrackerName;
import com.selvozo.app.R;

public class PreferencesFragment extends PreferenceFragmentCompat {
  private static final String TAG = PreferencesFragment.class.getName();
  /**
   * Shared by the screen and the static readers. If the two ever named different files, the
   * readers would see only resource defaults.
   */
  private static final String PREF_FILE_NAME = "defaultPreferences";
  private SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener;

  /**
   * Writes 0 under key in the named private file only when the key is missing, and returns true if
   * it wrote. Any existing value, including 0, is left alone, and commit() writes synchronously
   * before returning. Example: on an empty file, a first call with key "n" stores 0 and returns
   * true; a second call returns false.
   */
  public static boolean setDefaultIntIfAbsent(Context context,
      String fileName, String key) {
    boolean result = false;
    SharedPreferences pref = context
        .getSharedPreferences(fileName, Context.MODE_PRIVATE);
    if (!pref.contains(key)) {
      pref.edit().putInt(key, 0).commit();
      result = true;
    }

    return result;
  }

  /**
   * @return the heads up notification preference setting.
   */
  public static boolean isHeadsUpNotificationsEnabled(Context context) {
    // Opened with MODE_MULTI_PROCESS, the same mode the screen uses, so the platform reloads the
    // file and a value written by another process of the app can be seen.
    return context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_MULTI_PROCESS)
        .getBoolean("display_heads_up_notifications",
            context.getResources().getBoolean(R.bool.display_heads_up_notifications_default));
  }

  /**
   * @return the copy notification preference setting.
   */
  public static boolean isCopyNotificationEnabled(Context context) {
    return context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_MULTI_PROCESS)
        .getBoolean("display_copy_notification",
            context.getResources().getBoolean(R.bool.display_copy_notification_default));
  }

  /**
   * @return the floating camera button preference setting.
   */
  public static boolean isFloatingCameraButtonEnabled(Context context) {
    return context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_MULTI_PROCESS)
        .getBoolean("display_floating_camera_button",
            context.getResources().getBoolean(R.bool.display_floating_camera_button_default));
  }

  /**
   * @return the analytics preference setting.
   */
  public static boolean isAnalyticsEnabled(Context context) {
    return context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_MULTI_PROCESS)
        .getBoolean("analytics_enabled",
            context.getResources().getBoolean(R.bool.analytics_enabled_default));
  }

  @Override
  public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    AnalyticsCategory.SETTINGS.sendScreenView(TrackerName.APP);

    // The name and mode are set before addPreferencesFromResource because the inflated preferences
    // bind to whichever file the manager names at that moment.
    getPreferenceManager().setSharedPreferencesName(PREF_FILE_NAME);
    getPreferenceManager().setSharedPreferencesMode(Context.MODE_MULTI_PROCESS);
    addPreferencesFromResource(R.xml.preferences);
    // Heads-up notifications exist only from Lollipop on, so older versions drop the option from
    // the screen; any stored value is left untouched.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      Preference headsUpPreference =
          getPreferenceManager().findPreference("display_heads_up_notifications");
      getPreferenceScreen().removePreference(headsUpPreference);
    }
    // Kept in a field because SharedPreferences holds its listeners only weakly, and so that
    // onDestroy can unregister this same instance.
    preferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

      @Override
      public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only switching analytics off is reported; switching it on sends nothing here.
        if (key.equals("analytics_enabled")) {
          boolean enabledPref = sharedPreferences.getBoolean("analytics_enabled",
              getResources().getBoolean(R.bool.analytics_enabled_default));
          if (!enabledPref) {
            AnalyticsEvent.sendAnalyticsDisabled();
          }
        }
      }
    };
    getActivity().getSharedPreferences(PreferencesFragment.PREF_FILE_NAME, Context.MODE_MULTI_PROCESS)
        .registerOnSharedPreferenceChangeListener(preferenceChangeListener);
  }

  @Override
  public void onDestroy() {
    getActivity().getSharedPreferences(PreferencesFragment.PREF_FILE_NAME, Context.MODE_MULTI_PROCESS)
        .unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);
    super.onDestroy();
  }

  /**
   * PreferenceDialogFragmentCompat finds its preference through the target fragment using the key
   * argument, so the target is set before show. The tag is the one under which the library shows
   * its own preference dialogs.
   */
  @Override
  public void onDisplayPreferenceDialog(Preference preference) {
    if (preference.getKey().equals("reset_dialogs_pref")) {
      DialogFragment dialogFragment = ResetDialogsFragment.newInstance(preference);
      dialogFragment.setTargetFragment(this, 0);
      dialogFragment.show(getFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
    } else {
      super.onDisplayPreferenceDialog(preference);
    }
  }
}
