/*
 * What ImageLoader needs from a view it loads into.
 */
package com.selvozo.image;

import android.widget.ImageView;

public interface ImageTarget {

    /**
     * Compared with a request's token when its bitmap arrives; the bitmap is applied only on a
     * match.
     */
    int getTag();
    void onImageSet();
    ImageView getImageView();
    ImageView.ScaleType getScaleType();

}
