/*
 * Base for field validators that act as both text watcher and focus listener, running validate
 * after every text change and when the field loses focus. attach adds the validator as a watcher,
 * which accumulate, but sets it as the single focus listener, replacing any earlier one.
 */
package com.selvozo.view;

import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

public abstract class FieldValidator implements TextWatcher, View.OnFocusChangeListener {
    public static void attach(final TextInputLayout layout, final FieldValidator validator) {
        layout.getEditText().addTextChangedListener(validator);
        layout.getEditText().setOnFocusChangeListener(validator);
    }

    public abstract boolean validate();

    @Override
    public void onFocusChange(final View view, final boolean hasFocus) {
        if(!hasFocus) {
            // only validate on focus lost
            validate();
        }
    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) { }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        validate();
    }

    @Override
    public void afterTextChanged(Editable s) { }
}
