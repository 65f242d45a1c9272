/*
 * Walks the local-copy deletion flow end to end. Three clips are inserted into ClipboardStore, and
 * the action stream's delete menu item supplies the intent that opens DeleteCopiesActivity. Two
 * rows are then checked and deleted after a confirmation dialog. The assertions follow the
 * button's enabled state and label as rows are checked, the dialog text, the adapter shrinking to
 * the one remaining copy, and the content provider seeing a single delete statement with one row
 * left.
 */
package com.selvozo.deletecopies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.selvozo.StubService;
import com.selvozo.app.R;
import com.selvozo.app.view.PopupActionStreamActivity;
import com.selvozo.monitor.ClipboardStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Deleting local copies, reached from the action stream's delete item. */
@RunWith(RobolectricTestRunner.class)
public class DeleteCopiesTest {

  @Test
  public void checkedCopiesAreDeletedAfterConfirmation() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    for (String text : new String[] {"first copy", "second copy", "third copy"}) {
      ClipboardStore.insertClip(text, app, true);
      Thread.sleep(2); // distinct creation times
    }
    // The intent comes from the stream's started activity rather than being built by hand, so the
    // menu item's wiring is tested too.
    Activity stream = Robolectric.buildActivity(PopupActionStreamActivity.class).setup().get();
    shadowOf(stream).clickMenuItem(R.id.deleteMenuItem);
    Intent intent = shadowOf(stream).getNextStartedActivity();
    DeleteCopiesActivity activity =
        Robolectric.buildActivity(DeleteCopiesActivity.class, intent).setup().get();
    CopyDeleteAdapter adapter = activity.adapter;
    // The adapter loads its rows asynchronously, hence the wait; with nothing checked, the delete
    // button starts disabled.
    StubService.waitFor(() -> adapter.getCount() == 3);
    Button delete = activity.findViewById(R.id.deleteButton);
    assertFalse(delete.isEnabled());

    ListView list = activity.findViewById(android.R.id.list);
    // Rows are ordered newest first. Clicking a freshly built row view toggles that row's check.
    adapter.getView(0, null, list).performClick(); // third copy
    adapter.getView(2, null, list).performClick(); // first copy
    assertTrue(delete.isEnabled());
    // Two checked rows give the label "Delete 2 copies"; confirming needs the dialog's positive
    // button.
    assertEquals("Delete 2 copies", delete.getText().toString());
    delete.performClick();
    AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals(app.getString(R.string.deleteCopiesNotification),
        ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
    confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

    // The deletion finishes asynchronously; idling the looper afterwards lets the list and the
    // button catch up.
    StubService.waitFor(() -> adapter.getCount() == 1);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("second copy",
        ((TextView) adapter.getView(0, null, list).findViewById(R.id.action_item_line1)).getText().toString());
    assertFalse(delete.isEnabled());
    // Both checked copies go in one delete statement, not one statement per row.
    assertEquals(1, shadowOf(app.getContentResolver()).getDeleteStatements().size());
    // try-with-resources closes the cursor even if the count check fails.
    try (Cursor left = app.getContentResolver().query(ClipboardStore.ClipboardColumns.contentUri,
        new String[] {"content"}, null, null, null)) {
      assertEquals(1, left.getCount());
    }
  }
}
