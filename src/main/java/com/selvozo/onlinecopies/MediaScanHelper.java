package com.selvozo.onlinecopies;

import android.media.MediaScannerConnection;
import android.net.Uri;

import com.selvozo.app.App;

/**
 * Helper class to inform the android media scanner of files being downloaded
 * into the filesystem. This then means these file will appear in the gallery.
 */
public final class MediaScanHelper implements MediaScannerConnection.MediaScannerConnectionClient {

    private final String filePath; // Path of file to scan with media scanner

    private final MediaScannerConnection scanner; // Media scanner

    /**
     * Connects in the constructor. The connection calls back into this object, so scanFile keeps
     * no reference to it.
     */
    private MediaScanHelper(String filePath)  {
        this.filePath = filePath;
        scanner = new MediaScannerConnection(App.getContext(), this);
        scanner.connect();
    }

    @Override
    public final void onMediaScannerConnected() {
        // A null mime type lets the scanner infer the type from the file extension.
        scanner.scanFile(filePath, null);
    }

    @Override
    public final void onScanCompleted(String path, Uri uri) {
        // Disconnects after the single file is scanned; each helper scans exactly one path.
        scanner.disconnect();
    }

    public static void scanFile(String filePath) {
        new MediaScanHelper(filePath);
    }

}
