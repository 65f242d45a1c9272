/*
 * Dialog preference with no behaviour of its own: each of its four constructors passes its
 * arguments unchanged to DialogPreference, so it can be declared in preference XML with any
 * standard signature while the fragment that displays it decides what its dialog does.
 */
package com.selvozo.app.view;

import android.content.Context;
import android.support.v7.preference.DialogPreference;
import android.util.AttributeSet;

public class DefaultDialogPreference extends DialogPreference { 
  public DefaultDialogPreference(Context context) {
    super(context);
  }

  public DefaultDialogPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public DefaultDialogPreference(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public DefaultDialogPreference(Context context, AttributeSet attrs, int defStyleAttr,
      int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }
}
