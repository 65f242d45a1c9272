/*
 * Shows an image file in the feed, with the file URI as icon and a subtitle that starts empty and
 * is filled in by a background decode of the image's bounds. Opening hands the file to a viewer
 * through ACTION_VIEW, and uploading copies the text, then goes through IconGenerator instead of
 * the base clip upload.
 */
package com.selvozo.feed;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;

import com.selvozo.app.App;
import com.selvozo.app.ClipboardHelper;
import com.selvozo.app.R;
import com.selvozo.common.ActivityUtils;
import com.selvozo.common.IconGenerator;
import com.selvozo.common.items.ImageClip;
import com.selvozo.common.json.ResultHandler;
import com.selvozo.image.UriScheme;

import java.io.File;

public final class PhotoItem extends ContentItem<ImageClip> {
    public PhotoItem(final ImageClip clip) {
        super(clip, ActionType.PHOTO);
        title = clip.getTitle();
        describeSize(0, 0);
        icon = UriScheme.FILE.withPrefix(clip.getPath());

        new AsyncTask() {
            @Override
            protected final Object doInBackground(Object[] params) {
                final BitmapFactory.Options options = new BitmapFactory.Options();
                // Reads only the image dimensions without decoding pixels; if the file can't be
                // decoded the sizes are not positive and the subtitle stays empty.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(data.getPath(), options);
                describeSize(options.outWidth, options.outHeight);
                return null;
            }
        }.execute();
    }

    @Override
    public final void open(final Context context, final ResultHandler handler) {
        final File photo = new File(data.getPath());
        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(photo), "image/*");
        ActivityUtils.startActivityFromResource(intent, R.string.openPhotoFailed, context);
    }

    @Override
    public final void upload(final String text, final ResultHandler handler) {
        ClipboardHelper.copyToClipboard(text);

        IconGenerator.generateIcon(data, "actionstream", handler);
    }




    /**
     * Synchronized with getSubtitle, since it runs both in the constructor and on the background
     * task.
     */
    private synchronized void describeSize(final int width, final int height) {
        final String sizeLabel = App.getContext().getString(R.string.size);
        String sizeDesc;
        if (width > 0 && height > 0) {
            StringBuilder sb = new StringBuilder();
            sb.append(sizeLabel).append(": ");
            // Integer megapixels: 4000x3000 is 12,000,000 / 1,048,576 = 11, giving "11MP"; 800x600
            // divides to 0, so the raw "800x600" is shown instead.
            int size = width * height / (1024*1024);
            if (size > 0) { // Can divide by 1MP
                sb.append(size).append("MP");
            } else {
                sb.append(width).append("x").append(height);
            }
            sizeDesc = sb.toString();
        } else {
            sizeDesc = "";
        }
        subtitle = sizeDesc;
    }
}
