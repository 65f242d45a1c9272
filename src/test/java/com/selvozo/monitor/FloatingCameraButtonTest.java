/*
 * Robolectric tests for the floating camera button. A content-change notice on the external image
 * collection makes the app add a button overlay, plus a tutorial overlay the first time, through
 * the window manager. Tapping the button uploads the photo to the stub server. Dragging it snaps
 * it to the left edge and saves that position. A copied clip shows a notification when adding an
 * overlay throws. Each test uses the same sequence: setUp writes a real JPEG, registers Photos
 * under the media authority and creates the service; takePhoto fires the notice and drains the
 * main looper; overlays reads what the shadow window manager holds.
 */
package com.selvozo.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.selvozo.StubService;
import com.selvozo.actionstream.PhotoMetadata;
import com.selvozo.app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/** A new photo brings up the floating camera button, which uploads it when tapped. */
@RunWith(RobolectricTestRunner.class)
public class FloatingCameraButtonTest {
  /**
   * Static because Robolectric builds the Photos instance itself, so the provider has no other way
   * to reach the file the test wrote.
   */
  private static File photo;
  private StubServer server;
  private Context context;

  /** The phone's image collection holding one photo, taken at 1000. */
  public static class Photos extends ContentProvider {
    @Override
    public Cursor query(Uri uri, String[] columns, String where, String[] args, String sort) {
      MatrixCursor cursor = new MatrixCursor(PhotoMetadata.PROJECTION);
      // args[0] is read as a time bound. A bound below 1000, such as "0", returns the one row; a
      // bound of "1000" or later returns an empty cursor. Any query without a first selection
      // argument throws.
      if (Long.parseLong(args[0]) < 1000) {
        cursor.addRow(new Object[] {1000L, "Holiday", photo.getPath(), photo.getName(), "image/jpeg"});
      }
      return cursor;
    }

    @Override
    public boolean onCreate() {
      return true;
    }

    @Override
    public String getType(Uri uri) {
      return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
      return null;
    }

    @Override
    public int delete(Uri uri, String where, String[] args) {
      return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] args) {
      return 0;
    }
  }

  @Before
  public void setUp() throws Exception {
    server = StubService.start();
    // The nanoTime suffix gives each test run a fresh account, so repeated sign-ups on the server
    // do not clash.
    StubService.signUp("camera" + System.nanoTime() + "@example.com", "pw");
    context = RuntimeEnvironment.getApplication();
    File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
    dcim.mkdirs();
    photo = new File(dcim, "holiday.jpg");
    try (FileOutputStream out = new FileOutputStream(photo)) {
      // A 40×30 bitmap compressed to JPEG gives the file real image bytes for the upload and
      // preview to work on.
      Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    // "media" is MediaStore's authority, so the app's queries on MediaStore image URIs are
    // answered by Photos.
    Robolectric.setupContentProvider(Photos.class, "media");
    // The service is created before any photo is taken so that whatever watches the image
    // collection is already in place.
    Robolectric.buildService(CopyCopyService.class).create();
  }

  @After
  public void tearDown() {
    server.stop();
  }

  @Test
  public void aNewPhotoShowsTheButtonWithTutorialAndATapUploadsIt() {
    takePhoto();
    List<View> overlays = overlays();
    // Fresh preferences have no tutorialDisplayed flag, so both overlays appear: the button at
    // index 0 and the tutorial at index 1.
    assertEquals(2, overlays.size());
    assertEquals(context.getString(R.string.floatingCameraButtonTutorialText),
        ((TextView) overlays.get(1).findViewById(R.id.floatingButtonTutorial)).getText().toString());

    // A tap must remove both overlays at once, as the next assertion checks.
    overlays.get(0).findViewById(R.id.floatingButton).performClick();
    assertEquals(0, overlays().size());
    // The upload runs in the background, so this waits until the clip listing shows a preview icon
    // path before checking the clip's type and file name.
    StubService.waitFor(() -> DoubleCopyTest.clips(1).contains("\"icon\":\"/preview/"));
    String clips = DoubleCopyTest.clips(1);
    assertTrue(clips, clips.contains("\"primaryType\":\"PICTURE\"") && clips.contains("holiday.jpg"));

    // A second change notice must not bring the button back for the photo that was already
    // offered.
    takePhoto();
    assertEquals(0, overlays().size());
  }

  @Test
  public void theButtonSnapsToTheNearestEdgeKeepsItsPlaceAndGoesAway() {
    // Marking the tutorial as shown leaves only the button overlay, so index 0 is the button's
    // layout.
    context.getSharedPreferences("NewPhotoObserver", 0).edit().putBoolean("tutorialDisplayed", true).commit();
    takePhoto();
    View layout = overlays().get(0);
    View button = layout.findViewById(R.id.floatingButton);
    WindowManager.LayoutParams params = (WindowManager.LayoutParams) layout.getLayoutParams();
    int startX = params.x;
    touch(button, MotionEvent.ACTION_DOWN, 500, 500);
    // The finger moves by 20 - startX, which would carry a window that follows it from startX to x
    // 20. For example, startX 300 gives a move to 220, a shift of -280, and x 20. That is near the
    // left edge, so the release should snap to 0.
    touch(button, MotionEvent.ACTION_MOVE, 500 - startX + 20, 540);
    touch(button, MotionEvent.ACTION_UP, 500 - startX + 20, 540);
    // One second lets the snap animation posted on the main looper finish before x is read.
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    assertEquals(0, ((WindowManager.LayoutParams) layout.getLayoutParams()).x);
    // The snapped x is saved under lastXCoord in the NewPhotoObserver preferences; -1 would mean
    // nothing was saved.
    assertEquals(0, context.getSharedPreferences("NewPhotoObserver", 0).getInt("lastXCoord", -1));

    // Five more seconds with no touch make the button remove itself.
    ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
    assertEquals(0, overlays().size());
  }

  @Test
  public void aCopyOffersTheNotificationWhenTheOverlayCannotBeAdded() {
    // The display_copy_notification preference is set to false, so the notification checked below
    // must appear with that preference off.
    context.getSharedPreferences("defaultPreferences", 0).edit().putBoolean("display_copy_notification", false).commit();
    final WindowManager real = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    // This proxy forwards every WindowManager call to the real one, except addView. addView throws
    // the same BadTokenException that a denied overlay window raises.
    final WindowManager refusing = (WindowManager) Proxy.newProxyInstance(WindowManager.class.getClassLoader(),
        new Class<?>[] {WindowManager.class}, (proxy, method, args) -> {
          if (method.getName().equals("addView")) {
            throw new WindowManager.BadTokenException("permission denied for window type");
          }
          return method.invoke(real, args);
        });
    // Only WINDOW_SERVICE is swapped; every other service still comes from the application
    // context.
    Context noOverlays = new ContextWrapper(context) {
      @Override
      public Object getSystemService(String name) {
        return name.equals(Context.WINDOW_SERVICE) ? refusing : super.getSystemService(name);
      }
    };

    new ClipCopyNotifier(noOverlays).show("copied text");
    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    assertNotNull(Shadows.shadowOf(nm).getNotification(R.id.copyNotificationId));
    // Since no overlay was ever added, no button position may have been saved under the copy
    // notifier's preferences.
    assertFalse(context.getSharedPreferences("copyNotificationManager", 0).contains("lastXCoord"));
  }

  private void takePhoto() {
    // This notice is the one a camera app triggers by adding an image. Idling the main looper runs
    // the observer's callback and the overlay work that follows.
    context.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
    ShadowLooper.idleMainLooper();
  }

  private static void touch(View view, int action, float x, float y) {
    long now = SystemClock.uptimeMillis();
    // Down time and event time are the same and meta state is 0, which is enough for the view's
    // touch handling to track a drag.
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
  }

  private List<View> overlays() {
    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    // The shadow keeps every view passed to addView and not yet removed, in the order it was
    // added.
    return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
  }
}
