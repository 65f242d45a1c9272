/*
 * Asks before an upload and remembers, for each kind of upload, whether to ask again. Each factory
 * binds its own preferences file, key and message, so SMS and contact answers stay separate.
 * confirm runs the callback at once when the stored flag is false. Otherwise it shows a dialog
 * whose yes button stores the checkbox choice and runs the callback, while no keeps the question
 * on and runs nothing.
 */
package com.selvozo.common;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.selvozo.analytics.AnalyticsEvent;
import com.selvozo.analytics.TrackerName;
import com.selvozo.app.R;

/**
 * Asks the user to confirm an upload, unless the user has turned the question off.
 */
public final class UploadConfirmer {

  /**
   * The preferences file, flag key and dialog message resource are fixed by the factory methods.
   */
  private final String prefsName;
  private final String confirmKey;
  private final int messageRes;

  private UploadConfirmer(String prefsName, String confirmKey, int messageRes) {
    this.prefsName = prefsName;
    this.confirmKey = confirmKey;
    this.messageRes = messageRes;
  }

  /**
   * Returns a confirmer for uploading SMS.
   */
  public static UploadConfirmer forSms() {
    return new UploadConfirmer("smsUploadPref", "shouldConfirmSmsUpload", R.string.smsUpload);
  }

  /**
   * Returns a confirmer for uploading contacts.
   */
  public static UploadConfirmer forContacts() {
    return new UploadConfirmer("contactUploadPref", "shouldConfirmContactUpload",
        R.string.contactUpload);
  }

  public interface ConfirmCallback {
    void onConfirmed(Context context);
  }

  /**
   * Confirm with the user and execute the callback when the user confirms.
   * 
   * Shows a dialog if the user has not disabled this dialog.
   * 
   * @param context
   * @param callback The Task to execute if and when the user confirms.
   */
  public final void confirm(final Context context, final ConfirmCallback callback) {
    // A missing flag defaults to true, so a fresh install always asks first.
    if (!getPrefs(context).getBoolean(confirmKey, true)) {
      // Here the callback runs before confirm returns; with the dialog it runs only later, from
      // the yes click, so callers cannot assume it has run.
      callback.onConfirmed(context);
      return;
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(context);

    // Get the layout inflater
    LayoutInflater inflater = LayoutInflater.from(context);

    // Inflate and set the layout for the dialog. Pass null as the parent view
    // because it's going in the dialog layout.
    final View layout = inflater.inflate(R.layout.dialog_with_checkbox, null);
    builder.setView(layout);

    builder.setMessage(messageRes);
    builder.setTitle(R.string.app_name);

    final CheckBox checkBox = (CheckBox) layout.findViewById(R.id.dialog_with_checkbox_box);

    DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        AnalyticsEvent.CLIP_UPLOAD_CONFIRMATION_DIALOG_ACCEPTED.send(TrackerName.APP);
        // The checkbox indicates the user doesn't want to see the question again.
        setShouldConfirm(context, !checkBox.isChecked());
        // Example: yes with the box checked stores false, so the next confirm skips the dialog;
        // yes with the box unchecked stores true.
        dialog.dismiss();
        // The dialog is dismissed before the callback runs, so it is closed before any work the
        // upload starts.
        callback.onConfirmed(context);
      }
    };
    DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        AnalyticsEvent.CLIP_UPLOAD_CONFIRMATION_DIALOG_REJECTED.send(TrackerName.APP);
        // A no keeps the question on, checked or not: without it the next upload would go unasked.
        setShouldConfirm(context, true);
        dialog.dismiss();
      }
    };

    builder.setPositiveButton(android.R.string.yes, positiveListener);
    builder.setNegativeButton(android.R.string.no, negativeListener);

    // show returns at once; if the dialog is cancelled without a button, neither listener runs, so
    // the callback does not run and the flag stays as it was.
    builder.show();
  }

  public final void setShouldConfirm(Context context, boolean should) {
    getPrefs(context).edit().putBoolean(confirmKey, should).commit();
  }

  @SuppressWarnings("deprecation")
  private SharedPreferences getPrefs(Context context) {
    return context.getSharedPreferences(prefsName, Context.MODE_MULTI_PROCESS);
  }

}
