/*
 * Turns one scheme-prefixed uri string into a Bitmap sized for a target view. The base class holds
 * the context, the uri string and the requested size. Each subclass strips its own UriScheme
 * prefix and decodes, mostly through BitmapDecoder so the result is subsampled toward width and
 * height. ImageLoader picks the subclass from the uri's scheme and calls decode on a background
 * task, and ImageFetchCallback uses ByteArraySource for downloaded bodies. Several decode paths
 * return null on failure, which the loader treats as a failed load.
 */
package com.selvozo.image;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.selvozo.actionstream.WebHistoryActionList;
import com.selvozo.app.R;
import com.selvozo.common.FileUtils;
import com.selvozo.common.json.StreamUtils;
import com.google.common.io.ByteStreams;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public abstract class BitmapSource {

    protected final Context context;
    /**
     * The full prefixed uri. Subclasses call stripPrefix on it, which throws
     * IllegalArgumentException when the scheme differs, so a subclass must only be given strings
     * of its own scheme.
     */
    protected final String data;
    /**
     * The requested size that BitmapDecoder uses to choose a sample size. VideoThumbSource ignores
     * it.
     */
    final int width;
    final int height;

    public BitmapSource(final Context context, final String data, final int width, final int height) {
        this.context = context;
        this.data = data;
        this.width = width;
        this.height = height;
    }

    public abstract Bitmap decode();

    /**
     * decode reads only bytes; data is kept for the base class but not used here.
     */
    public static final class ByteArraySource extends BitmapSource {
        private final byte[] bytes;

        public ByteArraySource(final byte[] bytes, final Context context, final String data, final int width, final int height) {
            super(context, data, width, height);
            this.bytes = bytes;
        }

        @Override
        public final Bitmap decode() {
            return BitmapDecoder.decodeByteArray(bytes, width, height);
        }
    }

    public static final class DrawableSource extends BitmapSource {
        public DrawableSource(final Context context, final String data, final int width, final int height) {
            super(context, data, width, height);
        }

        @Override
        public final Bitmap decode() {
            final int drawableId = Integer.parseInt(UriScheme.DRAWABLE.stripPrefix(data));
            return BitmapDecoder.decodeResource(context, drawableId, width, height);
        }
    }

    public static final class FileSource extends BitmapSource {
        public FileSource(final Context context, final String data, final int width, final int height) {
            super(context, data, width, height);
        }

        @Override
        public final Bitmap decode() {
            return BitmapDecoder.decodeFile(UriScheme.FILE.stripPrefix(data), width, height);
        }
    }

    public static final class ContentSource extends BitmapSource {
        public ContentSource(final Context context, final String data, final int width, final int height) {
            super(context, data, width, height);
        }

        @Override
        public final Bitmap decode() {
            // This will open a stream for the given content uri and try to decode a bitmap directly from it.
            final InputStream inStream;
            // A missing or unopenable uri ends decode with null before any stream exists, so only
            // an opened stream reaches the finally below.
            try {
                inStream = context.getContentResolver().openInputStream(Uri.parse(UriScheme.CONTENT.stripPrefix(data)));
            } catch (FileNotFoundException e) {
                new StringBuilder().append("Error reading bitmap from content resolver, uri:").append(data);
                return null;
            }
            try {
                return decodeStreamWithOptions(inStream, width, height);
            } finally {
                StreamUtils.closeQuietly(inStream);
            }
        }

        // Equivalent to the methods in BitmapDecoder with small changes to accommodate InputStream as a data source
        private static Bitmap decodeStreamWithOptions(final InputStream inStream, final int reqWidth, final int reqHeight) {
            // The stream can be read only once, so it is read into memory; the bounds pass and the
            // pixel pass then both decode the bytes. A read error returns null.
            try {
                return BitmapDecoder.decodeByteArray(ByteStreams.toByteArray(inStream), reqWidth, reqHeight);
            } catch (IOException e) {
                return null;
            }
        }
    }

    public static final class VideoThumbSource extends BitmapSource {
        private final int thumbId;

        public VideoThumbSource(final Context context, final String data, final int width, final int height) {
            super(context, data, width, height);
            // The id is parsed here, so a non-numeric suffix throws when ImageLoader creates the
            // source rather than later in decode.
            this.thumbId = Integer.parseInt(UriScheme.VIDEO_THUMB.stripPrefix(data));
        }

        @Override
        public final Bitmap decode() {
            Bitmap bmp = null;
            // A negative id skips the query and yields null. A sample size of 2 halves each side
            // of the mini thumbnail, and any exception from the query is logged and also yields
            // null.
            if (thumbId >= 0) {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inSampleSize = 2;
                try {
                    bmp = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), thumbId, MediaStore.Video.Thumbnails.MINI_KIND, opts);
                } catch (Exception e) {
                    Log.e("BitmapDecodeTask", "Exception getting thumbnail for video " + thumbId, e);
                }
            }
            return bmp;
        }
    }

    public static final class WebHistorySource extends BitmapSource {
        private final String url;

        public WebHistorySource(final Context context, final String data, final int width, final int height) {
            super(context, data, width, height);
            this.url = UriScheme.WEB_HISTORY.stripPrefix(data);
        }

        private byte[] queryFavicon(String url) {
            // Selects the three icon columns for rows whose url matches the string exactly; only
            // the first row is read.
            final Cursor cur = context.getContentResolver().query(WebHistoryActionList.bookmarksUri, new String[]{"favicon", "thumbnail", "touch_icon"}, "url = ?", new String[]{url}, null);
            try {
                if (cur == null || !cur.moveToFirst())
                    return null;
                // Column order is thumbnail, then touch_icon, then favicon: the first non-null one
                // is used.
                int col = cur.getColumnIndex("thumbnail");
                if (col == -1 || cur.isNull(col)) {
                    col = cur.getColumnIndex("touch_icon");
                    if (col == -1 || cur.isNull(col)) {
                        col = cur.getColumnIndex("favicon");
                        if (col == -1)
                            return null;
                    }
                }
                // Any exception while reading the row is logged and turned into null, which makes
                // decode fall back to the bundled icon.
                return cur.getBlob(col);
            } catch (Exception e) {
                Log.e("BitmapDecodeTask", "Exception getting thumbnail for web history item: " + url, e);
                return null;
            } finally {
                FileUtils.closeCursor(cur);
            }
        }

        @Override
        public final Bitmap decode() {
            final byte[] faviconBytes = queryFavicon(url);
            // When no stored bytes exist, the webpage_icon drawable is decoded at the same
            // requested size.
            return faviconBytes != null
                    // We successfully got a favicon for the given url
                    ? BitmapDecoder.decodeByteArray(faviconBytes, width, height)
                    // We could not resolve a favicon for the given url
                    : BitmapDecoder.decodeResource(context, R.drawable.webpage_icon, width, height);
        }
    }
}
