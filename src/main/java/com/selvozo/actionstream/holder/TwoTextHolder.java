/*
 * Holds the title, subtitle and time views of a list row and hands the icon and row position to
 * ImageViewTarget, whose token ties image loads to the row.
 */
package com.selvozo.actionstream.holder;

import android.widget.ImageView;
import android.widget.TextView;

import com.selvozo.image.ImageViewTarget;

/**
 * Row holder with a title, a subtitle and a time line; the row's icon is its image target, and
 * the row position is its token.
 */
public class TwoTextHolder extends ImageViewTarget {
    public final TextView titleView;
    public final TextView subtitleView;
    public final TextView timeView;

    public TwoTextHolder(final TextView titleView, final TextView subtitleView, final TextView timeView, final ImageView icon, final int position) {
        super(icon, position);
        this.titleView = titleView;
        this.subtitleView = subtitleView;
        this.timeView = timeView;
    }

    /**
     * Final, so ButtonHolder inherits this behaviour unchanged when a recycled holder moves to a
     * new row.
     */
    public final void setPosition(final int position) {
        setTag(position);
    }
}
