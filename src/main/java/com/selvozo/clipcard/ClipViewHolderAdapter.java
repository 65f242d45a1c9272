package com.selvozo.clipcard;

import android.widget.ImageView;

import com.selvozo.image.ImageTarget;

/**
 * Presents a ClipViewHolder as a second image target whose view is the type icon. The tag, the
 * scale type and the completion callback are all taken from the holder, so both images on one card
 * share a single tag.
 */
public final class ClipViewHolderAdapter implements ImageTarget {
    private final ClipViewHolder holder;

    public ClipViewHolderAdapter(ClipViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public final int getTag() {
        return holder.getTag();
    }

    @Override
    public final ImageView getImageView() {
        return holder.typeIconView;
    }

    @Override
    public final ImageView.ScaleType getScaleType() {
        return holder.getScaleType();
    }

    @Override
    public final void onImageSet() {
        holder.onImageSet();
    }
}
