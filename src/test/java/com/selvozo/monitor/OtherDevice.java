/*
 * A second client of the same account for tests, built on plain HttpURLConnection against the
 * address from UrlHelper. The constructor signs in and keeps the ac cookie. post, show, trash and
 * putPicture then send that cookie through open and check each reply through read. The static push
 * method plays a push message into the listener service and delivers the start intent it produces
 * to a running CopyCopyService.
 */
package com.selvozo.monitor;

import com.selvozo.common.json.UrlHelper;

import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** For tests: another device of the same account, talking plain HTTP to the stand-in service. */
final class OtherDevice {
  /**
   * Holds the value of the ac session cookie, or null when the sign-in reply set none; open only
   * sends a cookie when this is set.
   */
  private final String ac;

  /** Signs in with its own session. */
  OtherDevice(String email, String password) throws IOException {
    HttpURLConnection c = open("/api/v2/auth", "POST", null);
    c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    // The form has two fields, u for the email and p for the password.
    write(c, ("u=" + URLEncoder.encode(email, "UTF-8") + "&p=" + password).getBytes(StandardCharsets.UTF_8));
    read(c);
    String ac = null;
    // The scan starts at header index 1 because HttpURLConnection reports the status line at index
    // 0. A header value starting with "ac=" yields the text between "=" and the first ";".
    for (int i = 1; c.getHeaderFieldKey(i) != null; i++) {
      String h = c.getHeaderField(i);
      if (h.startsWith("ac=")) ac = h.substring(3, h.indexOf(';'));
    }
    this.ac = ac;
  }

  /** Posts a clip to /clips or /copy from name/value pairs (type, content, p...); returns its JSON. */
  JSONObject post(String path, String... fields) throws Exception {
    StringBuilder body = new StringBuilder();
    // fields alternate name and value, so an odd count throws. Each pair becomes one multipart
    // part under the boundary "b", and "--b--" closes the body.
    for (int i = 0; i < fields.length; i += 2) {
      body.append("--b\r\nContent-Disposition: form-data; name=\"").append(fields[i]).append("\"\r\n\r\n")
          .append(fields[i + 1]).append("\r\n");
    }
    body.append("--b--\r\n");
    HttpURLConnection c = open(path, "POST", "multipart/form-data; boundary=b");
    write(c, body.toString().getBytes(StandardCharsets.UTF_8));
    // Only the reply's "clip" object is returned; other top-level keys are dropped.
    return new JSONObject(read(c)).getJSONObject("clip");
  }

  /** The clip's JSON as the service shows it now. */
  JSONObject show(String uid) throws Exception {
    return new JSONObject(read(open("/show/" + uid + "/json", "GET", null))).getJSONObject("clip");
  }

  /** Moves a clip to the trash. */
  void trash(String uid) throws IOException {
    HttpURLConnection c = open("/trash/" + uid, "POST", null);
    // An empty body still has to be written, because the request is sent once the output stream is
    // closed.
    write(c, new byte[0]);
    read(c);
  }

  /** Finishes a partial upload at its putUrl with a PNG picture (the service's own icon). */
  void putPicture(String putUrl) throws IOException {
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    // The icon is fetched without a cookie and used only as real PNG bytes to finish the upload.
    new URL(UrlHelper.getBaseUrl() + "/icons/PICTURE.png").openStream().transferTo(png);
    // putUrl is treated as a path and appended to the base address, like every other call here.
    HttpURLConnection c = open(putUrl, "PUT", "image/png");
    write(c, png.toByteArray());
    read(c);
  }

  /** A push message about a clip, as the push listener hands it to the running service. */
  static void push(ServiceController<CopyCopyService> service, String... data) {
    Bundle bundle = new Bundle();
    for (int i = 0; i < data.length; i += 2) bundle.putString(data[i], data[i + 1]);
    // The listener gets the bundle as if from the sender "sender". Handling it starts
    // CopyCopyService with an intent, and the loop below fetches that intent.
    Robolectric.buildService(GcmMessageListenerService.class).create().get().onMessageReceived("sender", bundle);
    Intent started;
    do {
      started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(); // the app's own start comes first
    } while (started.getAction() == null);
    // Delivering to the caller's controller makes the one existing service instance handle the
    // message.
    service.withIntent(started).startCommand(0, 1);
  }

  private HttpURLConnection open(String path, String method, String type) throws IOException {
    HttpURLConnection c = (HttpURLConnection) new URL(UrlHelper.getBaseUrl() + path).openConnection();
    c.setRequestMethod(method);
    c.setDoOutput(true);
    if (ac != null) c.setRequestProperty("Cookie", "ac=" + ac);
    if (type != null) c.setRequestProperty("Content-Type", type);
    return c;
  }

  private static void write(HttpURLConnection c, byte[] data) throws IOException {
    try (OutputStream out = c.getOutputStream()) {
      out.write(data);
    }
  }

  private static String read(HttpURLConnection c) throws IOException {
    // Any status other than 200 throws with the code and URL, so a failed call stops the test at
    // once instead of parsing an error page.
    if (c.getResponseCode() != 200) throw new IOException(c.getResponseCode() + " from " + c.getURL());
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    c.getInputStream().transferTo(out);
    return out.toString("UTF-8");
  }
}
