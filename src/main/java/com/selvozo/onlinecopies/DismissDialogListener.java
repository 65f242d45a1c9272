/*
 * Dialog button listener that closes the dialog it belongs to when tapped. The fragment reference
 * is held, but onClick does not use it.
 */
package com.selvozo.onlinecopies;

import android.content.DialogInterface;

final class DismissDialogListener implements DialogInterface.OnClickListener {

    final OnlineCopiesFragment fragment;

    DismissDialogListener(OnlineCopiesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
