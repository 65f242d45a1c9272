/*
 * Removes a TextInputLayout's error text and turns its error display off.
 */
package com.selvozo.view;

import android.support.design.widget.TextInputLayout;

public final class ErrorUtils {
    public static void clearError(final TextInputLayout layout) {  // Clear error
        layout.setErrorEnabled(false);
        layout.setError(null);
    }
}
