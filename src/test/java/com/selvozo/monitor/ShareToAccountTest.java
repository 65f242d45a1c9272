/*
 * Tests OnShareActivity with ACTION_SEND and ACTION_SEND_MULTIPLE intents from other apps. share
 * builds and sets up the activity for one intent. Shared answers metadata queries for content
 * URIs, and row registers each URI's file bytes with the shadow resolver so streams can be opened.
 * clips polls the stub server's clip listing until the expected clips are fully uploaded, and get
 * fetches content with the app's own cookie. Failures are read from the upload-failure
 * notification. Native graphics mode makes Bitmap encode real pixels, so byte comparisons are
 * meaningful.
 */
package com.selvozo.monitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;

import com.selvozo.StubService;
import com.selvozo.app.R;
import com.selvozo.common.json.UrlHelper;
import com.selvozo.connection.CookieUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import stubserver.StubServer;

/** Shares from other apps (ACTION_SEND / SEND_MULTIPLE) reaching the signed-in account. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareToAccountTest {
  /**
   * A counter together with nanoTime makes each test's email unique, so sign-ups never reuse an
   * account.
   */
  private static int accounts;
  private StubServer server;
  private final Context context = RuntimeEnvironment.getApplication();

  /** A sharing app's content provider: rows of columns by last path segment (files come through the shadow resolver). */
  public static final class Shared extends ContentProvider {
    /**
     * Static because Robolectric creates the provider itself. Rows are keyed by the id at the end
     * of the URI, outlive a single test, and a later row() with the same id replaces the earlier
     * one.
     */
    static final Map<String, Map<String, Object>> rows = new HashMap<>();

    @Override public boolean onCreate() {
      return true;
    }

    @Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
      // Only ids stored by row() can be queried; any other id gives a null row, and the loop below
      // throws.
      Map<String, Object> row = rows.get(uri.getLastPathSegment());
      MatrixCursor cursor = new MatrixCursor(projection);
      Object[] values = new Object[projection.length];
      // Each requested column takes the row's value of that name, or null when the row has none.
      for (int i = 0; i < projection.length; i++) {
        values[i] = row.get(projection[i]);
      }
      cursor.addRow(values);
      return cursor;
    }

    @Override public String getType(Uri uri) {
      return null;
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
      return null;
    }

    @Override public int delete(Uri uri, String s, String[] a) {
      return 0;
    }

    @Override public int update(Uri uri, ContentValues v, String s, String[] a) {
      return 0;
    }
  }

  @Before
  public void signIn() {
    server = StubService.start();
    StubService.signUp("share" + (++accounts) + System.nanoTime() + "@example.org", "secret1");
    Robolectric.setupContentProvider(Shared.class, "shared.app");
  }

  @After
  public void stop() {
    server.stop();
  }

  @Test
  public void textAndWebAddressArriveAsTextAndUrlClips() throws Exception {
    Intent text = send("text/plain").putExtra(Intent.EXTRA_TEXT, "Meet at noon")
        .putExtra(Intent.EXTRA_SUBJECT, "Lunch").putExtra(Intent.EXTRA_TITLE, "Plans");
    // The activity finishes itself once it has handed the share on.
    assertTrue(share(text).isFinishing());
    share(send("text/plain").putExtra(Intent.EXTRA_TEXT, "https://www.example.org/page"));

    // The listing is newest first, so the web address, shared second, sits at index 0 and is typed
    // URL, not text.
    JSONArray clips = clips(2);
    assertEquals("URL", clips.getJSONObject(0).getString("primaryType"));
    assertEquals("https://www.example.org/page", format(clips.getJSONObject(0)).getString("content"));
    assertEquals("PLAIN_TEXT", clips.getJSONObject(1).getString("primaryType"));
    assertEquals("Meet at noon", format(clips.getJSONObject(1)).getString("content"));
    // EXTRA_TITLE, not EXTRA_SUBJECT, becomes the text clip's title.
    assertEquals("Plans", format(clips.getJSONObject(1)).getString("title"));
  }

  @Test
  public void photoFromMediaStoreArrivesWithItsFileAndIcon() throws Exception {
    File photo = new File(context.getCacheDir(), "IMG_1.png");
    Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
    // A solid fill gives the PNG definite pixel content for the byte comparison.
    bitmap.eraseColor(0xff3366cc);
    try (FileOutputStream out = new FileOutputStream(photo)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    // withPath true puts the file's path in _data, so the photo can be read from its path.
    share(send("image/png").putExtra(Intent.EXTRA_STREAM, row("1", "IMG_1.png", photo, true)));

    JSONObject clip = clips(1).getJSONObject(0);
    assertEquals("PICTURE", clip.getString("primaryType"));
    // Progress 100 means the upload is complete.
    assertEquals(100, clip.getInt("progress"));
    JSONObject picture = format(clip);
    // The served content must match the original file byte for byte.
    assertArrayEquals(read(photo), get(picture.getString("content")));
    assertTrue(get(picture.getString("icon")).length > 0);
  }

  @Test
  public void videoWithoutFilePathIsCopiedThenUploaded() throws Exception {
    File video = write("clip.mp4", "not really a video");
    // With no _data path, the app copies the stream to a temporary "share_" file in the cache. The
    // wait checks that this file is deleted after the upload.
    share(send("video/mp4").putExtra(Intent.EXTRA_STREAM, row("2", "clip.mp4", video, false)));

    JSONObject clip = clips(1).getJSONObject(0);
    assertEquals("VIDEO", clip.getString("primaryType"));
    assertEquals("not really a video", new String(get(format(clip).getString("content")), StandardCharsets.UTF_8));
    StubService.waitFor(() -> context.getCacheDir().list((d, n) -> n.startsWith("share_")).length == 0);
  }

  @Test
  public void otherFileWithoutPathIsCopiedThenArrivesAsFileClip() throws Exception {
    File pdf = write("notes.pdf", "%PDF-1.4 tiny");
    share(send("application/pdf").putExtra(Intent.EXTRA_STREAM, row("4", "notes.pdf", pdf, false)));

    JSONObject clip = clips(1).getJSONObject(0);
    assertEquals("FILE", clip.getString("primaryType"));
    assertEquals(100, clip.getInt("progress"));
    // The content address ends with the shared file's name.
    assertTrue(format(clip).getString("content").endsWith("/notes.pdf"));
    assertEquals("%PDF-1.4 tiny", new String(get(format(clip).getString("content")), StandardCharsets.UTF_8));
  }

  @Test
  public void copyThatBreaksOffShowsFailureAndLeavesNoTempFile() throws Exception {
    Uri uri = row("5", "notes.pdf", write("notes.pdf", "%PDF-1.4 tiny"), false);
    // The supplier registered by row() is replaced with a stream whose first read throws, so the
    // copy stops partway.
    Shadows.shadowOf(context.getContentResolver()).registerInputStreamSupplier(uri, () -> new InputStream() {
      @Override public int read() throws IOException {
        throw new IOException("storage removed");
      }
    });
    share(send("application/pdf").putExtra(Intent.EXTRA_STREAM, uri));
    assertEquals(context.getString(R.string.shareFailedFileWriteFailed), failureText());
    // The half-written temporary file is removed after the failure.
    assertEquals(0, context.getCacheDir().list((d, n) -> n.startsWith("share_")).length);
  }

  @Test
  public void contactCardArrivesAsContactAndUnreadableCardSaysNotFound() throws Exception {
    File card = write("card.vcf", "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Ada Lovelace\r\nEND:VCARD\r\n");
    share(send("text/x-vcard").putExtra(Intent.EXTRA_STREAM, row("3", "card.vcf", card, false)));

    JSONObject clip = clips(1).getJSONObject(0);
    assertEquals("CONTACT", clip.getString("primaryType"));
    assertEquals("Ada Lovelace", clip.getJSONObject("formats").getJSONArray("PLAIN_TEXT")
        .getJSONObject(0).getString("content"));

    // A file URI to a file that does not exist gives the contactNotFound message.
    share(send("text/x-vcard").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(card + ".gone"))));
    assertEquals(context.getString(R.string.contactNotFound), failureText());
  }

  @Test
  public void severalTextsOrStreamsAtOnceEachArrive() throws Exception {
    ArrayList<CharSequence> texts = new ArrayList<>();
    texts.add("first line");
    texts.add("second line");
    ArrayList<CharSequence> subjects = new ArrayList<>();
    subjects.add("One");
    // Two texts with one subject: both texts must still arrive.
    share(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain")
        .putCharSequenceArrayListExtra(Intent.EXTRA_TEXT, texts)
        .putCharSequenceArrayListExtra(Intent.EXTRA_SUBJECT, subjects));
    ArrayList<Uri> files = new ArrayList<>();
    files.add(Uri.fromFile(write("a.pdf", "A")));
    files.add(Uri.fromFile(write("b.pdf", "B")));
    share(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("application/pdf")
        .putParcelableArrayListExtra(Intent.EXTRA_STREAM, files));

    // Two texts and two files make four clips. Their order is not assumed, so the test joins every
    // content with '|' and checks the file names by containment.
    JSONArray clips = clips(4);
    StringBuilder got = new StringBuilder();
    for (int i = 0; i < 4; i++) {
      got.append(format(clips.getJSONObject(i)).getString("content")).append('|');
    }
    String all = got.toString();
    assertTrue(all, all.contains("/a.pdf|") && all.contains("/b.pdf|"));
    assertTrue(clips.toString(), clips.toString().contains("first line") && clips.toString().contains("second line"));
  }

  @Test
  public void shareThatCannotBeDoneShowsFailureNotification() throws Exception {
    // ACTION_SEND with no type cannot be completed; the activity still finishes and the failure
    // notification says so.
    assertTrue(share(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "no type")).isFinishing());
    assertEquals(context.getString(R.string.shareFailedNotComplete), failureText());
    // An image share with no stream fails under the default image title filled with "ClipShare".
    share(send("image/png"));
    assertEquals(context.getString(R.string.defaultImageActionTitle, "ClipShare"), failureTitle());
    // Only send actions are handled; ACTION_VIEW is reported as unsupported under the default text
    // title.
    share(new Intent(Intent.ACTION_VIEW).setType("text/plain"));
    assertEquals(context.getString(R.string.shareFailedNotSupported), failureText());
    assertEquals(context.getString(R.string.defaultTextActionTitle, "ClipShare"), failureTitle());

    // With the server stopped, the post fails in the background. The failure is titled with the
    // share's subject and its text starts with the copyPostFail message.
    server.stop();
    share(send("text/plain").putExtra(Intent.EXTRA_TEXT, "https://www.example.org/x")
        .putExtra(Intent.EXTRA_SUBJECT, "Lost page"));
    StubService.waitFor(() -> "Lost page".equals(failureTitle()));
    assertTrue(failureText().startsWith(context.getString(R.string.copyPostFail)));
  }

  private static Intent send(String type) {
    return new Intent(Intent.ACTION_SEND).setType(type);
  }

  private static Activity share(Intent intent) {
    // setup takes the activity through create, start and resume, so all share handling in those
    // steps has run when it returns.
    return Robolectric.buildActivity(OnShareActivity.class, intent).setup().get();
  }

  private static Uri row(String id, String name, File file, boolean withPath) {
    Map<String, Object> row = new HashMap<>();
    row.put("_display_name", name);
    // A null _data models a provider that exposes no file path, which forces the app to copy the
    // stream.
    row.put("_data", withPath ? file.getPath() : null);
    row.put("file", file);
    Shared.rows.put(id, row);
    Uri uri = Uri.parse("content://shared.app/media/" + id);
    Shadows.shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
        .registerInputStreamSupplier(uri, () -> {
          try {
            return new FileInputStream(file);
          } catch (FileNotFoundException e) {
            // The supplier cannot throw a checked exception, so a missing file fails the test this
            // way.
            throw new AssertionError(e);
          }
        });
    return uri;
  }

  private File write(String name, String content) throws IOException {
    File file = new File(context.getCacheDir(), name);
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(content.getBytes(StandardCharsets.UTF_8));
    }
    return file;
  }

  private Notification failure() {
    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    return Shadows.shadowOf(nm).getNotification(R.id.uploadFailureNotificationId);
  }

  private String failureTitle() {
    Notification n = failure();
    // Gives null when no failure notification exists, so waitFor can poll it.
    return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
  }

  private String failureText() {
    // Expects the failure notification to exist; with none, this throws instead of returning.
    return String.valueOf(failure().extras.getCharSequence(Notification.EXTRA_TEXT));
  }

  /** Waits until the account holds n complete clips (newest first) and returns them. */
  private static JSONArray clips(int n) throws Exception {
    // A one-element array lets the lambda hand back the last listing it read.
    JSONArray[] clips = new JSONArray[1];
    StubService.waitFor(() -> {
      try {
        // Only the first 10 clips are fetched, so a wait for more than 10 can never succeed.
        clips[0] = new JSONObject(new String(get("/paste/first/10"), StandardCharsets.UTF_8)).getJSONArray("clips");
        for (int i = 0; i < clips[0].length(); i++) {
          // Any clip still below 100 progress means uploads are unfinished, so the wait goes on; a
          // clip with no progress field counts as done.
          if (clips[0].getJSONObject(i).optInt("progress", 100) < 100) {
            return false;
          }
        }
        return clips[0].length() >= n;
      } catch (Exception e) {
        throw new AssertionError(e);
      }
    });
    // The wait accepts n or more clips; this check then fails the test if more than n arrived.
    assertEquals(n, clips[0].length());
    return clips[0];
  }

  private static JSONObject format(JSONObject clip) throws Exception {
    // The clip's main format is the first entry in the formats array named by its primaryType.
    return clip.getJSONObject("formats").getJSONArray(clip.getString("primaryType")).getJSONObject(0);
  }

  private static byte[] get(String path) throws IOException {
    String url = UrlHelper.getBaseUrl() + path;
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    // The cookie the app holds for this URL is sent, so the request is made as the signed-in
    // account.
    c.setRequestProperty("Cookie", CookieUtils.getCookieHeader(url));
    assertEquals(200, c.getResponseCode());
    try (InputStream in = c.getInputStream()) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      in.transferTo(out);
      return out.toByteArray();
    }
  }

  private static byte[] read(File file) throws IOException {
    return java.nio.file.Files.readAllBytes(file.toPath());
  }
}
