/*
 * Observes a media content URI and, when the floating camera button preference is on, offers the
 * newest photo as a clip. findNewPhoto queries for the latest photo taken after the stored
 * "lastPhotoDateTaken". It accepts the photo only if its canonical path lies under the public DCIM
 * directory, and then records its date. An accepted photo becomes an ImageClip, and the floating
 * button's click sends analytics and calls generateIcon. The "NewPhotoObserver" preferences file
 * holds that date and shares its name with the tutorial key.
 */
package com.selvozo.monitor;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.selvozo.actionstream.PhotoMetadata;
import com.selvozo.analytics.AnalyticsEvent;
import com.selvozo.analytics.TrackerName;
import com.selvozo.app.R;
import com.selvozo.app.view.PreferencesFragment;
import com.selvozo.common.FileUtils;
import com.selvozo.common.IconGenerator;
import com.selvozo.common.items.ImageClip;

import java.io.File;
import java.io.IOException;

public class PhotoObserver extends ContentObserver {
    private final FloatingButton cameraButton;
    private final Context context;
    private final Uri uri;
    private static final String logTag = PhotoObserver.class.getName();

    /**
     * Clears the tutorial flag under the same key the camera button is created with.
     */
    public static void resetTutorial(Context context) {
        FloatingButton.clearTutorialFlag(context, "NewPhotoObserver");
    }

    public PhotoObserver(Handler handler, Context context, Uri uri) {
        super(handler);
        this.context = context;
        this.uri = uri;
        // The key "NewPhotoObserver" must match resetTutorial and the preferences file name.
        cameraButton = new FloatingButton(context, "NewPhotoObserver", R.drawable.ic_photo_camera_white_24px, R.string.floatingCameraButtonTutorialText);
    }

    @Override
    public void onChange(boolean selfChange) {
        // The older callback forwards with a null URI. findNewPhoto always queries the uri field,
        // so the changed URI is not used.
        onChange(selfChange, null);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        // Figure out whether the user's new photo should be copied
        if (PreferencesFragment.isFloatingCameraButtonEnabled(context)) {
            // A successful find advances the stored date, so the same photo is not offered on the
            // next change.
            PhotoMetadata photoMetadata = findNewPhoto();
            if (photoMetadata != null) {
                final ImageClip clip = photoMetadata.toAction();
                // If toAction returns null, no button is shown, even though the date has already
                // advanced.
                if (clip != null) {
                    // Show the floating button
                    cameraButton.show(new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            AnalyticsEvent.CLIP_UPLOAD_FROM_FLOATING_CAMERA_BUTTON.sendAction(TrackerName.APP, clip);
                            // Clicking sends analytics first and then hands the clip to
                            // generateIcon with a failure notifier.
                            IconGenerator.generateIcon(clip, "floatingCameraButton", new UploadFailureNotifier(clip, context));
                        }
                    });
                }
            }
        }
    }

    private PhotoMetadata findNewPhoto() {
        // The default of 0 means that on first use any photo with a positive datetaken qualifies.
        String[] selectionArgs = new String[] { String.valueOf(preferences().getLong("lastPhotoDateTaken", 0)) };
        // Rows are sorted newest first, and only the first row is read.
        Cursor cursor = context.getContentResolver().query(uri, PhotoMetadata.PROJECTION, "datetaken > ?", selectionArgs,
                "datetaken DESC LIMIT 1");
        try {
            if (cursor != null && cursor.moveToFirst()) {
                PhotoMetadata metadata = PhotoMetadata.fromCursor(cursor);

                // Make sure that the path is in the photo directory
                try {
                    String photoPath = metadata.getFilePath();
                    File photoDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                    // Canonical paths resolve "." and ".." and symbolic links before the prefix
                    // test. For example, a file at DCIM/Camera/a.jpg passes, while
                    // DCIM/../Download/a.jpg does not.
                    if (new File(photoPath).getCanonicalPath().startsWith(photoDir.getCanonicalPath())) {
                        String.valueOf(metadata.getFilePath() + " has been captured");
                        long newPhotoDateTaken = metadata.getDateTaken();
                        // Only accepted photos advance the date, so a newer photo outside DCIM is
                        // found again on the next change.
                        preferences().edit().putLong("lastPhotoDateTaken", newPhotoDateTaken).commit();
                        return metadata;
                    }
                    String.valueOf(metadata.getFilePath() + " is not in the photos directory");
                } catch (IOException e) {
                    // On IOException, the date is left unchanged and null is returned.
                    Log.e(logTag, "Unable to determine if " + metadata.getFilePath() + " was in the photos directory");
                }
            }
        } finally {
            // Runs on every path, including the early return of metadata.
            FileUtils.closeCursor(cursor);
        }
        return null;
    }

    // Holds the last seen photo's dateTaken
    private SharedPreferences preferences() {
        // Same file name as the tutorial flag in FloatingButton, so both values live in one
        // shared preferences file.
        return context.getSharedPreferences("NewPhotoObserver", Context.MODE_MULTI_PROCESS);
    }
}
