/*
 * Test helpers meant to be used together: start brings up a StubServer and sets the
 * com.selvozo.baseUrl system property to its base URL, signUp posts the registration form through
 * AndroidHttpRequest, and waitFor drives Robolectric's main looper until the asynchronous answer
 * arrives. start must come before signUp, whose URL is built from UrlHelper.getBaseUrl.
 */
package com.selvozo;

import android.os.Looper;

import com.selvozo.common.json.NetworkRequest;
import com.selvozo.common.json.ResultHandler;
import com.selvozo.common.json.UrlHelper;
import com.selvozo.common.postdata.FormPostData;
import com.selvozo.common.postdata.PostData;
import com.selvozo.connection.AndroidHttpRequest;

import org.robolectric.Shadows;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * For tests: the stubs/ service on 127.0.0.1 with the app's base URL pointed at it, a wait that runs
 * the main looper while the app's requests finish, and a sign-up through the app's own request class
 * (so the session cookies land in the app's cookie store).
 */
public final class StubService {
  private StubService() {
  }

  public static StubServer start() {
    StubServer server = StubServer.start(0);
    System.setProperty("com.selvozo.baseUrl", server.getBaseUrl());
    return server;
  }

  /** Runs the main looper until the condition holds; fails after thirty seconds. */
  public static void waitFor(BooleanSupplier condition) {
    // The condition is checked before the deadline in each round, so one already true never times
    // out.
    long end = System.currentTimeMillis() + 30000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting");
      }
      // Idling runs the callbacks queued on the main looper, and the short sleep gives work on
      // other threads time to post more.
      Shadows.shadowOf(Looper.getMainLooper()).idle();
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    // One last idle runs what the finishing work posted in the round that made the condition true.
    Shadows.shadowOf(Looper.getMainLooper()).idle();
  }

  /** Registers the account through the app's request, which signs it in; returns the answer. */
  public static NetworkRequest signUp(String email, String password) {
    PostData form = new FormPostData();
    form.addParameter("email", email);
    // The display name is the part before the at sign; an email without one makes substring throw.
    form.addParameter("name", email.substring(0, email.indexOf('@')));
    form.addParameter("p", password);
    // An AtomicReference carries the result out of the callback, which may run on another thread.
    final AtomicReference<NetworkRequest> answer = new AtomicReference<>();
    new AndroidHttpRequest().fetchWithOptions(UrlHelper.getBaseUrl() + "/api/v2/register",
        new ResultHandler() {
          @Override
          public void onFailure(UrlHelper.DownloadStatus status, NetworkRequest request) {
            throw new AssertionError("sign-up failed: " + status);
          }

          @Override
          public void onProgress(UrlHelper.DownloadStatus status, NetworkRequest request) {
          }

          @Override
          public void onSuccess(UrlHelper.DownloadStatus status, NetworkRequest request) {
            answer.set(request);
          }
        }, form);
    waitFor(() -> answer.get() != null);
    return answer.get();
  }
}
