/*
 * Tests for the clipboard history kept by ClipboardStore. Clipboard changes seen by
 * CopyCopyService's listener become rows in the clips table; an empty clip is reported to the
 * server as a debug copy instead of being stored, and text set through ClipboardHelper is skipped.
 * A second test checks the table's MIME type and a row delete. history reads the visible rows'
 * content for both tests.
 */
package com.selvozo.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.selvozo.StubService;
import com.selvozo.app.ClipboardHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** Text copied anywhere lands in the local copy history; empty and the app's own copies do not. */
@RunWith(RobolectricTestRunner.class)
public class LocalCopyHistoryTest {
  private StubServer server;

  @Before
  public void setUp() {
    server = StubService.start();
    StubService.signUp("history" + System.nanoTime() + "@example.com", "pw");
  }

  @After
  public void tearDown() {
    server.stop();
  }

  @Test
  public void newDistinctCopiesAreStoredEmptyAndOwnCopiesAreNot() {
    Context context = RuntimeEnvironment.getApplication();
    // The service must exist before the clipboard changes, or nothing listens for them.
    Robolectric.buildService(CopyCopyService.class).create();
    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

    clipboard.setPrimaryClip(ClipData.newPlainText("a", "first copy"));
    clipboard.setPrimaryClip(ClipData.newPlainText("a", ""));
    ClipboardHelper.copyToClipboard("the app's own copy");
    clipboard.setPrimaryClip(ClipData.newPlainText("a", "second copy"));
    // The empty copy is the only one that produces a debug report, so waiting for exactly one
    // report means every change has been handled.
    StubService.waitFor(() -> server.debugCopies.size() == 1);

    // Rows come back newest first, and neither the empty text nor the app's own copy is among
    // them.
    assertEquals(List.of("second copy", "first copy"), history(context));
    assertTrue(server.debugCopies.get(0), server.debugCopies.get(0).contains("\"reason\":\"empty copy\""));
  }

  @Test
  public void tableUriHasAListTypeAndARowDeleteKeepsToItsRow() {
    Context context = RuntimeEnvironment.getApplication();
    ContentResolver resolver = context.getContentResolver();
    // The table URI reports a directory type, as for a list of rows.
    assertEquals("vnd.copycopy.clipboard.cursor.dir/vnd.copycopy.clip", resolver.getType(ClipboardStore.Clips.CONTENT_URI));
    Uri first = ClipboardStore.insertClip("first copy", context, true);
    ClipboardStore.insertClip("second copy", context, true);
    // The row URI limits the delete to that row. The where clause matches both text rows, but the
    // count is still 1 and the second copy survives.
    assertEquals(1, resolver.delete(first, "type=? OR type=?", new String[] {"text/html", "text/plain"}));
    assertEquals(List.of("second copy"), history(context));
  }

  private static List<String> history(Context context) {
    List<String> texts = new ArrayList<>();
    // Only rows with visibility 1 are read, and no sort order is given, so the order is whatever
    // the provider returns by default.
    try (Cursor cursor = context.getContentResolver().query(ClipboardStore.Clips.CONTENT_URI,
        new String[] {"content"}, "visibility=?", new String[] {"1"}, null)) {
      while (cursor.moveToNext()) {
        texts.add(cursor.getString(0));
      }
    }
    return texts;
  }
}
