/*
 * Requires non-empty text and uses the layout's error-enabled flag as the result: checkRequired
 * clears the error when text is present, otherwise sets the given message unless an error already
 * shows. validate is true only when no error is enabled, so any error on the layout, whatever set
 * it, counts as invalid.
 */
package com.selvozo.view;

import android.support.design.widget.TextInputLayout;

public final class RequiredFieldValidator extends FieldValidator {
    private final TextInputLayout layout;
    private final int errorResId;

    public static void checkRequired(final TextInputLayout layout, final int errorResId) {
        if (layout.getEditText().getText().length() > 0) {
            ErrorUtils.clearError(layout);
        } else if (!layout.isErrorEnabled()) { // Apply if we don't already have an error
            layout.setError(layout.getContext().getString(errorResId));
        }
    }

    public RequiredFieldValidator(final TextInputLayout layout, final int errorResId) {
        this.layout = layout;
        this.errorResId = errorResId;
    }

    @Override
    public final boolean validate() {
        checkRequired(layout, errorResId);
        return !layout.isErrorEnabled();
    }
}
