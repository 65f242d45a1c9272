/*
 * Dismisses every hint the way the app stores it (upload confirmations, stream instructions, the
 * get-started card, two floating-button tutorials), then presses the reset row in settings and
 * confirms it. Afterwards each hint must be pending again. Every check reads shared preferences or
 * a freshly built activity, so it tests stored state and not views kept in memory.
 */
package com.selvozo.app.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.selvozo.app.App;
import com.selvozo.app.R;
import com.selvozo.common.UploadConfirmer;
import com.selvozo.monitor.FloatingButton;
import com.selvozo.onlinecopies.GetStartedHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ResetHintsTest {

  /**
   * A floating button's tutorial counts as pending while its own preferences file has no
   * "tutorialDisplayed" key.
   */
  private static boolean tutorialPending(Context context, String name) {
    return !context.getSharedPreferences(name, Context.MODE_MULTI_PROCESS).contains("tutorialDisplayed");
  }

  /**
   * Builds a new stream activity on each call, so the visibility it returns comes from stored
   * state.
   */
  private static View instructions() {
    PopupActionStreamActivity stream =
        Robolectric.buildActivity(PopupActionStreamActivity.class).setup().visible().get();
    return stream.findViewById(R.id.action_stream_instructions);
  }

  @Test
  public void resetBringsBackEveryDismissedHint() {
    final Context context = App.getContext();
    // Dismiss each hint the way the app records it.
    UploadConfirmer.forSms().setShouldConfirm(context, false);
    UploadConfirmer.forContacts().setShouldConfirm(context, false);
    // Clicking the instructions records the dismissal, which the next, separately built activity
    // must honour by hiding them.
    instructions().performClick();
    assertEquals(View.GONE, instructions().getVisibility());
    context.getSharedPreferences("getStartedPrefs", Context.MODE_PRIVATE).edit()
        .putBoolean("getStartedDismissed", true).commit();
    String[] buttons = {"copyNotificationManager", "NewPhotoObserver"};
    for (String name : buttons) {
      // Showing the button with a do-nothing listener writes its "tutorialDisplayed" flag, as the
      // assertion below requires.
      new FloatingButton(context, name, R.drawable.ic_photo_camera_white_24px,
          R.string.floatingCameraButtonTutorialText).show(v -> { });
      assertFalse(tutorialPending(context, name));
    }

    CopyCopyPreferenceActivity settings =
        Robolectric.buildActivity(CopyCopyPreferenceActivity.class).setup().visible().get();
    // The reset row opens a confirmation dialog; nothing is reset until its positive button is
    // pressed.
    SettingsTest.clickRow(settings, R.string.prefResetDialogsTitle);
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertNotNull(dialog);
    ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Runs work the positive button posted to the main thread, so the checks below see the reset.
    Shadows.shadowOf(Looper.getMainLooper()).idle();

    // A one-element array lets the lambdas change a value that a captured local could not.
    final boolean[] uploaded = {false};
    UploadConfirmer.forSms().confirm(settings, c -> uploaded[0] = true);
    UploadConfirmer.forContacts().confirm(settings, c -> uploaded[0] = true);
    // Once confirmation is required again, confirm must show its dialog and not call the upload
    // callback at once.
    assertFalse("upload went ahead without asking", uploaded[0]);
    assertEquals(View.VISIBLE, instructions().getVisibility());
    assertFalse(GetStartedHelper.isDismissed(context));
    for (String name : buttons) {
      assertTrue(name, tutorialPending(context, name));
    }
  }
}
