/*
 * Runs the app's request, list, controller and search classes against a StubServer, with no
 * activity, starting and stopping the server for each test. Result records a request's final
 * status and its progress updates, and await blocks until a final callback arrives. The main test
 * is one ordered scenario: sign up and sign in, upload a text and a file, and list them through
 * OnlineClipList. It then trashes and restores the text through ClipsController, and finds it with
 * ClipSearcher. Later steps use ids from earlier ones. The other test checks MultipartPostData's
 * declared length and closing delimiter against the bytes it writes.
 */
package com.selvozo.onlinecopies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selvozo.StubService;
import com.selvozo.common.FileUtils;
import com.selvozo.common.OnlineClipList;
import com.selvozo.common.PollIntervalBroadcaster;
import com.selvozo.common.TimestampFormatter;
import com.selvozo.common.items.FileClip;
import com.selvozo.common.items.TextClip;
import com.selvozo.common.json.JsonHelper;
import com.selvozo.common.json.NetworkRequest;
import com.selvozo.common.json.ResultHandler;
import com.selvozo.common.json.UrlHelper;
import com.selvozo.common.json.UrlHelper.DownloadStatus;
import com.selvozo.common.postdata.FormPostData;
import com.selvozo.common.postdata.MultipartPostData;
import com.selvozo.common.postdata.PostData;
import com.selvozo.connection.AndroidHttpRequest;
import com.selvozo.search.ClipSearcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import stubserver.StubServer;

/**
 * The app's own request classes against the stand-in service: account, uploads, list, trash,
 * restore, search.
 */
@RunWith(RobolectricTestRunner.class)
public class ClipSyncTest {
  private StubServer server;

  @Before
  public void setUp() {
    server = StubService.start();
  }

  @After
  public void tearDown() {
    server.stop();
  }

  /** Records the last callback of a request. */
  private static final class Result implements ResultHandler {
    /**
     * status stays null until success or failure; await polls on it, so progress callbacks never
     * end the wait.
     */
    DownloadStatus status;
    NetworkRequest request;
    final List<DownloadStatus> updates = new ArrayList<>();

    @Override
    public void onSuccess(DownloadStatus s, NetworkRequest r) {
      request = r;
      status = s;
    }

    @Override
    public void onFailure(DownloadStatus s, NetworkRequest r) {
      request = r;
      status = s;
    }

    @Override
    public void onProgress(DownloadStatus s, NetworkRequest r) {
      // Every progress status is kept, so the file upload can be checked for COPYING_IN_PROGRESS.
      updates.add(s);
    }

    Result await() {
      StubService.waitFor(() -> status != null);
      return this;
    }
  }

  private static Result post(String path, PostData form) {
    Result result = new Result();
    new AndroidHttpRequest().fetchWithOptions(UrlHelper.getBaseUrl() + path, result, form);
    return result.await();
  }

  private static List<String> listIds() {
    OnlineClipList list = OnlineClipList.getInstance();
    Result result = new Result();
    // The observer is added before refresh so the result is not missed. It is removed afterward so
    // later refreshes of the shared list do not write into this Result.
    list.addObserver(result);
    list.refresh();
    result.await();
    list.removeObserver(result);
    assertEquals(DownloadStatus.OK, result.status);
    List<String> ids = new ArrayList<>();
    // ids keep the list's order, newest first, which the main test indexes into.
    for (int i = 0; i < list.size(); i++) {
      ids.add(list.getClip(i).getId());
    }
    return ids;
  }

  @Test
  public void signsUpInUploadsListsTrashesRestoresAndSearches() throws Exception {
    String email = "sync" + System.nanoTime() + "@example.com";
    StubService.signUp(email, "secret1");
    PostData credentials = new FormPostData();
    credentials.addParameter("u", email);
    credentials.addParameter("p", "secret1");
    Result signIn = post("/api/v2/auth", credentials);
    assertEquals(DownloadStatus.OK, signIn.status);
    // The auth answer is parsed as user info, and its username must equal the email used to sign
    // up.
    assertEquals(email, JsonHelper.parseUserInfo(signIn.request.getBodyText()).username);

    Result text = new Result();
    new TextClip.TextClipBuilder("Quarterly plan draft", new TimestampFormatter()).build()
        .upload(AndroidHttpRequest.getFactory(), text, new FileUtils(), "test");
    assertEquals(DownloadStatus.OK, text.await().status);

    // A temporary file holding "packing list" is uploaded as packing.txt and later downloaded to
    // compare its bytes.
    File file = File.createTempFile("notes", ".txt");
    Files.write(file.toPath(), "packing list".getBytes(StandardCharsets.UTF_8));
    Result upload = new Result();
    new FileClip(System.currentTimeMillis(), file.getPath(), "packing.txt", "text/plain", null,
        new TimestampFormatter()).upload(AndroidHttpRequest.getFactory(), upload, new FileUtils(), "test");
    assertEquals(DownloadStatus.OK, upload.await().status);
    assertTrue(upload.updates.contains(DownloadStatus.COPYING_IN_PROGRESS));

    List<String> ids = listIds();
    // Two clips, so index 0 is the file and index 1 is the text.
    assertEquals(2, ids.size());
    OnlineClipList list = OnlineClipList.getInstance();
    // Newest first: the file, complete, then the text.
    assertEquals("FILE", list.getClip(0).getPreview().type);
    // A progress of 100 shows the file's upload is complete.
    assertEquals(100, list.getClip(0).getProgress());
    assertEquals("Quarterly plan draft", list.getClip(1).getOriginal().content);
    Result download = new Result();
    new AndroidHttpRequest().fetch(UrlHelper.toAbsoluteUrl(list.getClip(0).getPreview().content), download);
    assertEquals("packing list", new String(download.await().request.getBody(), StandardCharsets.UTF_8));

    final List<Collection<String>> trashed = new ArrayList<>();
    final List<Collection<String>> restored = new ArrayList<>();
    ClipsListener listener = new ClipsListener() {
      @Override
      public void onUpdateStarted() {
      }

      @Override
      public void onTrashed(Collection<String> clipIds, Collection<String> errors) {
        trashed.add(clipIds);
        assertTrue(errors.isEmpty());
      }

      @Override
      public void onRestored(Collection<String> clipIds) {
        restored.add(clipIds);
      }
    };
    ClipsController controller = ClipsController.getInstance();
    controller.addListener(listener);
    try {
      // Trashing the text, ids.get(1), must leave only the file, ids.get(0), in the list.
      controller.trashClips(Collections.singletonList(ids.get(1)));
      StubService.waitFor(() -> !trashed.isEmpty());
      assertEquals(Collections.singletonList(ids.get(1)), new ArrayList<>(trashed.get(0)));
      assertEquals(Collections.singletonList(ids.get(0)), listIds());

      // What the snackbar's undo runs.
      new Thread(controller.new RestoreTask(controller.pendingClips)).start();
      StubService.waitFor(() -> !restored.isEmpty());
      assertEquals(Collections.singletonList(ids.get(1)), new ArrayList<>(restored.get(0)));
      assertEquals(ids, listIds());
    } finally {
      // The controller is shared through getInstance, so the listener is removed even when an
      // assertion fails.
      controller.removeListener(listener);
    }

    ClipSearcher searcher = new ClipSearcher(AndroidHttpRequest.getFactory(), new PollIntervalBroadcaster());
    // The lower-case query must find "Quarterly plan draft" and nothing else.
    searcher.search("quarterly");
    StubService.waitFor(() -> searcher.getClipCount() > 0);
    assertEquals(1, searcher.getClipCount());
    assertEquals(ids.get(1), searcher.getClip(0).getId());
  }

  /** The app's multipart body is as long as it says and closes with the delimiter it names. */
  @Test
  public void aMultipartBodyHasItsLengthAndClosingDelimiter() throws Exception {
    MultipartPostData whole = new MultipartPostData();
    whole.addParameter("type", "PLAIN_TEXT");
    whole.addParameter("content", "whole");
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    whole.writeTo(bytes);
    // The declared content length must equal the number of bytes actually written.
    assertEquals(whole.getContentLength(), bytes.size());
    // The boundary is whatever follows boundary= in the content type, and the body must end with
    // CRLF, --, the boundary, --, CRLF.
    String boundary = whole.getContentType().replaceAll(".*boundary=", "");
    assertTrue(new String(bytes.toByteArray(), StandardCharsets.UTF_8).endsWith("\r\n--" + boundary + "--\r\n"));
  }
}
