package com.felipecsl.gifimageview.library;

// A stand-in for felipecsl's GifImageView (com.felipecsl:gifimageview), because that library is not
// served here: an ImageView with the one member the app calls (OnlineCopiesFragment:355).

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Stops the animation; this stand-in shows a still image, so there is none to stop. */
    public void stopAnimation() {
    }
}
