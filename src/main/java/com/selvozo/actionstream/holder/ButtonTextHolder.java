/*
 * Holds the views of one text row: two text views and a copy button of its own, with the icon and
 * row position passed to ImageViewTarget. It does not extend TwoTextHolder, so it has no subtitle
 * view.
 */
package com.selvozo.actionstream.holder;

import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvozo.image.ImageViewTarget;

/**
 * Holder for a text row (a copy): the text, its date and a copy button; the row's icon is its
 * image target, and the row position is its token.
 */
public final class ButtonTextHolder extends ImageViewTarget {
    public final TextView titleView;
    public final TextView dateView;
    public final ImageButton copyButton;

    public ButtonTextHolder(final TextView titleView, final TextView dateView, final ImageView icon, final int position, final ImageButton copyButton) {
        super(icon, position);
        this.titleView = titleView;
        this.dateView = dateView;
        this.copyButton = copyButton;
    }

    /**
     * Points a recycled holder at another row by replacing the token first passed to the
     * constructor.
     */
    public void setPosition(final int position) {
        setTag(position);
    }
}
