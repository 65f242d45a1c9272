/*
 * Static helpers around InputMethodManager: one installs a touch listener on a container that
 * hides the keyboard on each press, one removes it, and one focuses a field and asks for the
 * keyboard.
 */
package com.selvozo.view;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Hides the soft keyboard when a touch lands on the container outside its input fields; the
 * fields handle their own touches, so only the container's free space triggers it.
 */
public final class KeyboardHelper {

    public static void attachKeyboardDismiss(View container, final Activity activity) {
        container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Only the press triggers a hide, so the moves and release of the same gesture do
                // not call the manager again.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    InputMethodManager manager =
                            (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                // The touch is not consumed, so the container still handles it as before.
                return false;
            }
        });
    }

    public static void removeKeyboardDismiss(View container, Activity activity) {
        // Clears whatever touch listener the container has, not only the one attachKeyboardDismiss
        // set.
        container.setOnTouchListener(null);
    }

    /**
     * Focuses the field and opens the soft keyboard for it.
     */
    public static void showKeyboard(EditText field, Activity activity) {
        // Focus comes first because the input method shows only for the focused view;
        // SHOW_IMPLICIT marks the request as not forced by the user.
        field.requestFocus();
        InputMethodManager manager =
                (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
    }

    private KeyboardHelper() {
    }
}
