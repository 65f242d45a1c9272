package com.selvozo.onlinecopies;

import android.view.View;

/**
 * Tuple class to hold basic UI elements for an action. Nothing more complicated or reusable.
 */
public final class AlertAction {
    /**
     * Label for the action button and the listener run when it is clicked.
     */
    final String text;
    final View.OnClickListener onClickListener;

    public AlertAction(final String text, final View.OnClickListener onClickListener) {
        this.text = text;
        this.onClickListener = onClickListener;
    }
}
