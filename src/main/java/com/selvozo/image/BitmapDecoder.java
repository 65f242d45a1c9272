package com.selvozo.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.selvozo.common.FileUtils;

import java.io.IOException;

/**
 * Two-pass bitmap decoding, sampled down toward a requested size.
 */
public final class BitmapDecoder {

    public static Bitmap decodeByteArray(final byte[] bytes, final int reqWidth, final int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
        // allocated. A null array throws at bytes.length.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    public static Bitmap decodeResource(final Context context, final int resource, final int reqWidth, final int reqHeight) {
        final BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), resource, opt);
        opt.inSampleSize = calculateInSampleSize(opt, reqWidth, reqHeight);
        opt.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(context.getResources(), resource, opt);
    }

    public static Bitmap decodeFile(final String path, final int reqWidth, final int reqHeight) {
        try {
            return decodeByteArray(new FileUtils().readAllBytes(path), reqWidth, reqHeight);
        } catch (IOException e) {
            Log.e("BitmapDecoder", "Error while reading in file for bitmap decoding at path " + path, e);
            return null;
        }
    }

    /**
     * Some bitmaps we download can be massive ( ex. 5mb ), causing the view to still use the entire bitmap.
     *
     * This code computes a sample size to fit the image into an image with the given width and height
     *
     * @param options   The options used to decode the image
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Both ratios are rounded to the nearest whole number, and the smaller one is used.
        // Example: a 1000x800 image for 200x200 gives ratios 5 and 4, so the sample size is 4 and
        // the result is 250x200.
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // An image that already fits in both dimensions keeps a sample size of 1.
        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and width
            final int heightRatio = Math.round((float)height / (float)reqHeight);
            final int widthRatio = Math.round((float)width / (float)reqWidth);

            // Choose the smallest ratio as inSampleSize value, this will guarantee
            // a final image with both dimensions larger than or equal to the
            // requested height and width.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        return inSampleSize;
    }
}
