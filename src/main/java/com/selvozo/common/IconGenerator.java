/*
 * Makes a JPEG icon for an image clip and uploads the clip with it. generateIcon queues a runnable
 * that in turn submits an IconGenerationTask. That task decodes the image file with 512 by 512
 * bounds, paints it over white and compresses it at quality 85. It then posts a partial copy that
 * carries the icon bytes. If the task is rejected, the clip is uploaded without an icon.
 */
package com.selvozo.common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;

import com.selvozo.common.items.ImageClip;
import com.selvozo.common.json.PostingHelper;
import com.selvozo.common.json.ResultHandler;
import com.selvozo.connection.AndroidHttpRequest;
import com.selvozo.image.BitmapDecoder;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.RejectedExecutionException;

public class IconGenerator {
    private static final String TAG = IconGenerator.class.getName();

    public static void generateIcon(
            final ImageClip clip,
            final String source,
            final ResultHandler callback) {

        // The try only guards the inner submission, so a rejection there is caught and turned into
        // the plain upload.
        TaskRunner.execute(new Runnable() {
            @Override
            public final void run() {
                try {
                    TaskRunner.execute(new IconGenerationTask(clip, source, callback));
                } catch (RejectedExecutionException e) {
                    Log.e(TAG, "Icon generation task for " + clip.getFilename() + " was rejected", e);
                    // Fall back to uploading without a generated icon.
                    clip.upload(AndroidHttpRequest.getFactory(), callback, new FileUtils(), source);
                }
            }
        });
    }

    /**
     * doInBackground builds the icon bytes, and onPostExecute passes them, even when null, to the
     * upload.
     */
    private static final class IconGenerationTask extends AsyncTask<Void, Void, byte[]> {
        private final ImageClip clip;

        private final String source;

        private final ResultHandler callback;

        public IconGenerationTask(ImageClip clip, String source, ResultHandler callback) {
            this.clip = clip;
            this.source = source;
            this.callback = callback;
        }

        @SuppressWarnings("ConstantConditions")
        @Override
        protected final byte[] doInBackground(Void[] params) {
            // A null bitmap means the file could not be decoded, and the icon bytes then stay
            // null.
            Bitmap bitmap = BitmapDecoder.decodeFile(clip.getPath(), 512, 512);

            byte[] result = null;
            if (bitmap != null) {
                Bitmap.Config config = bitmap.getConfig();
                // getConfig() may return null, so fall back to ARGB_8888.
                if (config == null) {
                    config = Bitmap.Config.ARGB_8888;
                }
                // The output keeps the source's size and config, so drawing at (0, 0) covers it
                // exactly.
                Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), config);

                // Draw a white background under the image, since JPEG has no alpha channel.
                Canvas canvas = new Canvas(output);
                canvas.drawColor(Color.WHITE);

                // The image is drawn over the white fill, so its transparent pixels come out white
                // in the JPEG.
                canvas.drawBitmap(bitmap, 0, 0, null);

                ByteArrayOutputStream out = new ByteArrayOutputStream();
                output.compress(Bitmap.CompressFormat.JPEG, 85, out);
                result = out.toByteArray();
            }

            return result;
        }

        @Override
        protected final void onPostExecute(byte[] iconBytes) {
            // The icon goes up with the type "image/jpeg", next to the clip's own file path and
            // mimetype.
            PostingHelper.postPartialCopy(clip, AndroidHttpRequest.getFactory(), callback, clip.getFilename(),
                    clip.getPath(), clip.getMimetype(), new FileUtils(), source, iconBytes, "image/jpeg");
        }
    }
}
