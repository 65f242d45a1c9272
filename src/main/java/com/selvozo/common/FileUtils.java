/*
 * Gives the cache a store backed by files. It checks, deletes, opens and measures files by path.
 * It names cached URLs by their MD5 hex digest, and it sets a cache size budget from filesystem
 * stats of a cache directory that is specific to the process. Static helpers read a whole file,
 * find that directory, check external storage, close resources quietly and hash strings.
 */
package com.selvozo.common;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.selvozo.app.App;
import com.selvozo.common.json.CacheStore;
import com.google.common.base.Strings;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class FileUtils implements CacheStore {
    @Override
    public final boolean exists(String filePath) {
        File file = new File(filePath);
        return file.exists();
    }

    @Override
    public final void delete(String filePath) throws IOException {
        File file = new File(filePath);
        // File.delete also returns false when nothing exists at the path, so deleting a missing
        // file throws too.
        boolean deleted = file.delete();
        if (!deleted) {
            throw new IOException("Failed to delete file at: " + filePath);
        }
    }

    public static byte[] readAllBytes(String filePath) throws IOException {
        File file = new File(filePath);
        // The buffer is sized from the file's length at call time.
        byte[] bytes = new byte[(int) file.length()];

        BufferedInputStream inputStream = null;
        try {
            inputStream = new BufferedInputStream(new FileInputStream(file));
            inputStream.read(bytes, 0, bytes.length);
        } catch (IOException e) {
            // The failure is rethrown as a plain IOException that carries only the message; the
            // finally block still closes the stream.
            throw new IOException(e.getMessage());
        } finally {
            closeQuietly(inputStream);
        }

        return bytes;
    }

    /**
     * @return a cache path. Created with a string derived from the current process name.
     */
    @SuppressLint("NewApi")
    public static String getProcessCacheDir() {
        // Colons become dots, so "com.selvozo.app:sync" gives "com.selvozo.app.sync".
        String processedProcessName = App.getProcessName(App.getContext()).replace(':', '.');
        // An empty name would make the result the bare cache root shared by all processes, so it
        // is rejected.
        if (processedProcessName.isEmpty()) {
            throw new RuntimeException("Failed to fetch the current process name " +
                    "(which makes little sense), cannot generate a process-specific cache directory.");
        }

        String cachePath = "";
        // The external cache is preferred only when external storage is mounted and the context
        // returns a directory for it; the path gains a "/cache/" subfolder.
        if (isExternalStorageMounted()) {
            File externalCacheDir = App.getContext().getExternalCacheDir();
            if (externalCacheDir != null) {
                cachePath = externalCacheDir.getAbsolutePath() + "/cache/";
            }
        }

        if (cachePath.isEmpty()) {
            // Provide fallback path.
            cachePath = App.getContext().getCacheDir().getAbsolutePath() + "/";
        }

        // For example, an external cache with process "app:sync" gives "<external
        // cache>/cache/app.sync/".
        return cachePath + processedProcessName + "/";
    }

    /**
     * @param url the URL of some content.
     * @return an MD5 hash of {@code url}.
     */
    @Override
    public final String getString(String url) {
        // The CacheStore string for a URL is its MD5 hex digest, which is made only of hex
        // characters whatever the URL holds.
        return md5Hex(url);
    }

    @Override
    public final InputStream openStream(String filePath) throws IOException {
        return new FileInputStream(filePath);
    }

    @Override
    public final long getFileSize(String filePath) throws IOException {
        // File.length returns 0 for a missing file, so an absent path reads as size 0 rather than
        // throwing.
        return new File(filePath).length();
    }

    @SuppressLint("NewApi")
    @Override
    public final long getCacheSize() throws IOException {
        StatFs statFs;
        try {
            // StatFs throws IllegalArgumentException when the path cannot be statted, such as a
            // directory that does not exist yet; this turns that into the IOException the
            // interface declares.
            statFs = new StatFs(getProcessCacheDir());
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getLocalizedMessage());
        }

        long availableBlocks, totalBlocks, blockSize;
        // Only the int getters exist below API 18; their values widen to long, so the arithmetic
        // below is done in long either way.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            availableBlocks = statFs.getAvailableBlocks();
            totalBlocks = statFs.getBlockCount();
            blockSize = statFs.getBlockSize();
        } else {
            availableBlocks = statFs.getAvailableBlocksLong();
            totalBlocks = statFs.getBlockCountLong();
            blockSize = statFs.getBlockSizeLong();
        }

        // The available space on the device, in bytes.
        long availableBytes = blockSize * availableBlocks;

        // The result we'll return is the minimum of the following values:

        // At most 50 MB.
        long sizeLimit = 52428800L;

        // Use at most 10% of the device's space.
        sizeLimit = Math.min(sizeLimit, totalBlocks * blockSize / 10L);

        // Use at most _half_ of the currently available blocks.
        sizeLimit = Math.min(sizeLimit, availableBytes / 2L);

        // Example: with 4096-byte blocks, 1,000,000 total and 10,000 available blocks, the limits
        // are 52,428,800, 409,600,000 and 20,480,000 bytes, so 20,480,000 is returned.
        return sizeLimit;
    }

    public static boolean isExternalStorageMounted() {
        // A null state becomes an empty string and so counts as not mounted.
        return Strings.nullToEmpty(Environment.getExternalStorageState())
                .equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * A null argument does nothing, and an IOException from close is swallowed, so it can run in
     * finally blocks without masking the first error.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // Ignore
            }
        }
    }

    /**
     * Tolerates null, so callers can close a cursor whose query may have failed.
     */
    public static void closeCursor(Cursor cursorOrNull) {
        if (cursorOrNull != null) {
            cursorOrNull.close();
        }
    }

    /**
     * Generates an md5 hash of a string.
     *
     * @param string A string.
     * @return An md5 hash of {@code string}.
     */
    public static String md5Hex(String string) {
        // Both checked failures return an empty string instead of throwing, so callers get "" when
        // the digest cannot be made.
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            byte[] digestedBytes = messageDigest.digest(string.getBytes("UTF-8"));

            StringBuffer hexString = new StringBuffer();
            for (byte digestedByte : digestedBytes) {
                // Masking with 0xFF gives the unsigned byte value from 0 to 255; without it,
                // negative bytes would sign-extend into "ffffff.." strings.
                hexString.append(Integer.toHexString(0xFF & digestedByte));
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        } catch (UnsupportedEncodingException unsupportedEncodingException) {
            Log.e("AndroidFileIO", "Unsupported encoding: UTF-8");

            return "";
        }
    }
}
