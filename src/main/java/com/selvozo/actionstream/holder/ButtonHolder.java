/*
 * Adds a copy button to the three-line row holder; the titles, time line, icon and position still
 * go to TwoTextHolder, and the button is stored as given.
 */
package com.selvozo.actionstream.holder;

import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Three-line row holder with a copy button.
 */
public final class ButtonHolder extends TwoTextHolder {
    public final ImageButton copyButton;

    public ButtonHolder(final TextView titleView, final TextView subtitleView, final TextView timeView, final ImageView icon, final int position, final ImageButton copyButton) {
        super(titleView, subtitleView, timeView, icon, position);
        this.copyButton = copyButton;
    }
}
