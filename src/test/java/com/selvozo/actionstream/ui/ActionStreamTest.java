/*
 * Drives the action stream activity end to end under Robolectric. setUp starts the stub server and
 * signs a fresh account in, registers PhoneProvider under each phone authority and fills it with
 * rows dated relative to NOW. Each test launches the screen, reads rows through the fragment's
 * adapter, taps rows and buttons, and checks intents, dialogs, the clipboard and the account's
 * clips fetched over HTTP. StubService.waitFor joins the asynchronous steps, and the NOW-relative
 * dates fix the expected row order.
 */
package com.selvozo.actionstream.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selvozo.StubService;
import com.selvozo.actionstream.ActionListAdapter;
import com.selvozo.actionstream.ActionStreamObserver;
import com.selvozo.app.R;
import com.selvozo.app.view.PopupActionStreamActivity;
import com.selvozo.auth.AuthActivity;
import com.selvozo.common.json.UrlHelper;
import com.selvozo.connection.CookieUtils;
import com.selvozo.monitor.ClipboardStore;

import org.joda.time.DateTimeUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaStore;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/**
 * The action stream as a new user sees it, with the phone's providers filled: 30 SMS, two calls,
 * three local copies, two photos, one video and two web pages; signed in on the stand-in service.
 */
@RunWith(RobolectricTestRunner.class)
// LEGACY: its bitmaps tell what they were decoded from (a favicon's bytes or the generic icon)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class ActionStreamTest {
  /** The phone's own providers, played by one in-memory table per content path. */
  public static final class PhoneProvider extends ContentProvider {
    /**
     * Scanned files land here through call; tests read the path of row 1 back from it.
     */
    static final Uri SCANNED = Uri.parse("content://media/external/files");
    /**
     * create(null) opens an in-memory database; setUp registers a new provider instance per
     * authority, so each authority has its own tables.
     */
    private final SQLiteDatabase db = SQLiteDatabase.create(null);

    /**
     * The table name is the URI path with non-word characters turned into underscores, so
     * /external/images/media maps to t_external_images_media. A lookup filter URI carries its
     * number in the path, so a lookup only finds rows inserted under that same number's URI.
     * Columns are untyped and cover every test's fields; a query on an unwritten path creates an
     * empty table and returns no rows.
     */
    private String table(Uri uri) {
      String name = "t" + uri.getPath().replaceAll("\\W", "_");
      db.execSQL("CREATE TABLE IF NOT EXISTS " + name + " (_id INTEGER PRIMARY KEY, date, body, type,"
          + " address, thread_id, number, duration, datetaken, title, _data, _display_name, mime_type,"
          + " url, favicon, thumbnail, touch_icon, display_name, lookup)");
      return name;
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    /** MediaStore.scanFile: the file becomes a row of external/files. */
    @Override public android.os.Bundle call(String method, String path, android.os.Bundle extras) {
      ContentValues values = new ContentValues();
      values.put("_data", path);
      android.os.Bundle out = new android.os.Bundle();
      // The new row's URI goes back under EXTRA_STREAM; as the database is new for each test, the
      // first scan gets id 1.
      out.putParcelable(Intent.EXTRA_STREAM, insert(SCANNED, values));
      return out;
    }

    @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String order) {
      // Projection, selection, arguments and order pass straight through, with no grouping.
      return db.query(table(uri), p, s, a, null, null, order);
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
      long id = db.insert(table(uri), null, values);
      // Notifying lets the screen's content observers reload, which the tests that add rows after
      // launch wait on.
      getContext().getContentResolver().notifyChange(uri, null);
      // SQLite numbers the rows of each new table from 1 upward.
      return ContentUris.withAppendedId(uri, id);
    }

    @Override public int delete(Uri uri, String s, String[] a) {
      int n = db.delete(table(uri), s, a);
      // Deletions notify too, so a removed row leaves the list.
      getContext().getContentResolver().notifyChange(uri, null);
      return n;
    }
  }

  /**
   * Taken once per class load; every row's date is an offset from it, so the order stays fixed
   * however long a test runs.
   */
  private static final long NOW = System.currentTimeMillis();
  private StubServer server;
  private Context app;
  private ContentResolver resolver;
  private Activity activity;
  /**
   * Controller of the latest launch; shown() reads activity and adapter from it again after a
   * launch or recreate.
   */
  private ActivityController<PopupActionStreamActivity> screen;
  private ActionListAdapter adapter;
  private File photo;

  @Before
  public void setUp() throws Exception {
    server = StubService.start();
    // A new address per run gives an empty account, so the clip counts waited on later start from
    // zero.
    StubService.signUp("stream" + System.nanoTime() + "@example.com", "secret1");
    app = RuntimeEnvironment.getApplication();
    resolver = app.getContentResolver();
    for (String authority : new String[] {"sms", "call_log", "media", "browser", "com.android.contacts"}) {
      Robolectric.setupContentProvider(PhoneProvider.class, authority);
    }
    // Thirty inbox SMS in thread 7, ten minutes old less i ms, so Text 0 from +155500 is the
    // newest and the rest follow in index order; the screen lists 25 of them.
    for (int i = 0; i < 30; i++) {
      insert(Telephony.Sms.CONTENT_URI, "date", NOW - 600000 - i, "body", "Text " + i, "type",
          Telephony.Sms.MESSAGE_TYPE_INBOX, "address", "+15550" + i, "thread_id", 7);
    }
    // Makes +15550100 resolve to Alice; her lookup key names the vCard stream read when the
    // contact is copied, whose FN gives the clip's text.
    insert(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode("+15550100")),
        "display_name", "Alice", "lookup", "alice");
    shadowOf(resolver).registerInputStream(
        Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, "alice"),
        new ByteArrayInputStream("BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Alice\r\nEND:VCARD\r\n".getBytes()));
    // Alice's incoming call is two minutes old; the missed call from an unknown number is twenty
    // minutes old.
    insert(CallLog.Calls.CONTENT_URI, "number", "+15550100", "type", CallLog.Calls.INCOMING_TYPE,
        "date", NOW - 120000, "duration", "95");
    insert(CallLog.Calls.CONTENT_URI, "number", "+15550200", "type", CallLog.Calls.MISSED_TYPE,
        "date", NOW - 1200000, "duration", "0");
    // 80 repetitions of the 10-character phrase make an 800-character copy, longer than the 750
    // characters the text dialog shows.
    StringBuilder longText = new StringBuilder();
    for (int i = 0; i < 80; i++) longText.append("long copy ");
    insert(ClipboardStore.ClipboardColumns.contentUri, "content", longText, "created", NOW - 900000,
        "type", "text/plain", "visibility", 1);
    // Copy three, one second newer than copy two, is the newest row of all.
    insert(ClipboardStore.ClipboardColumns.contentUri, "content", "copy two", "created", NOW - 61000,
        "type", "text/plain", "visibility", 1);
    insert(ClipboardStore.ClipboardColumns.contentUri, "content", "copy three", "created", NOW - 60000,
        "type", "text/plain", "visibility", 1);
    // Beach is written as a real JPEG and kept in photo for the open-intent check; Hill, fifty
    // minutes old, ends the list.
    photo = jpeg("beach.jpg");
    insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "datetaken", NOW - 300000, "title", "Beach",
        "_data", photo.getPath(), "_display_name", "beach.jpg", "mime_type", "image/jpeg");
    insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "datetaken", NOW - 3000000, "title", "Hill",
        "_data", jpeg("hill.jpg").getPath(), "_display_name", "hill.jpg", "mime_type", "image/jpeg");
    // The video's path sits next to the photo, but no file is written for it.
    insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "datetaken", NOW - 400000, "title", "Party",
        "_data", photo.getParent() + "/party.mp4", "_display_name", "party.mp4", "mime_type", "video/mp4",
        "duration", 95400);
    // Thumbnails of media rows come back as this 8 by 8 bitmap.
    ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
    // News has a 4-byte favicon blob, which the legacy graphics mode describes by its length; the
    // second bookmark has an empty title and no favicon, so its row shows the host and the generic
    // icon.
    insert(Uri.parse("content://browser/bookmarks"), "title", "News", "date", NOW - 500000, "url",
        "https://news.example/today", "favicon", new byte[] {(byte) 0x89, 'P', 'N', 'G'});
    insert(Uri.parse("content://browser/bookmarks"), "title", "", "date", NOW - 700000, "url",
        "https://blog.example/");
  }

  @After
  public void tearDown() {
    // Restores Joda's system clock, which twoQuickPhotosInOneMinuteGoToTwoFiles fixes.
    DateTimeUtils.setCurrentMillisSystem();
    server.stop();
  }

  @Test
  public void feedListsEveryKindNewestFirstWithIconsAndFollowsTheProviders() throws Exception {
    launch();
    View progress = activity.findViewById(R.id.mainProgressLayout);
    ListView list = activity.findViewById(android.R.id.list);
    // Once loaded, the progress layout is hidden and the list's empty view is wired even though
    // the list is full.
    assertEquals(View.GONE, progress.getVisibility());
    assertEquals(activity.findViewById(R.id.mainEmptyListLayout), list.getEmptyView());

    List<String> titles = titles();
    // 25 of the 30 SMS, 2 calls, 3 copies, 2 photos, 1 video, 2 web pages
    assertEquals(35, titles.size());
    assertEquals(List.of("copy three", "copy two", "Alice (+15550100)", "Beach", "Party", "News",
        "+155500"), titles.subList(0, 7));
    assertEquals("blog.example", titles.get(31));
    assertTrue(titles.get(32).startsWith("long copy"));
    assertEquals(List.of("Unknown number (+15550200)", "Hill"), titles.subList(33, 35));
    List<String> icons = new ArrayList<>();
    // Each row is built fresh and its icon loads later, so the loop waits for a drawable before
    // reading its bitmap description.
    for (int i = 0; i < titles.size(); i++) {
      android.widget.ImageView icon = adapter.getView(i, null, list).findViewById(R.id.action_item_image);
      StubService.waitFor(() -> icon.getDrawable() != null);
      icons.add(shadowOf(((android.graphics.drawable.BitmapDrawable) icon.getDrawable()).getBitmap()).getDescription());
    }
    assertTrue(icons.get(5), icons.get(5).startsWith("Bitmap for 4 bytes")); // News: its favicon
    assertTrue(icons.get(31), icons.get(31).contains("webpage_icon")); // blog: none, the generic one

    // A new SMS dated NOW must reach the top through the provider's change notification alone.
    insert(Telephony.Sms.CONTENT_URI, "date", NOW, "body", "Just now", "type",
        Telephony.Sms.MESSAGE_TYPE_INBOX, "address", "+15559999", "thread_id", 8);
    StubService.waitFor(() -> titles().get(0).equals("+15559999"));
    resolver.delete(CallLog.Calls.CONTENT_URI, "number=?", new String[] {"+15550200"});
    StubService.waitFor(() -> titles().size() == 35);
    assertTrue(!titles().contains("Unknown number (+15550200)"));
    // A blocked call is not listed, and the call before it stays.
    insert(CallLog.Calls.CONTENT_URI, "number", "+15550300", "type", CallLog.Calls.BLOCKED_TYPE,
        "date", NOW - 1000, "duration", "0");
    // Waiting for this later SMS makes sure the reload that saw the blocked call has run before
    // the calls are checked.
    insert(Telephony.Sms.CONTENT_URI, "date", NOW + 1, "body", "Later", "type",
        Telephony.Sms.MESSAGE_TYPE_INBOX, "address", "+15558888", "thread_id", 9);
    StubService.waitFor(() -> titles().get(0).equals("+15558888"));
    assertTrue(titles().contains("Alice (+15550100)"));
  }

  @Test
  public void tappingARowOpensIt() throws Exception {
    launch();
    tap("+155500");
    choose(0); // View message
    Intent view = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    // The SMS row opens its conversation: the threads URI with setUp's thread_id 7.
    assertEquals(Telephony.Threads.CONTENT_URI + "/7", view.getDataString());

    tap("long copy");
    AlertDialog text = (AlertDialog) ShadowDialog.getLatestDialog();
    String shown = ((TextView) ((android.view.ViewGroup) text.findViewById(R.id.custom)).getChildAt(0))
        .getText().toString();
    assertTrue(shown, shown.endsWith("long copy \n\n" + app.getString(R.string.notAllDisplayed)));
    // 750 characters of the copy, two newlines and the notice; 750 is 75 whole phrases, which is
    // why the shown text ends in the phrase with its space.
    assertEquals(750 + 2 + app.getString(R.string.notAllDisplayed).length(), shown.length());

    tap("Beach");
    view = shadowOf(activity).getNextStartedActivity();
    assertEquals(Uri.fromFile(photo), view.getData());
    // A photo opens its file URI with a wildcard image type, the video with its own MIME type, and
    // a bookmark with its URL.
    assertEquals("image/*", view.getType());
    tap("Party");
    assertEquals("video/mp4", shadowOf(activity).getNextStartedActivity().getType());
    tap("News");
    assertEquals("https://news.example/today", shadowOf(activity).getNextStartedActivity().getDataString());

    // A copy's text is shown as it was copied.
    insert(ClipboardStore.ClipboardColumns.contentUri, "content", "Line one\n<b>two</b> & <three>",
        "created", NOW, "type", "text/plain", "visibility", 1);
    StubService.waitFor(() -> titles().get(0).startsWith("Line one"));
    tap("Line one");
    text = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals("Line one\n<b>two</b> & <three>", ((TextView) ((android.view.ViewGroup) text
        .findViewById(R.id.custom)).getChildAt(0)).getText().toString());

    tap("Unknown number (+15550200)");
    choose(0); // Copy phone number
    StubService.waitFor(() -> clips().length() == 1);
    // The account started empty, so the phone number upload is its only clip.
    assertEquals("PHONE_CALL", clips().getJSONObject(0).getString("primaryType"));
  }

  @Test
  public void copyButtonPutsTheRowOnTheClipboardAndInTheAccount() throws Exception {
    launch();
    copyButton("+155500");
    // The first copy asks before uploading; declining with the box ticked is the case under test.
    AlertDialog declined = (AlertDialog) ShadowDialog.getLatestDialog();
    ((android.widget.CheckBox) declined.findViewById(R.id.dialog_with_checkbox_box)).setChecked(true);
    declined.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    shadowOf(android.os.Looper.getMainLooper()).idle();
    copyButton("+155500"); // a no is not taken as yes from now on
    AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
    // The second press opens a new dialog, so the declined answer was not stored.
    assertNotSame(declined, confirm);
    ((android.widget.CheckBox) confirm.findViewById(R.id.dialog_with_checkbox_box)).setChecked(true);
    confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    StubService.waitFor(() -> clips().length() == 1);
    // Accepting with the box ticked uploads the SMS body, toasts success and puts Text 0 on the
    // clipboard.
    assertEquals(app.getString(R.string.copycopySuccess), ShadowToast.getTextOfLatestToast());
    assertEquals("Text 0", clipboard());
    copyButton("+155501"); // not asked again
    copyButton("copy three");
    copyButton("Beach");
    // Four clips: two SMS, copy three and the picture, whose upload must reach progress 100 before
    // its preview can be fetched.
    StubService.waitFor(() -> clips().length() == 4 && clip("PICTURE").optInt("progress") == 100);
    assertTrue(clips().toString().contains("\"content\":\"Text 1\""));
    assertTrue(clips().toString().contains("\"content\":\"copy three\""));
    // The preview request carries the session cookie, so a 200 shows the picture belongs to the
    // account.
    assertEquals(200, get("/preview/" + clip("PICTURE").getString("uid")).getResponseCode());

    tap("Alice (+15550100)");
    choose(1); // Copy contact
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    StubService.waitFor(() -> clips().length() == 5);
    // The confirm dialog's yes uploads the contact as a fifth clip, its plain text taken from the
    // vCard's FN, while the clipboard gets Alice's number.
    assertEquals("Alice", clip("CONTACT").getJSONObject("formats").getJSONArray("PLAIN_TEXT")
        .getJSONObject(0).getString("content"));
    assertEquals("+15550100", clipboard());
  }

  @Test
  public void aLostSessionOpensSignInAndOtherFailuresExplain() throws Exception {
    launch();
    // Clearing the app's cookies drops the session; the next upload's rejection sends the user to
    // AuthActivity.
    CookieUtils.getCookieStore().removeAll();
    copyButton("copy two");
    StubService.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
    assertEquals(AuthActivity.class.getName(),
        shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

    // With the server down the upload fails at the network, and the failure dialog offers network
    // settings.
    server.stop();
    copyButton("copy three");
    StubService.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
    AlertDialog failed = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(((TextView) failed.findViewById(android.R.id.message)).getText().toString()
        .startsWith(app.getString(R.string.copyPostFail)));
    assertEquals(app.getString(R.string.networkSettings),
        failed.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
    // A new server is started so tearDown has one to stop.
    server = StubServer.start(0);
  }

  @Test
  public void filterKeepsTheChosenKindsOut() throws Exception {
    launch();
    shadowOf(activity).clickMenuItem(R.id.filterMenuItem);
    AlertDialog filter = (AlertDialog) ShadowDialog.getLatestDialog();
    // Lets 100 ms of queued main-looper work run before the list is clicked.
    shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
    filter.getListView().performItemClick(null, 1, 0); // Calls
    filter.getListView().performItemClick(null, 4, 0); // SMS
    // Excluding a kind unchecks the All entry at position 0.
    assertTrue(!filter.getListView().isItemChecked(0));
    filter.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Without the 2 calls and 25 SMS the 35 rows drop to 8, and the footer shows that a filter is
    // on.
    StubService.waitFor(() -> adapter.getCount() == 8);
    assertEquals(View.VISIBLE, activity.findViewById(R.id.action_stream_filtered_footer).getVisibility());

    // A fresh launch still shows 8 rows: the excluded kinds are kept in the shared preference
    // actionsFilteredOut, and the menu shows the filter icon.
    launch();
    assertEquals(8, adapter.getCount());
    String kept = app.getSharedPreferences("com.selvozo.app", 0).getString("actionsFilteredOut", "");
    assertTrue(kept, kept.contains("SMS") && kept.contains("CALL"));
    android.view.MenuItem item = shadowOf(activity).getOptionsMenu().findItem(R.id.filterMenuItem);
    assertEquals(R.drawable.ic_action_filter_icon, shadowOf(item.getIcon()).getCreatedFromResId());
    shadowOf(activity).clickMenuItem(R.id.filterMenuItem);
    filter = (AlertDialog) ShadowDialog.getLatestDialog();
    shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
    // Choosing All brings back all 35 rows and hides the footer.
    filter.getListView().performItemClick(null, 0, 0); // All
    filter.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    StubService.waitFor(() -> adapter.getCount() == 35);
    assertEquals(View.GONE, activity.findViewById(R.id.action_stream_filtered_footer).getVisibility());
  }

  @Test
  public void afterATurnRowsOpenOnTheShownScreenAndTheQuickPhotoIsUploaded() throws Exception {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
    launch();
    shadowOf(activity).clickMenuItem(R.id.photoMenuItem);
    Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
    // Android hands the camera the file as a media content URI.
    Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    // call() put the capture's target file into SCANNED, so row 1 there holds the path the camera
    // is to write to.
    Cursor scanned = resolver.query(PhoneProvider.SCANNED, new String[] {"_data"}, null, null, null);
    scanned.moveToFirst();
    File taken = new File(scanned.getString(0));
    assertEquals(output, ContentUris.withAppendedId(PhoneProvider.SCANNED, 1));
    assertTrue(taken.getPath(), taken.getPath().startsWith(
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath()));
    // Moving a JPEG to that path plays the camera writing the photo.
    jpeg("beach.jpg").renameTo(taken);
    // The phone is turned while the camera is open.
    screen.recreate();
    // Rebinds activity and adapter to the recreated instance.
    shown();
    tap("+155500");
    // The dialog's context is unwrapped to its Activity to prove the dialog opened on the new
    // screen, not the destroyed one.
    Context owner = ShadowDialog.getLatestDialog().getContext();
    while (!(owner instanceof Activity)) owner = ((android.content.ContextWrapper) owner).getBaseContext();
    assertEquals(activity, owner);
    // The capture result goes to the new activity, which must still know the file: it broadcasts a
    // media scan of it and uploads it.
    shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);

    assertTrue(shadowOf((android.app.Application) app).getBroadcastIntents().stream().anyMatch(scan ->
        scan.getAction().equals("android.intent.action.MEDIA_SCANNER_SCAN_FILE")
            && scan.getData().equals(Uri.fromFile(taken))));
    StubService.waitFor(() -> clips().length() == 1 && clip("PICTURE").optInt("progress") == 100);
    assertEquals(200, get("/preview/" + clip("PICTURE").getString("uid")).getResponseCode());
  }

  @Test
  public void twoQuickPhotosInOneMinuteGoToTwoFiles() {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
    launch();
    // Start of NOW's minute, for example NOW of 125,000 ms gives 120,000; the two presses at 5 s
    // and 40 s past it fall in the same minute.
    long minute = NOW / 60000 * 60000;
    DateTimeUtils.setCurrentMillisFixed(minute + 5000);
    shadowOf(activity).clickMenuItem(R.id.photoMenuItem);
    DateTimeUtils.setCurrentMillisFixed(minute + 40000);
    shadowOf(activity).clickMenuItem(R.id.photoMenuItem);
    Cursor scanned = resolver.query(PhoneProvider.SCANNED, new String[] {"_data"}, null, null, null);
    scanned.moveToFirst();
    String first = scanned.getString(0);
    scanned.moveToNext();
    assertNotEquals(first, scanned.getString(0));
  }

  @Test
  public void instructionsBannerGoesForGoodOnATap() {
    launch();
    View banner = activity.findViewById(R.id.action_stream_instructions);
    assertEquals(View.VISIBLE, banner.getVisibility());
    banner.performClick();
    assertEquals(View.GONE, banner.getVisibility());
    // A new launch keeps the banner hidden, so the dismissal was stored.
    launch();
    assertEquals(View.GONE, activity.findViewById(R.id.action_stream_instructions).getVisibility());
  }

  /**
   * Builds the view of the first row whose title starts with the given text; a miss fails with
   * every title listed.
   */
  private View row(String title) {
    List<String> titles = titles();
    for (int i = 0; i < titles.size(); i++) {
      if (titles.get(i).startsWith(title)) return adapter.getView(i, null, activity.findViewById(android.R.id.list));
    }
    throw new AssertionError(title + " not in " + titles);
  }

  private void tap(String title) {
    row(title).performClick();
    // Idling runs the work the click posted, such as showing a dialog, before the caller looks.
    shadowOf(android.os.Looper.getMainLooper()).idle();
  }

  private void copyButton(String title) {
    row(title).findViewById(R.id.copy_copy_button).performClick();
    shadowOf(android.os.Looper.getMainLooper()).idle();
  }

  /**
   * Clicks an item of the latest dialog's list by position.
   */
  private void choose(int which) {
    ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, which, 0);
    shadowOf(android.os.Looper.getMainLooper()).idle();
  }

  private String clipboard() {
    return ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip()
        .getItemAt(0).getText().toString();
  }

  /**
   * Opens a connection with the app's cookies for that URL, so requests act as the signed-in
   * account; nothing is sent until a response is read.
   */
  private HttpURLConnection get(String path) throws Exception {
    String url = UrlHelper.getBaseUrl() + path;
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    c.setRequestProperty("Cookie", CookieUtils.getCookieHeader(url));
    return c;
  }

  /** The account's clips on the service, newest first. */
  private JSONArray clips() {
    // Any I/O or JSON failure becomes an AssertionError, so a waitFor condition calling this fails
    // the test instead of looping.
    try (InputStream in = get("/paste/first/50").getInputStream()) {
      return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("clips");
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  /**
   * Returns the first clip of the given primary type, the newest one since the list comes newest
   * first.
   */
  private JSONObject clip(String type) {
    JSONArray clips = clips();
    for (int i = 0; i < clips.length(); i++) {
      if (clips.optJSONObject(i).optString("primaryType").equals(type)) return clips.optJSONObject(i);
    }
    throw new AssertionError("no " + type + " in " + clips);
  }

  /**
   * Takes alternating column names and values: numbers are stored as longs, byte arrays as blobs
   * and anything else as its string, so setUp's StringBuilder is stored as its text.
   */
  private void insert(Uri uri, Object... pairs) {
    ContentValues values = new ContentValues();
    for (int i = 0; i < pairs.length; i += 2) {
      if (pairs[i + 1] instanceof Number) values.put((String) pairs[i], ((Number) pairs[i + 1]).longValue());
      else if (pairs[i + 1] instanceof byte[]) values.put((String) pairs[i], (byte[]) pairs[i + 1]);
      else values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
    }
    resolver.insert(uri, values);
  }

  /**
   * Writes a 64 by 48 solid blue JPEG into the cache directory; reusing a name overwrites the
   * earlier file.
   */
  private File jpeg(String name) throws Exception {
    File file = new File(app.getCacheDir(), name);
    Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.BLUE);
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    return file;
  }

  private void launch() {
    // setup() runs the activity through create, start and resume before its list is awaited.
    screen = Robolectric.buildActivity(PopupActionStreamActivity.class).setup();
    shown();
  }

  /** The screen now shown, once its list has loaded. */
  private void shown() {
    activity = screen.get();
    ActionStreamFragment fragment = (ActionStreamFragment) ((PopupActionStreamActivity) activity)
        .getSupportFragmentManager().findFragmentById(android.R.id.content);
    // The fragment's manager and adapter are read by reflection; the wait ends once the manager
    // reports loaded and rows exist.
    ActionStreamObserver manager = ReflectionHelpers.getField(fragment, "manager");
    adapter = ReflectionHelpers.getField(fragment, "adapter");
    StubService.waitFor(() -> manager.loaded && adapter.getCount() > 0);
  }

  private List<String> titles() {
    List<String> titles = new ArrayList<>();
    ListView list = activity.findViewById(android.R.id.list);
    for (int i = 0; i < adapter.getCount(); i++) {
      View row = adapter.getView(i, null, list);
      TextView title = row.findViewById(R.id.action_item_line1);
      // Rows without an action_item_line1 view take their title from action_item_text.
      titles.add((title != null ? title : (TextView) row.findViewById(R.id.action_item_text)).getText().toString());
    }
    return titles;
  }
}
