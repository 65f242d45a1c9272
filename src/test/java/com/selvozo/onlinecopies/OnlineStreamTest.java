/*
 * Drives the online clip stream screen against a StubServer under Robolectric, checking list
 * loading, paging, status views, sign-out, trash and undo, and the guide, alert and menu actions.
 * Each test signs up a fresh account and uploads its clips over HTTP through upload(), then opens
 * the activity with open() and polls with StubService.waitFor until the asynchronous answers reach
 * the views. card() forces a layout so list children exist, and title() reads the adapter's model
 * instead of views. Private fields of the list, the clip list singleton and SwipeRefreshLayout are
 * reached by reflection to trigger gestures and to read loading state. After each test, the
 * activity, if one was opened, is torn down and whatever server is current is stopped.
 */
package com.selvozo.onlinecopies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.method.LinkMovementMethod;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selvozo.StubService;
import com.selvozo.app.R;
import com.selvozo.app.view.OnlineStreamActivity;
import com.selvozo.app.view.PopupActionStreamActivity;
import com.selvozo.common.OnlineClipList;
import com.selvozo.common.json.AbstractOnlineClipList;
import com.selvozo.common.json.NetworkRequest;
import com.selvozo.common.json.PostingHelper;
import com.selvozo.common.json.ResultHandler;
import com.selvozo.common.json.SyncRequest;
import com.selvozo.common.json.UrlHelper;
import com.selvozo.common.postdata.MultipartPostData;
import com.selvozo.auth.AuthActivity;
import com.selvozo.connection.AndroidHttpRequest;
import com.selvozo.connection.CookieUtils;
import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.network.impl.ZendeskConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.StubServer;

/** The online stream, driven as a signed-in user with clips on the stand-in service. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OnlineStreamTest {
  /**
   * Reassigned by tests that stop and restart the service, so stop() always stops the server that
   * is current at the end.
   */
  private StubServer server;
  /**
   * Stays null until open() runs; stop() checks it because some tests never open the screen.
   */
  private ActivityController<OnlineStreamActivity> screen;
  private OnlineCopiesFragment fragment;

  @Before
  public void signIn() {
    // The service must be running before signUp, because signing up is itself a request to it.
    server = StubService.start();
    // The random eight-character suffix gives every test an account of its own, so clips from one
    // test never show up in another.
    StubService.signUp("stream" + UUID.randomUUID().toString().substring(0, 8) + "@example.com", "secret");
  }

  @After
  public void stop() {
    if (screen != null) {
      screen.pause().stop().destroy();
    }
    server.stop();
  }

  /** Uploads a clip through the app's own post fields, as the app's upload does. */
  static String upload(String type, String title, String text, byte[] file) {
    // (?s) lets .* run across line breaks, and the greedy prefix makes this keep the last "uid"
    // value in the body. For example, {"uid":"ab12"} gives ab12. When there is no match, as with a
    // "failed ..." body, replaceAll returns the body unchanged.
    return upload(type, title, text, file, new MultipartPostData()).replaceAll("(?s).*\"uid\"\\s*:\\s*\"([^\"]+)\".*", "$1");
  }

  /**
   * Takes a post the caller may already have filled, so a test can add extra parameters before the
   * clip fields go in.
   */
  static String upload(String type, String title, String text, byte[] file, MultipartPostData post) {
    PostingHelper.addCopyFields(post, title, type, "{}", null, "test");
    // A null file sends the text as a plain "content" parameter. Otherwise the bytes go as a file
    // part under the same field name.
    if (file == null) {
      post.addParameter("content", text);
    } else {
      MultipartPostData.Part part = MultipartPostData.ByteArrayPart.wrap(file);
      part.fieldName = "content";
      part.contentType = "image/png";
      part.fileName = "pic.png";
      post.addPart(part);
    }
    // The fetch answers on another thread, so the answer is handed over through an AtomicReference
    // and polled until it is set. A failure sets "failed <status>", so the wait always ends.
    final AtomicReference<String> body = new AtomicReference<>();
    new AndroidHttpRequest().fetchWithOptions(UrlHelper.getBaseUrl() + "/clips", keep(body), post);
    StubService.waitFor(() -> body.get() != null);
    return body.get();
  }

  private ListView open() {
    // setup() drives create, start and resume, so the fragment and its first fetch already exist
    // when this returns.
    screen = Robolectric.buildActivity(OnlineStreamActivity.class).setup();
    // The cast assumes the stream fragment is the one in the content container. Any other fragment
    // there throws ClassCastException.
    fragment = (OnlineCopiesFragment) screen.get().getSupportFragmentManager()
        .findFragmentById(android.R.id.content);
    return fragment.getListView();
  }

  private View card(ListView list, int position) {
    // Under Robolectric a ListView has no children until it is measured and laid out. A 720 by
    // 4000 box is tall enough for every card these tests create.
    list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 720, 4000);
    // Children are indexed from the first visible row, so the adapter position is shifted by
    // getFirstVisiblePosition.
    return list.getChildAt(position - list.getFirstVisiblePosition());
  }

  private static String text(View card, int id) {
    return ((TextView) card.findViewById(id)).getText().toString();
  }

  /**
   * Decoded once and sent as the file bytes of picture uploads with content type image/png.
   */
  private static final byte[] PNG = java.util.Base64.getDecoder().decode(
      "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==");

  @Test
  public void cardsShowNewestFirstWithTypeColoursAndPictureThumbnailAndOpenDetails() {
    // Uploaded oldest to newest, so the newest-first list puts the picture at position 0 and the
    // note at position 2.
    upload("PLAIN_TEXT", "A note", "hello there", null);
    upload("URL", "A link", "https://example.org/", null);
    String picture = upload("PICTURE", "A photo", null, PNG);
    ListView list = open();
    StubService.waitFor(() -> list.getAdapter().getCount() == 3);
    // The picture reaches the view that asked for it, without a second bind.
    ImageView thumbnail = (ImageView) list.getChildAt(0).findViewById(R.id.thumbnail);
    // The thumbnail arrives asynchronously. Polling the view taken before any relayout proves the
    // bitmap lands on that same view.
    StubService.waitFor(() -> thumbnail.getDrawable() instanceof BitmapDrawable);

    View first = card(list, 0);
    assertEquals("A photo", text(first, R.id.title));
    assertEquals("Picture", text(first, R.id.type));
    assertTrue(text(first, R.id.date).length() > 0);
    assertEquals(View.VISIBLE, first.findViewById(R.id.thumbnail).getVisibility());
    View link = card(list, 1);
    assertEquals("A link", text(link, R.id.title));
    assertEquals("Link", text(link, R.id.type));
    View note = card(list, 2);
    assertEquals("Text", text(note, R.id.type));
    assertEquals(View.GONE, note.findViewById(R.id.thumbnail).getVisibility());
    // A text card's left strip must be a ColorDrawable holding exactly this colour.
    assertEquals(0xFF1565C0, ((ColorDrawable) ((ImageView) note.findViewById(R.id.leftColour))
        .getDrawable()).getColor());
    // The link card's type badge and the text card's type badge must have different background
    // colours.
    assertNotEquals(((GradientDrawable) link.findViewById(R.id.typeArea).getBackground()).getColor().getDefaultColor(),
        ((GradientDrawable) note.findViewById(R.id.typeArea).getBackground()).getColor().getDefaultColor());

    list.performItemClick(first, 0, 0);
    // The details screen is started for a result, so it is taken from the for-result queue, and
    // its clipId extra must equal the uid the upload returned.
    Intent details = Shadows.shadowOf(screen.get()).getNextStartedActivityForResult().intent;
    assertEquals(ClipWebView.class.getName(), details.getComponent().getClassName());
    assertEquals(picture, details.getStringExtra("clipId"));
  }

  /** Keeps the answer's text, or "failed" and the status. */
  private static ResultHandler keep(final AtomicReference<String> body) {
    // Only success or failure sets the body, and progress callbacks are ignored, so waiters wait
    // for a final answer.
    return new ResultHandler() {
      @Override
      public void onSuccess(UrlHelper.DownloadStatus status, NetworkRequest request) {
        body.set(request.getBodyText());
      }

      @Override
      public void onFailure(UrlHelper.DownloadStatus status, NetworkRequest request) {
        body.set("failed " + status);
      }

      @Override
      public void onProgress(UrlHelper.DownloadStatus status, NetworkRequest request) {
      }
    };
  }

  private static String get(String path) {
    final AtomicReference<String> body = new AtomicReference<>();
    // Returns the response body, or "failed <status>" when the request fails.
    new AndroidHttpRequest().fetch(UrlHelper.getBaseUrl() + path, keep(body));
    StubService.waitFor(() -> body.get() != null);
    return body.get();
  }

  private String title(int position) {
    // Reads the adapter's model instead of a view, so it works for positions that are not laid
    // out, such as 12.
    return fragment.controller.adapter.getClip(position).getPreview().title;
  }

  private void pull() throws Exception {
    // The pull gesture cannot be simulated here, so the private listener is called directly. If
    // the support library renames mListener, this throws NoSuchFieldException.
    Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
    listener.setAccessible(true);
    ((SwipeRefreshLayout.OnRefreshListener) listener.get(screen.get().findViewById(R.id.swipeRefreshLayout))).onRefresh();
  }

  /** Whether the screen started the activity (for a result or not), skipping other intents. */
  private boolean started(Class<?> activity) {
    // Consumes started intents until one matches or the queue is empty. Intents skipped on the way
    // are lost to later checks.
    for (Intent i; (i = Shadows.shadowOf(screen.get()).getNextStartedActivity()) != null; ) {
      if (i.getComponent() != null && activity.getName().equals(i.getComponent().getClassName())) {
        return true;
      }
    }
    return false;
  }

  private boolean shown(int id) {
    return screen.get().findViewById(id).getVisibility() == View.VISIBLE;
  }

  @Test
  public void pullBringsTheNewestAndScrollingToTheEndLoadsTheNextTen() throws Exception {
    ListView list = open();
    // A new account has no clips, so the empty view comes first. The twelve uploads are not seen
    // until the pull.
    StubService.waitFor(() -> shown(R.id.emptyListLayout));
    for (int i = 1; i <= 12; i++) {
      upload("PLAIN_TEXT", "note " + i, "text " + i, null);
    }
    pull();
    // One page holds 10 clips, so of the 12 notes only notes 12 through 3 load.
    StubService.waitFor(() -> list.getAdapter().getCount() == 10);
    assertEquals("note 12", title(0));
    upload("URL", "fresh", "https://example.org/fresh", null);
    pull();
    // After "fresh" the service holds 13 clips, and the pull puts the newest at the top.
    StubService.waitFor(() -> "fresh".equals(title(0)));

    // Laying out all rows reaches the end of the list, which shows the footer and requests the
    // next page. That page adds notes 2 and 1 to make 13 rows, and the footer goes once nothing is
    // left.
    card(list, 0);
    assertEquals(1, list.getFooterViewsCount());
    StubService.waitFor(() -> list.getAdapter().getCount() == 13);
    assertEquals("note 1", title(12));
    assertEquals(0, list.getFooterViewsCount());
  }

  /** Whether the clip list's own first-page fetch (fetchNewer, on its thread) is still running. */
  private static boolean fetchingNewer() {
    try {
      // newerLoading is private, so it is read by reflection. If the field is renamed, the test
      // fails with an AssertionError instead of hanging.
      Field loading = AbstractOnlineClipList.class.getDeclaredField("newerLoading");
      loading.setAccessible(true);
      return loading.getBoolean(OnlineClipList.getInstance());
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  @Test
  public void statusViewsShowEmptyNotFoundInvalidAndUnableToConnect() {
    open();
    StubService.waitFor(() -> shown(R.id.emptyListLayout));
    String base = server.getBaseUrl();
    AtomicInteger notFound = new AtomicInteger();
    ResultHandler counter = new ResultHandler() {
      @Override
      public void onSuccess(UrlHelper.DownloadStatus status, NetworkRequest request) {
      }

      @Override
      public void onFailure(UrlHelper.DownloadStatus status, NetworkRequest request) {
        if (status == UrlHelper.DownloadStatus.PAGE_NOT_FOUND) {
          notFound.incrementAndGet();
        }
      }

      @Override
      public void onProgress(UrlHelper.DownloadStatus status, NetworkRequest request) {
      }
    };
    // Counts PAGE_NOT_FOUND failures through the singleton's observers. It is removed again before
    // the later steps, so those steps' failures are not counted.
    OnlineClipList.getInstance().addObserver(counter);

    // Every request path is appended to this base, so each request now goes to an address under
    // /gone and fails with a 404.
    System.setProperty("com.selvozo.baseUrl", base + "/gone");
    Shadows.shadowOf(screen.get()).clickMenuItem(R.id.updateMenuItem);
    // A 404 makes the list fetch the first page again on a thread of its own, and so does Retry: wait
    // for those answers too, or one lands late on a later step's view.
    StubService.waitFor(() -> notFound.get() == 2 && !fetchingNewer());
    assertTrue(shown(R.id.warningView));
    assertEquals(screen.get().getString(R.string.page_not_found), text(screen.get().findViewById(R.id.warningView), R.id.warningText));
    // Retry must send the list's update-head broadcast, whatever receives it.
    screen.get().findViewById(R.id.warningButton).performClick();
    assertTrue(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
        .anyMatch(i -> "com.selvozo.onlinecopies.onlinecliplist.updatehead".equals(i.getAction())));
    // The list (a singleton) hears the broadcast only if it registered in this test's application.
    int retried = Shadows.shadowOf(RuntimeEnvironment.getApplication())
        .hasReceiverForIntent(new Intent("com.selvozo.onlinecopies.onlinecliplist.updatehead")) ? 1 : 0;
    // Expects the two earlier failures, plus one more only when the list's receiver is registered
    // in this application.
    StubService.waitFor(() -> notFound.get() == 2 + retried && !fetchingNewer());
    OnlineClipList.getInstance().removeObserver(counter);

    // The trailing "?" turns each request path into a query on the guide page. Its answer is not
    // what the list can parse, so the warning shows invalid_response.
    System.setProperty("com.selvozo.baseUrl", base + "/support/guides/how-to-copy?");
    Shadows.shadowOf(screen.get()).clickMenuItem(R.id.updateMenuItem);
    StubService.waitFor(() -> screen.get().getString(R.string.invalid_response).equals(
        text(screen.get().findViewById(R.id.warningView), R.id.warningText)));

    System.setProperty("com.selvozo.baseUrl", base);
    // With the base restored but the server stopped, the connection itself fails, which shows the
    // connection warning.
    server.stop();
    Shadows.shadowOf(screen.get()).clickMenuItem(R.id.updateMenuItem);
    StubService.waitFor(() -> shown(R.id.connectionWarning));
    assertEquals(screen.get().getString(R.string.unable_to_connect), text(screen.get().findViewById(R.id.warningView), R.id.warningText));
    screen.get().findViewById(R.id.warningButton).performClick();
    // In this state the warning button opens the wireless settings.
    assertEquals(Settings.ACTION_WIRELESS_SETTINGS, Shadows.shadowOf(screen.get()).getNextStartedActivity().getAction());
    screen.get().findViewById(R.id.refreshButton).performClick();
    SwipeRefreshLayout spinner = screen.get().findViewById(R.id.swipeRefreshLayout);
    // The refresh button sets the spinner at once, and it clears when the failing fetch ends.
    assertTrue(spinner.isRefreshing());
    StubService.waitFor(() -> !spinner.isRefreshing());
    // Port 0 starts the new server on any free port. It only exists so stop() has a running server
    // to stop.
    server = StubServer.start(0);
  }

  @Test
  public void lostSessionLogsOutAsksForSignInAndLoadsAgainOnOk() throws Exception {
    AtomicReference<Throwable> crash = new AtomicReference<>(); // on a phone it ends the app
    Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
    // Exceptions thrown on background threads are caught here instead of ending the test run. The
    // previous handler is restored before the assertion, so a failed check does not leave this one
    // installed.
    Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash.set(e));
    upload("PLAIN_TEXT", "mine", "mine", null);
    ListView list = open();
    StubService.waitFor(() -> list.getAdapter().getCount() == 1);
    server.stop();
    // The new server knows no sessions, and the base URL is pointed at its new port, so the next
    // pull meets a lost session.
    server = StubServer.start(0); // the service forgot every session
    System.setProperty("com.selvozo.baseUrl", server.getBaseUrl());
    pull();
    StubService.waitFor(() -> shown(R.id.notLoggedInLayout));
    // Losing the session clears the list, shows the signed-out layout and starts sign-in.
    assertEquals(0, list.getAdapter().getCount());
    assertTrue(started(AuthActivity.class));
    Thread.setDefaultUncaughtExceptionHandler(before);
    assertEquals(null, crash.get()); // the service's relative redirect to its login page is followed

    StubService.signUp("again" + UUID.randomUUID().toString().substring(0, 8) + "@example.com", "secret");
    upload("URL", "after sign-in", "https://example.org/", null);
    // Answering the sign-in request with RESULT_OK must make the screen load again, and only the
    // new account's single clip comes back.
    Shadows.shadowOf(screen.get()).receiveResult(new Intent(screen.get(), AuthActivity.class), Activity.RESULT_OK, null);
    StubService.waitFor(() -> list.getAdapter().getCount() == 1 && "after sign-in".equals(title(0)));
  }

  @Test
  public void aReloadWhileTheClipsAfterTheFirstPageAreFetchedAgainKeepsTheNewestFirst() throws Exception {
    for (int i = 1; i <= 13; i++) {
      upload("PLAIN_TEXT", "note " + i, "text " + i, null);
    }
    ListView list = open();
    StubService.waitFor(() -> list.getAdapter().getCount() == 10);
    // Laying out the cards reaches the end of the 10-clip page, which loads the other three.
    card(list, 0);
    StubService.waitFor(() -> list.getAdapter().getCount() == 13);
    // Once a pull has the first page in, the service holds its answers: the three clips after it are
    // being fetched again when the user reloads the list.
    AtomicBoolean armed = new AtomicBoolean(true);
    CountDownLatch held = new CountDownLatch(1), release = new CountDownLatch(1);
    OnlineClipList.getInstance().addObserver(new ResultHandler() {
      @Override
      public void onSuccess(UrlHelper.DownloadStatus status, NetworkRequest request) {
        if (request != null && request.getUrl().endsWith("/paste/first/10") && armed.getAndSet(false)) {
          new Thread(() -> {
            synchronized (server) {
              held.countDown();
              try {
                release.await();
              } catch (InterruptedException e) {
              }
            }
          }).start();
          try {
            held.await();
          } catch (InterruptedException e) {
            throw new AssertionError(e);
          }
        }
      }

      @Override
      public void onFailure(UrlHelper.DownloadStatus status, NetworkRequest request) {
      }

      @Override
      public void onProgress(UrlHelper.DownloadStatus status, NetworkRequest request) {
      }
    });
    pull();
    // Waits at least half a second after the hold starts, so the refetch of the three later clips
    // is pending before the reload is requested.
    long until = System.currentTimeMillis() + 500;
    StubService.waitFor(() -> held.getCount() == 0 && System.currentTimeMillis() > until);
    // The reload is requested while the service still holds its answers, and release then lets
    // both the held answers and the reload's answers through.
    Shadows.shadowOf(screen.get()).clickMenuItem(R.id.updateMenuItem);
    release.countDown();
    // Gives the released answers time to arrive before polling. Otherwise the old 13-row state
    // would satisfy the poll at once.
    Thread.sleep(300);
    StubService.waitFor(() -> !fetchingNewer() && list.getAdapter().getCount() >= 10);
    // However the answers interleave, the newest clips must stay on top.
    assertEquals("note 13", title(0));
    assertEquals("note 12", title(1));
  }

  @Test
  public void aWaitForAnAnswerKeepsTheWaitingThreadsInterrupt() {
    AtomicReference<Boolean> interrupted = new AtomicReference<>();
    new Thread(() -> {
      SyncRequest waiter = new SyncRequest();
      SyncRequest.SyncResultHandler capture = new SyncRequest.SyncResultHandler(waiter);
      new AndroidHttpRequest().fetch(UrlHelper.getBaseUrl() + "/paste/first/10", capture);
      // The interrupt is set before the wait. The wait may end early, but the assertion only
      // checks that the flag is still set afterwards, and the outcome goes through an
      // AtomicReference so the test thread sees it.
      Thread.currentThread().interrupt();
      waiter.waitForResponse(capture);
      interrupted.set(Thread.currentThread().isInterrupted());
    }).start();
    StubService.waitFor(() -> interrupted.get() != null);
    assertTrue(interrupted.get());
  }

  private View snackbar(int id) {
    return screen.get().findViewById(id);
  }

  private static int listed() {
    // split with limit -1 keeps trailing empty pieces, so n occurrences of "uid" give n+1 pieces.
    // For example, two clips give three pieces, which counts as 2. A failure body has no "uid" and
    // counts as 0, and at most the first page of 10 is counted.
    return get("/paste/first/10").split("\"uid\"", -1).length - 1;
  }

  @Test
  public void trashedCardsGoUndoRestoresThemAndAFailedRestoreSaysSo() throws Exception {
    upload("PLAIN_TEXT", "one", "one", null);
    upload("PLAIN_TEXT", "two", "two", null);
    upload("PLAIN_TEXT", "three", "three", null);
    ListView list = open();
    StubService.waitFor(() -> list.getAdapter().getCount() == 3);
    // Checking items starts the list's multi-choice action mode. Both the mode and its callback
    // are private AbsListView fields, read by reflection to press the trash item.
    list.setItemChecked(0, true);
    list.setItemChecked(1, true);
    Field modeField = AbsListView.class.getDeclaredField("mChoiceActionMode");
    modeField.setAccessible(true);
    ActionMode mode = (ActionMode) modeField.get(list);
    // With two items checked, the action mode title is the two-item plural of clipsSelected.
    assertEquals(screen.get().getResources().getQuantityString(R.plurals.clipsSelected, 2, 2), mode.getTitle().toString());
    Field callback = AbsListView.class.getDeclaredField("mMultiChoiceModeCallback");
    callback.setAccessible(true);
    ((ActionMode.Callback) callback.get(list)).onActionItemClicked(mode, mode.getMenu().findItem(R.id.trashClips));
    // The snackbar appears once the trash request has answered. "one" is the oldest clip and was
    // not selected, so it stays, and it shows no selection highlight.
    StubService.waitFor(() -> snackbar(R.id.snackbar_text) != null);
    assertEquals(1, list.getAdapter().getCount());
    assertEquals("one", title(0));
    assertFalse(card(list, 0).isActivated());
    assertEquals(1, listed());

    // Undo restores both trashed clips, both in the list and on the service.
    snackbar(R.id.snackbar_action).performClick();
    StubService.waitFor(() -> list.getAdapter().getCount() == 3);
    assertEquals(3, listed());

    list.setItemChecked(0, true);
    ActionMode again = (ActionMode) modeField.get(list);
    ((ActionMode.Callback) callback.get(list)).onActionItemClicked(again, again.getMenu().findItem(R.id.trashClips));
    // Waits until the service really holds 2 clips before stopping it, so the undo is what fails
    // and not the trash.
    StubService.waitFor(() -> snackbar(R.id.snackbar_action) != null && listed() == 2);
    server.stop();
    snackbar(R.id.snackbar_action).performClick();
    StubService.waitFor(() -> ShadowToast.getLatestToast() != null);
    // The toast text is the one-item plural of clipsRestoreFailed.
    assertEquals(screen.get().getResources().getQuantityString(R.plurals.clipsRestoreFailed, 1),
        ShadowToast.getTextOfLatestToast());
    // Restarted only so stop() has a running server to stop.
    server = StubServer.start(0);
  }

  @Test
  public void menuUpdatesShowsWebappInfoAndHowToCopyAndLogsOutOnServerAndDevice() {
    upload("PLAIN_TEXT", "old", "old", null);
    ListView list = open();
    StubService.waitFor(() -> list.getAdapter().getCount() == 1);
    // Uploaded after the list has loaded, so only the reload brings it in.
    upload("PLAIN_TEXT", "new", "new", null);
    ShadowActivity shadow = Shadows.shadowOf(screen.get());
    // The card is laid out before the reload, so the touch below lands on a row the reload may be
    // replacing.
    View old = card(list, 0);
    shadow.clickMenuItem(R.id.updateMenuItem);
    // A tap on a card while the list reloads does not crash.
    list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, old.getTop() + 10, 0));
    list.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 100, old.getTop() + 10, 0));
    StubService.waitFor(() -> list.getAdapter().getCount() == 2 && "new".equals(title(0)));

    shadow.clickMenuItem(R.id.webappMenuItem);
    Dialog info = ShadowDialog.getLatestDialog();
    assertTrue(info.isShowing());
    // Links in the webapp info dialog's message must be clickable.
    assertTrue(((TextView) info.findViewById(android.R.id.message)).getMovementMethod() instanceof LinkMovementMethod);
    info.dismiss();
    shadow.clickMenuItem(R.id.howToCopyMenuItem);
    assertEquals(UrlHelper.getBaseUrl() + "/support/guides/how-to-copy",
        shadow.getNextStartedActivity().getDataString());

    // The ac cookie value is kept before logout, so the service can be asked afterwards whether it
    // still accepts it.
    String ac = CookieUtils.getCookieValue(UrlHelper.getBaseUrl(), "ac");
    shadow.clickMenuItem(R.id.logoutMenuItem);
    StubService.waitFor(() -> shown(R.id.notLoggedInLayout));
    assertEquals(0, list.getAdapter().getCount());
    // Logging out clears every cookie on the device and resets ZendeskConfig's identity to
    // anonymous.
    assertTrue(CookieUtils.getCookieStore().getCookies().isEmpty());
    assertTrue(ZendeskConfig.INSTANCE.getIdentity() instanceof AnonymousIdentity);
    // Asking the service with the old value must fail, which shows the logout reached the server
    // as well.
    assertTrue(get("/api/v2/userinfo?ac=" + ac).startsWith("failed"));

    screen.get().findViewById(R.id.loginButton).performClick();
    StubService.waitFor(() -> started(AuthActivity.class));
  }

  @Test
  public void guideShowsUntilClosedAndLearnMoreOpensIt() {
    open();
    assertTrue(shown(R.id.getStartedLayout));
    screen.get().findViewById(R.id.getStartedLearnMore).performClick();
    assertTrue(Shadows.shadowOf(screen.get()).getNextStartedActivity().getDataString()
        .endsWith("/support/guides/how-to-copy"));
    screen.get().findViewById(R.id.getStartedCloseButton).performClick();
    assertFalse(shown(R.id.getStartedLayout));
    // Recreating the activity must keep the guide closed, so that choice lasts beyond a single
    // activity.
    screen.pause().stop().destroy();
    open();
    assertFalse(shown(R.id.getStartedLayout));
  }

  @Test
  public void alertShowsOnceTheGuideIsClosedItsActionAnswersAndCloseHidesIt() {
    open();
    screen.get().findViewById(R.id.getStartedCloseButton).performClick();
    // The alert does not appear in the same visit that closed the guide, only after the screen
    // starts and resumes again.
    assertFalse(shown(R.id.alertContainer));
    screen.pause().stop().start().resume();
    StubService.waitFor(() -> shown(R.id.alertContainer));
    View alert = screen.get().findViewById(R.id.alertContainer);
    assertEquals("Welcome to your online clipboard", text(alert, R.id.alertText));
    assertEquals("Everything you copy shows up here, on every device you sign in on.", text(alert, R.id.alertSubText));
    assertTrue(shown(R.id.alertImage));
    assertEquals("Got it", text(alert, R.id.alertActionButton));
    alert.findViewById(R.id.alertActionButton).performClick();
    // The thanks toast is set asynchronously, so it is polled for.
    StubService.waitFor(() -> "Thanks, we won't show this again.".equals(ShadowToast.getTextOfLatestToast()));
    alert.findViewById(R.id.alertCloseButton).performClick();
    assertFalse(shown(R.id.alertContainer));
  }

  @Test
  public void aPartialUploadShowsProgressUntilItsUpdateBroadcastFindsItComplete() throws Exception {
    MultipartPostData post = new MultipartPostData();
    // These parameters are added before upload() adds the clip fields, and the service's answer
    // then carries a putUrl beside the uid.
    post.addParameter("p", "1");
    post.addParameter("filename", "pic.png");
    post.addParameter("mimetype", "image/png");
    String doc = upload("PICTURE", "uploading", null, PNG, post);
    String id = doc.replaceAll("(?s).*\"uid\"\\s*:\\s*\"([^\"]+)\".*", "$1");
    String putUrl = doc.replaceAll("(?s).*\"putUrl\"\\s*:\\s*\"([^\"]+)\".*", "$1");
    ListView list = open();
    StubService.waitFor(() -> list.getAdapter().getCount() == 1);
    // The clip is not complete yet, so its card shows a progress bar.
    assertEquals(View.VISIBLE, card(list, 0).findViewById(R.id.progressBar).getVisibility());

    HttpURLConnection put = (HttpURLConnection) new URL(server.getBaseUrl() + putUrl).openConnection();
    put.setRequestMethod("PUT");
    put.setDoOutput(true);
    put.setRequestProperty("Content-Type", "image/png");
    // The picture bytes are sent by PUT to the putUrl the service returned. The 200 answer shows
    // the content arrived before the update broadcast is sent.
    put.getOutputStream().write(PNG);
    assertEquals(200, put.getResponseCode());
    // A broadcast naming the clip id makes the list fetch that clip again and find it complete.
    RuntimeEnvironment.getApplication().sendBroadcast(
        new Intent("com.selvozo.onlinecopies.PartialUploadCliplistUpdater.ClipUpdateBroadcast").putExtra("clipId", id));
    StubService.waitFor(() -> card(list, 0).findViewById(R.id.progressBar).getVisibility() == View.GONE);
  }

  @Test
  public void floatingButtonOpensTheActionStream() {
    open();
    screen.get().findViewById(R.id.phoneHistoryButton).performClick();
    assertEquals(PopupActionStreamActivity.class.getName(),
        Shadows.shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
  }
}
