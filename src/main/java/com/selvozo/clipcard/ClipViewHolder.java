/*
 * Finds and keeps the views of one clip card, each looked up by id once in the constructor. It is
 * also an ImageTarget that points loaders at the thumbnail, center-cropped. Its remaining
 * ImageTarget methods, such as getTag and onImageSet, are left to subclasses.
 */
package com.selvozo.clipcard;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selvozo.image.ImageTarget;
import com.selvozo.app.R;

public abstract class ClipViewHolder implements ImageTarget {

    /**
     * Most fields are package-private so that ClipCardBinder, in the same package, can set them
     * directly.
     */
    final TextView titleView;

    final TextView subtitleView;

    final ProgressBar progressBar;

    final TextView dateView;

    final ImageView leftColourView;

    public final ImageView thumbnailView;

    final ViewGroup typeAreaView;

    final ImageView typeIconView;

    final TextView typeView;

    /**
     * A missing id leaves its field null, and a view of the wrong widget class fails here with
     * ClassCastException.
     */
    public ClipViewHolder(View view) {
        titleView = (TextView) view.findViewById(R.id.title);
        subtitleView = (TextView) view.findViewById(com.selvozo.app.R.id.subtitle);
        progressBar = (ProgressBar) view.findViewById(com.selvozo.app.R.id.progressBar);
        dateView = (TextView) view.findViewById(com.selvozo.app.R.id.date);
        leftColourView = (ImageView) view.findViewById(com.selvozo.app.R.id.leftColour);
        thumbnailView = (ImageView) view.findViewById(com.selvozo.app.R.id.thumbnail);
        typeAreaView = (ViewGroup) view.findViewById(com.selvozo.app.R.id.typeArea);
        typeIconView = (ImageView) view.findViewById(com.selvozo.app.R.id.typeIcon);
        typeView = (TextView) view.findViewById(com.selvozo.app.R.id.type);
    }

    @Override
    public final ImageView getImageView() {
        return thumbnailView;
    }

    @Override
    public final ImageView.ScaleType getScaleType() {
        // CENTER_CROP fills the view and trims the image's overflow instead of letterboxing it.
        return ImageView.ScaleType.CENTER_CROP;
    }
}
