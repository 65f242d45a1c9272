/*
 * Exercises ClipWebView, the clip details activity, against a StubServer with a freshly signed-up
 * account and mounted external storage. Clips are created through upload, which builds the app's
 * multipart form and sends it with call. call wraps an AndroidHttpRequest and waits for its final
 * callback. The JSON answer is parsed into a Clip by clip and opened by open. Tests then click
 * menu items and check the started intents, the clipboard, toasts, or DownloadManager requests.
 * complete finishes a download by setting its status and broadcasting ACTION_DOWNLOAD_COMPLETE.
 * The TypedDownloads shadow, registered in @Config, gives finished downloads a media type so the
 * share path has one to read.
 */
package com.selvozo.onlinecopies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.view.menu.MenuBuilder;
import android.view.View;
import android.webkit.WebView;

import com.selvozo.StubService;
import com.selvozo.app.R;
import com.selvozo.common.json.Clip;
import com.selvozo.common.json.JsonHelper;
import com.selvozo.common.json.NetworkRequest;
import com.selvozo.common.json.PostingHelper;
import com.selvozo.common.json.ResultHandler;
import com.selvozo.common.json.UrlHelper;
import com.selvozo.common.postdata.MultipartPostData;
import com.selvozo.common.postdata.PostData;
import com.selvozo.connection.AndroidHttpRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.StubServer;

/** The clip details screen, signed in on the stand-in service, driven through its menu. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ClipDetailsTest.TypedDownloads.class)
public class ClipDetailsTest {
  /** Robolectric's download manager keeps no media type; a phone's keeps the one the server sent. */
  @Implements(DownloadManager.class)
  public static class TypedDownloads extends ShadowDownloadManager {
    @Implementation
    protected String getMimeTypeForDownloadedFile(long id) {
      // Every id reports image/png, which is the type the share test expects on its ACTION_SEND
      // intent.
      return "image/png";
    }
  }

  private StubServer server;
  /**
   * The application context, used for system services, strings and broadcasts. Intents started
   * outside an activity are read from this context's shadow.
   */
  private final Context app = RuntimeEnvironment.getApplication();

  @Before
  public void signIn() {
    server = StubService.start();
    // System.nanoTime in the address gives each test its own account.
    StubService.signUp("details" + System.nanoTime() + "@example.com", "secret");
    ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED); // as on a phone
  }

  @After
  public void stop() {
    server.stop();
  }

  /** A request of the app's own class, GET when form is null, run to its end. */
  public static NetworkRequest call(String path, PostData form) {
    // The handler may be called from another thread, so the result goes through an
    // AtomicReference. Success and failure both set it, so a failed request also ends the wait;
    // the caller checks the status code.
    final AtomicReference<NetworkRequest> done = new AtomicReference<>();
    ResultHandler handler = new ResultHandler() {
      @Override
      public void onSuccess(UrlHelper.DownloadStatus status, NetworkRequest request) {
        done.set(request);
      }

      @Override
      public void onFailure(UrlHelper.DownloadStatus status, NetworkRequest request) {
        done.set(request);
      }

      // Progress callbacks are ignored; only a final callback ends the wait.
      @Override
      public void onProgress(UrlHelper.DownloadStatus status, NetworkRequest request) {
      }
    };
    AndroidHttpRequest request = new AndroidHttpRequest();
    // A null form means a plain fetch with no body; any form goes through fetchWithOptions, which
    // sends it.
    if (form == null) {
      request.fetch(UrlHelper.getBaseUrl() + path, handler);
    } else {
      request.fetchWithOptions(UrlHelper.getBaseUrl() + path, handler, form);
    }
    StubService.waitFor(() -> done.get() != null);
    return done.get();
  }

  /** Uploads a clip as the app does (PostingHelper's fields, multipart); returns its JSON answer. */
  public static String upload(String path, String type, MultipartPostData.Part content, String... fields) {
    MultipartPostData form = new MultipartPostData();
    // Adds the app's copy fields with the given type, the values "{}" and "test", and nulls for
    // the other arguments.
    PostingHelper.addCopyFields(form, null, type, "{}", null, "test");
    // fields is read as name/value pairs: "p", "1", "filename", "beach.png" adds p=1 and
    // filename=beach.png. An odd count throws ArrayIndexOutOfBoundsException on the last name.
    for (int i = 0; i < fields.length; i += 2) {
      form.addParameter(fields[i], fields[i + 1]);
    }
    // The content part always goes under the field name content, whatever the caller set.
    content.fieldName = "content";
    form.addPart(content);
    NetworkRequest answer = call(path, form);
    // Any status other than 200 fails the test with the response body as the message.
    assertEquals(answer.getBodyText(), 200, answer.getStatusCode());
    return answer.getBodyText();
  }

  static MultipartPostData.Part file(String name, String type, byte[] data) {
    // Wraps raw bytes as a part that carries a file name and content type.
    MultipartPostData.Part part = MultipartPostData.ByteArrayPart.wrap(data);
    part.fileName = name;
    part.contentType = type;
    return part;
  }

  private static Clip clip(String json) throws Exception {
    // The second argument to parseClip is an empty map.
    return JsonHelper.parseClip(json, new HashMap<>());
  }

  private static ClipWebView open(Clip clip) {
    ClipWebView activity = Robolectric.buildActivity(ClipWebView.class,
        ClipWebView.createIntent(clip, RuntimeEnvironment.getApplication())).setup().get();
    StubService.waitFor(() -> true);
    return activity;
  }

  private static boolean shown(Activity activity, int item) {
    // shown builds a fresh MenuBuilder and runs both create and prepare, so visibility set in
    // either step is reflected without a real action bar.
    MenuBuilder menu = new MenuBuilder(activity);
    activity.onCreateOptionsMenu(menu);
    activity.onPrepareOptionsMenu(menu);
    return menu.findItem(item).isVisible();
  }

  @Test
  public void openFromNotificationShowsThePageAndFetchesTheDetailsAfterEachLoad() throws Exception {
    // The picture is sent with an empty content part and p=1. Its bytes go later to the answer's
    // putUrl, so the clip is first opened while its upload is incomplete.
    String partial = upload("/clips", "PICTURE", MultipartPostData.newTextPart(""),
        "p", "1", "filename", "beach.png", "mimetype", "image/png");
    Clip clip = clip(partial);
    // The action details marks the intent as the notification open named by the test.
    Intent intent = ClipWebView.createIntent(clip, app).setAction("details");
    ClipWebView activity = Robolectric.buildActivity(ClipWebView.class, intent).setup().get();
    WebView web = activity.findViewById(R.id.webView);
    // On creation the WebView loads the base URL plus /show/<id>/view.
    assertEquals(UrlHelper.getBaseUrl() + "/show/" + clip.getId() + "/view", shadowOf(web).getLastLoadedUrl());
    StubService.waitFor(() -> true);
    assertFalse(shown(activity, R.id.copyClipItem)); // still uploading

    // putUrl is relative, so it is prefixed with the base URL; this PUT completes the clip's
    // content.
    HttpURLConnection put = (HttpURLConnection) new URL(UrlHelper.getBaseUrl()
        + new JSONObject(partial).getJSONObject("clip").getString("putUrl")).openConnection();
    put.setRequestMethod("PUT");
    put.setDoOutput(true);
    put.getOutputStream().write(new byte[] {(byte) 0x89, 'P', 'N', 'G'});
    assertEquals(200, put.getResponseCode());

    // Calling onPageFinished by hand stands for the page finishing its load, after which the
    // details are expected to be fetched again.
    shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl()); // the page is in
    // Copy shows only once the new fetch sees the finished upload. Save is then checked, and the
    // progress layout must be gone.
    StubService.waitFor(() -> shown(activity, R.id.copyClipItem));
    assertTrue(shown(activity, R.id.saveClipItem));
    assertEquals(View.GONE, activity.findViewById(R.id.clipProgressLayout).getVisibility());
  }

  @Test
  public void copyPutsTheTextOnTheClipboard() throws Exception {
    ClipWebView activity = open(clip(upload("/clips", "PLAIN_TEXT", MultipartPostData.newTextPart("Lunch at noon"))));
    // clickMenuItem drives the activity's option-item handling as a tap would.
    shadowOf(activity).clickMenuItem(R.id.copyClipItem);
    StubService.waitFor(() -> true);
    ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
    assertEquals("Lunch at noon", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    assertEquals(app.getString(R.string.copied_to_clipboard), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void shareSendsTheTextOrTheDownloadedPicture() throws Exception {
    ClipWebView text = open(clip(upload("/clips", "PLAIN_TEXT", MultipartPostData.newTextPart("Lunch menu"))));
    shadowOf(text).clickMenuItem(R.id.shareClipItem);
    Intent sent = shadowOf(text).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, sent.getAction());
    assertEquals("text/plain", sent.getType());
    assertEquals("Lunch menu", sent.getStringExtra(Intent.EXTRA_TEXT));
    assertEquals(app.getString(R.string.shareVia), sent.getStringExtra(Intent.EXTRA_TITLE));

    // For a picture the file is downloaded first. The ACTION_SEND, with the download's content URI
    // as EXTRA_STREAM, is expected only after complete reports success.
    ClipWebView picture = open(clip(upload("/clips", "PICTURE", file("beach.png", "image/png", new byte[] {1, 2}))));
    shadowOf(picture).clickMenuItem(R.id.shareClipItem);
    long id = complete(picture, DownloadManager.STATUS_SUCCESSFUL);
    // The share intent is read from the application's shadow, not the picture activity's, because
    // it is started outside that activity.
    Intent shared = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, shared.getAction());
    assertEquals(contentUriOf(id), shared.getParcelableExtra(Intent.EXTRA_STREAM));
    assertEquals("image/png", shared.getType());
  }

  private static Uri contentUriOf(long id) {
    DownloadManager dm = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
    // The URI the download manager gives for this id is what the app must pass on.
    return dm.getUriForDownloadedFile(id);
  }

  /** The download manager ends the one download asked for with this status; returns its id. */
  private long complete(Activity activity, int status) {
    StubService.waitFor(() -> true);
    ShadowDownloadManager dm = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
    // The newest request's id is taken as the count minus one, for example 0 after a single
    // enqueue.
    long id = dm.getRequestCount() - 1;
    shadowOf(dm.getRequest(id)).setStatus(status);
    // The app learns of the end only from this broadcast; the status set just before decides
    // success or failure.
    app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    StubService.waitFor(() -> true);
    return id;
  }

  @Test
  public void aFailedSaveIsReportedAsFailed() throws Exception {
    ClipWebView picture = open(clip(upload("/clips", "PICTURE", file("beach.png", "image/png", new byte[] {1, 2}))));
    shadowOf(picture).clickMenuItem(R.id.saveClipItem);
    complete(picture, DownloadManager.STATUS_FAILED);
    assertEquals(app.getString(R.string.downloadFailed), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void saveDownloadsWithTheSessionAndATapOpensTheFile() throws Exception {
    Clip clip = clip(upload("/clips", "PICTURE", file("beach.png", "image/png", new byte[] {1, 2})));
    ClipWebView activity = open(clip);
    shadowOf(activity).clickMenuItem(R.id.saveClipItem);
    StubService.waitFor(() -> true);
    ShadowDownloadManager dm = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
    DownloadManager.Request request = dm.getRequest(dm.getRequestCount() - 1);
    // The download URL is the clip preview's content made absolute.
    assertEquals(UrlHelper.toAbsoluteUrl(clip.getPreview().content), shadowOf(request).getUri().toString());
    // The request headers must contain ac=, showing the signed-in session goes with the download.
    assertTrue(shadowOf(request).getRequestHeaders().toString().contains("ac="));
    // The file is saved under the Download folder with the clip's name, beach.png.
    assertTrue(shadowOf(request).getDestination().toString().endsWith("/Download/beach.png"));
    // The same click intent is sent twice. While the download is unfinished a tap opens the
    // downloads list; after success, the second tap opens the file itself.
    Intent click = new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED)
        .putExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS, new long[] {dm.getRequestCount() - 1});
    app.sendBroadcast(click);
    StubService.waitFor(() -> true);
    assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());

    long id = complete(activity, DownloadManager.STATUS_SUCCESSFUL);
    assertEquals(app.getString(R.string.downloadSuccess), ShadowToast.getTextOfLatestToast());
    // After success the same tap leads to ACTION_VIEW on the file's content URI.
    app.sendBroadcast(click);
    StubService.waitFor(() -> true);
    Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals(contentUriOf(id), view.getData());
  }

  @Test
  public void addContactOpensTheVcardAndDeletesItOnReturn() throws Exception {
    String vcard = "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:AC/DC\r\nEND:VCARD\r\n";
    MultipartPostData.Part part = MultipartPostData.newTextPart(vcard);
    // The card goes up with type text/vcard through /copy as a CONTACT clip.
    part.contentType = "text/vcard";
    ClipWebView activity = open(clip(upload("/copy", "CONTACT", part)));
    assertTrue(shown(activity, R.id.addContactItem));
    shadowOf(activity).clickMenuItem(R.id.addContactItem);
    StubService.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
    org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(25661, started.requestCode);
    // The card is handed over as a file with type text/x-vcard; the file must hold exactly the
    // uploaded text.
    assertEquals("text/x-vcard", started.intent.getType());
    File vcf = new File(started.intent.getData().getPath());
    assertEquals(vcard, new String(java.nio.file.Files.readAllBytes(vcf.toPath()), StandardCharsets.UTF_8));
    // Returning RESULT_OK must delete the temporary file and finish the activity.
    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
    assertFalse(vcf.exists());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void deleteTrashesTheClipAndCloses() throws Exception {
    Clip clip = clip(upload("/clips", "PLAIN_TEXT", MultipartPostData.newTextPart("old note")));
    ClipWebView activity = open(clip);
    shadowOf(activity).clickMenuItem(R.id.deleteMenuItem);
    // The activity finishes at once while the trash request runs afterward, so the test polls the
    // clip's JSON until it answers 404.
    assertTrue(activity.isFinishing());
    StubService.waitFor(() -> call("/show/" + clip.getId() + "/json", null).getStatusCode() == 404);
  }

  @Test
  public void openInBrowserShowsTheViewPage() throws Exception {
    Clip clip = clip(upload("/clips", "PLAIN_TEXT", MultipartPostData.newTextPart("a link")));
    ClipWebView activity = open(clip);
    shadowOf(activity).clickMenuItem(R.id.openInBrowserItem);
    Intent browser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    // Open in browser uses the same view page URL that the WebView loads.
    assertEquals(UrlHelper.getBaseUrl() + "/show/" + clip.getId() + "/view", browser.getDataString());
  }
}
