/*
 * Holds an ImageView, an int token and a fixed CENTER_CROP scale type, with an empty onImageSet.
 */
package com.selvozo.image;

import android.widget.ImageView;

public class ImageViewTarget implements ImageTarget {
    public ImageView view;
    protected ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;
    protected int tag;

    public ImageViewTarget(final ImageView view, final int tag) {
        this.view = view;
        this.tag = tag;
    }

    @Override
    public final int getTag() {
        return tag;
    }

    /**
     * Retagging a reused view before an older load finishes makes ImageLoader skip that older
     * bitmap for this target.
     */
    public final void setTag(final int token) {
        this.tag = token;
    }

    @Override
    public final ImageView getImageView() {
        return view;
    }

    @Override
    public final ImageView.ScaleType getScaleType() {
        return scaleType;
    }

    @Override
    public void onImageSet() {

    }
}
