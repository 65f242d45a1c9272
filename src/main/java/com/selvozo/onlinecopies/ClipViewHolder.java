/*
 * Card holder for the online list whose tag is its list position, which ClipListAdapter overwrites
 * on every bind.
 */
package com.selvozo.onlinecopies;

import android.view.View;

public final class ClipViewHolder extends com.selvozo.clipcard.ClipViewHolder {

    int position;

    public ClipViewHolder(View v, int position) {
        super(v);
        this.position = position;
    }

    @Override
    public final void onImageSet() {
        //Do nothing
    }

    @Override
    public final int getTag() {
        return position;
    }

}
