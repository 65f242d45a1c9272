package com.felipecsl.gifimageview.library;

// A stand-in for felipecsl's GifImageView (com.felipecsl:gifimageview), because that library is not
// served here: an ImageView with the one member the app calls (OnlineCopiesFragment.onStop).

import android.content.Context;
import android.widget.ImageView;

public class GifImageView extends ImageView {

    public GifImageView(Context context) {
        super(context);
    }

    /** Stops the animation; this stand-in shows a still image, so there is none to stop. */
    public void stopAnimation() {
    }
}
