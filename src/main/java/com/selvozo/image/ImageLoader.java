package com.selvozo.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.selvozo.common.FileUtils;
import com.selvozo.common.TaskRunner;
import com.selvozo.connection.AndroidHttpRequest;
import com.google.common.collect.Multimap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A class for loading images from a variety of sources safely and efficiently.
 */
public final class ImageLoader {

    /**
     * Loads images into targets from a memory cache, an optional disk cache, or a per-scheme
     * source. Shared by the caches and the fade-in.
     */
    private static final AccelerateInterpolator FADE_INTERPOLATOR = new AccelerateInterpolator();

    /**
     * Sized from one eighth of what this call returns for maxMemory. As a field initializer it is
     * set before the constructor builds memoryCache.
     */
    private final int cacheSize = com.google.common.primitives.Ints.saturatedCast(Runtime.getRuntime().maxMemory()) / 8;
    private final int defaultHeight;
    private final int defaultWidth;
    private final boolean clearOnLoad, smallImageCenter;
    private final LruCache<String, Bitmap> memoryCache;
    private final Context context;
    private final Multimap<String, PendingRequest> pendingRequests;
    private com.jakewharton.disklrucache.DiskLruCache diskCache;

    public ImageLoader(final Context context, final int defaultWidth, final int defaultHeight, final boolean clearOnLoad, final boolean smallImageCenter) {
        this.defaultHeight = defaultHeight;
        this.defaultWidth = defaultWidth;
        this.clearOnLoad = clearOnLoad;
        this.smallImageCenter = smallImageCenter;
        // Entries are weighed in bytes via byteCountOf, so cacheSize is a byte budget, not an
        // entry count.
        this.memoryCache = new LruCache(cacheSize) {
            @Override
            protected final int sizeOf(final Object key, final Object bitmap) {
                return byteCountOf(((Bitmap) bitmap));
            }
        };

        this.context = context;
        this.pendingRequests = com.google.common.collect.ArrayListMultimap.create();
        this.diskCache = null;
        final FileUtils fileUtils = new FileUtils();
        final File cacheDir = new File(FileUtils.getProcessCacheDir(), "icons");
        // The disk cache stays null if the directory cannot be created, if the configured size is
        // 0, or if opening it throws IOException. Every disk-cache path checks for null.
        if (cacheDir.exists() || cacheDir.mkdirs()) {
            try {
                final long diskCacheSize = fileUtils.getCacheSize();
                if (diskCacheSize != 0)
                    this.diskCache = com.jakewharton.disklrucache.DiskLruCache.open(cacheDir, 1, 1, diskCacheSize);
            } catch (IOException e) {
                // disk cache stays disabled
            }
        }
    }

    /**
     * Load the resource at the provided path into the given {@code ImageView}. This may be executed synchronously (from memory cache)
     * or asynchronously (from a network or internal request).
     *
     * @param pathToResource The uri pointing to the resource that is to be loaded.
     * @param target         The target to which the image should be loaded.
     * @param token          A token which uniquely identifies the current request. Used to validate
     *                       the integrity of the pending bitmap requests when the bitmap request returns.
     */
    public final void load(final String pathToResource, final ImageTarget target, final int token) {

        final ImageView toSet = target.getImageView();

        // A null path clears the view and registers no request.
        if (pathToResource == null) {
            toSet.setImageDrawable(null);
            return;
        }

        // Attempt to access from memory cache
        final Bitmap cached = memoryCache.get(pathToResource);
        // On a memory hit the image is applied at once, on the calling thread.
        if (cached != null) {
            applyScaleType(toSet, target.getScaleType(), cached);
            toSet.setImageBitmap(cached);
            target.onImageSet();
            return;
        } else if (clearOnLoad) {
            toSet.setImageDrawable(null);
        }

        // Check the pending requests for the current resource, fetch it if necessary
        if (!pendingRequests.containsKey(pathToResource)) {
            // If the view has already been measured, use the width and height. If not, use the default.
            final int width = toSet.getWidth() != 0 ? toSet.getWidth() : defaultWidth;
            // A width or height of 0 means the view is not measured yet, so the defaults are used.
            final int height = toSet.getHeight() != 0 ? toSet.getHeight() : defaultHeight;

            // ASSETS and UNKNOWN have no source here, so no request is registered for them.
            switch (UriScheme.fromString(pathToResource)) {
                // External resources.
                case HTTP:
                case HTTPS:
                    AndroidHttpRequest.createSession().fetch(pathToResource, new ImageFetchCallback(context, pathToResource, this, width, height));
                    break;
                case DRAWABLE:
                    fetchAsync(pathToResource, new BitmapSource.DrawableSource(context, pathToResource, width, height));
                    break;
                case FILE:
                    fetchAsync(pathToResource, new BitmapSource.FileSource(context, pathToResource, width, height));
                    break;
                case CONTENT:
                    fetchAsync(pathToResource, new BitmapSource.ContentSource(context, pathToResource, width, height));
                    break;
                case WEB_HISTORY:
                    fetchAsync(pathToResource, new BitmapSource.WebHistorySource(context, pathToResource, width, height));
                    break;
                case VIDEO_THUMB:
                    fetchAsync(pathToResource, new BitmapSource.VideoThumbSource(context, pathToResource, width, height));
                    break;
                default:
                    return;
            }
        }

        // Add the current pending image load request to the current pending set.
        pendingRequests.put(pathToResource, new PendingRequest(target, token));
    }

    /**
     * Decodes off the main thread. Cacheable schemes try the disk cache first and write a fresh
     * decode back to it. The result is delivered on the main thread.
     */
    private void fetchAsync(final String path, final BitmapSource bitmapSource) {

        TaskRunner.execute(new AsyncTask() {

            @Override
            protected Object doInBackground(final Object[] objects) {
                final UriScheme scheme = UriScheme.fromString(path);
                Bitmap maybeCached = null;
                if (isCacheable(scheme)) {
                    // Try to get a bitmap from disk cache.
                    maybeCached = readDiskCache(path);
                    if (maybeCached != null)
                        return maybeCached;
                }
                maybeCached = bitmapSource.decode();
                if (isCacheable(scheme)) {
                    if (diskCache != null && maybeCached != null) {
                        com.jakewharton.disklrucache.DiskLruCache.Editor editor = null;
                        OutputStream out = null;
                        try {
                            // The disk key is the MD5 hex of the full uri, so the same path always
                            // maps to the same entry.
                            final String key = FileUtils.md5Hex(path);
                            editor = diskCache.edit(key);
                            out = editor.newOutputStream(0);
                            // PNG is lossless, so the quality argument 0 has no effect.
                            maybeCached.compress(Bitmap.CompressFormat.PNG, 0, out);
                            editor.commit();
                        } catch (IOException e) {
                            Log.e("ImageCache", "Could not write file cache for " + path, e);
                            if (editor != null)
                                editor.abortUnlessCommitted();
                        } finally {
                            FileUtils.closeQuietly(out);
                        }
                    }
                }
                return maybeCached;
            }

            @Override
            protected void onPostExecute(final Object bitmap) {
                // A null result, from a failed decode or a cache miss that also failed, is passed
                // on as null.
                onBitmapLoaded(path, (Bitmap) bitmap);
            }

            private boolean isCacheable(final UriScheme scheme) {
                // Drawables come from the app's own resources and are decoded each time rather
                // than stored on disk.
                return scheme != UriScheme.ASSETS && scheme != UriScheme.DRAWABLE;
            }
        });
    }

    protected static int byteCountOf(final Bitmap bitmap) {
        // Row bytes times height. Example: a 100x50 ARGB_8888 bitmap has at least 400 row bytes,
        // so it weighs at least 20000.
        return bitmap.getRowBytes() * bitmap.getHeight();
    }

    /**
     * Hook for HttpRequest to report its bytes to this ImageLoader when they are ready.
     *
     * @param path       The local path to the bitmap resource.
     * @param bitmapData The bitmap data.
     */
    protected final void onBitmapLoaded(final String path, final Bitmap bitmapData) {
        // On failure nothing is shown. Views keep what they had, which is nothing if clearOnLoad
        // is set.
        if (bitmapData == null) {
            // An error has occurred while fetching the image.
            pendingRequests.removeAll(path);
        } else {
            // The bitmap has been successfully loaded, place the data in the cache and onto all pending image views.
            memoryCache.put(path, bitmapData);
            for (final PendingRequest request : pendingRequests.removeAll(path)) {
                // Only targets whose current tag still equals the token they registered with get
                // the bitmap. A view rebound to another token is skipped.
                if (request.tag == request.target.getTag()) {
                    applyScaleType(request.target.getImageView(), request.target.getScaleType(), bitmapData);
                    request.target.getImageView().setImageBitmap(bitmapData);
                    request.target.onImageSet();
                    final ImageView toSet = request.target.getImageView();
                    final int duration = 700;
                    final AlphaAnimation a = new AlphaAnimation(0, 1);
                    a.setDuration(duration);
                    a.setInterpolator(FADE_INTERPOLATOR);
                    toSet.setAnimation(a);
                }
            }

        }
    }

    /**
     * Get a bitmap from the file cache if it exists.
     */
    private Bitmap readDiskCache(final String key) {
        // Returns null when there is no disk cache, the lookup throws, there is no entry, or the
        // data does not decode.
        Bitmap bitmap = null;
        if (diskCache != null) {
            com.jakewharton.disklrucache.DiskLruCache.Snapshot snapshot;
            try {
                snapshot = diskCache.get(FileUtils.md5Hex(key));
            } catch (IOException e) {
                Log.e("ImageCache", "Error fetching disk cache element for " + key);
                return bitmap;
            }
            if (snapshot != null) {
                final InputStream cacheStream = snapshot.getInputStream(0);
                try {
                    bitmap = BitmapFactory.decodeStream(cacheStream);
                } finally {
                    FileUtils.closeQuietly(cacheStream);
                    FileUtils.closeQuietly(snapshot);
                }
            }
        }
        return bitmap;
    }

    /**
     * Tiny class to link a target and token together
     */
    private static final class PendingRequest {
        /**
         * Records the token a target had when it asked for a path, so a stale target can be told
         * apart on delivery.
         */
        final ImageTarget target;
        final int tag;

        public PendingRequest(final ImageTarget target, final int token) {
            this.target = target;
            this.tag = token;
        }
    }

    /**
     * In general, the ImageView will be filled up with the image when set, like {@link android.widget.ImageView.ScaleType#CENTER_CROP}.
     * However, background images, unlike image views, will expand to fit the size of the image.
     * This causes the same effect as {@link android.widget.ImageView.ScaleType#CENTER_INSIDE}.
     * <p/>
     * If the size of the image view is larger than the bitmap and the bitmap is smaller than half the size of the image view,
     * the bitmap will be centered inside of the ImageView instead of expanding.
     * <p/>
     * This method will deduce if the image is less than half the size of the ImageView and if it so, set the scale type to {@link android.widget.ImageView.ScaleType#CENTER}
     * <p/>
     * To preserve the CENTER_CROP nature of the ImageView, the method will be called for every time the bitmap is set
     */
    private void applyScaleType(final ImageView view, ImageView.ScaleType type, final Bitmap bitmap) {
        // Example: a 200x200 view with a 90x90 bitmap gets CENTER; with a 110x90 bitmap it keeps
        // the given type. An unmeasured view is compared against the defaults.
        if (smallImageCenter) {
            float h = view.getHeight();
            float w = view.getWidth();
            if (h == 0 || w == 0) {
                h = defaultHeight;
                w = defaultWidth;
            }
            if (bitmap.getWidth() < w / 2 && bitmap.getHeight() < h / 2)
                type = ImageView.ScaleType.CENTER;
        }
        view.setScaleType(type);
    }
}
