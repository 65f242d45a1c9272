/*
 * Click handler that asks the shared online clip list to fetch clips newer than those already
 * loaded.
 */
package com.selvozo.onlinecopies;

import android.view.View;

import com.selvozo.common.OnlineClipList;

final class SyncClickListener implements View.OnClickListener {
    final OnlineCopiesFragment fragment;

    SyncClickListener(OnlineCopiesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        OnlineClipList.getInstance().fetchNewer();
    }
}
