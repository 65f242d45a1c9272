/*
 * Lets the user pick clipboard copies and delete them. onCreate builds CopyDeleteAdapter with a
 * load callback and an AdapterListener, so the list first shows a progress view, then an
 * empty-message view once loading finishes, and each selection change refreshes the delete button.
 * The button asks for confirmation, then DeleteTask removes the chosen copies through the content
 * resolver. onDestroy stops the adapter's clipboard source and then its worker thread.
 */
package com.selvozo.deletecopies;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.selvozo.app.R;
import com.selvozo.common.Task;
import com.selvozo.feed.ActionItem;
import com.selvozo.feed.CopyItem;
import com.selvozo.monitor.ClipboardStore;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

public class DeleteCopiesActivity extends AppCompatActivity {
    CopyDeleteAdapter adapter;
    private ListView listView;
    private Button deleteButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.delete_layout);
        listView = (ListView) findViewById(android.R.id.list);
        // While the adapter has no items, the list shows this progress layout in their place.
        listView.setEmptyView(findViewById(R.id.deleteCopiesProgressLayout));  // this shows a progress bar while loading.

        // We need to set an empty view after the adapter has loaded.
        Task loadCallback = new Task() {
            @Override
            public void run() {
                // Runs once the first fetch finishes; without the swap, an empty list would keep
                // showing the progress bar.
                listView.getEmptyView().setVisibility(View.GONE); // hide the copy progress bar.
                listView.setEmptyView(findViewById(R.id.emptyDeleteCopiesListLayout)); // display only empty message.
            }
        };
        // The adapter starts loading in its constructor, so the callback has to exist before this
        // line.
        adapter = new CopyDeleteAdapter(DeleteCopiesActivity.this, loadCallback, new AdapterListener());

        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        listView.setAdapter(adapter);

        deleteButton = (Button) findViewById(R.id.deleteButton);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Only the yes button deletes; no has no case and just dismisses. The
                            // selection is copied into a new list so the background task does not
                            // iterate the set the main thread keeps changing.
                            case DialogInterface.BUTTON_POSITIVE:
                                //Yes button clicked
                                new DeleteTask().execute(new ArrayList<ActionItem>(adapter.selectedItems));
                        }
                    }
                };

                String message;
                // Exactly one selected item takes the singular message; any other count takes the
                // plural one.
                if (adapter.selectedItems.size() == 1) {
                    message = getString(R.string.deleteCopyNotification);
                } else {
                    message = getString(R.string.deleteCopiesNotification);
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(DeleteCopiesActivity.this);
                builder.setMessage(message).setPositiveButton(getString(android.R.string.yes), dialogClickListener)
                        .setNegativeButton(getString(android.R.string.no), dialogClickListener).show();
            }
        });

        // Called once at start, when nothing is selected yet, so the button begins disabled with
        // the prompt text.
        updateButtonState();
    }

    private final class AdapterListener implements CopyDeleteAdapter.SelectionListener {
        @Override
        public void onSelectionAdded() {
            updateButtonState();
        }

        @Override
        public void onSelectionRemoved() {
            updateButtonState();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the clipboard source's callbacks before quitting the worker thread that delivers
        // them.
        adapter.loader.unregister();
        adapter.workerThread.quit();
    }

    /**
     * With three items selected, for example, the button is enabled and shows the deleteItems
     * plural for quantity 3, formatted with 3.
     */
    public void updateButtonState() {
        int selectionCount = adapter.selectedItems.size();
        if (selectionCount == 0) {
            deleteButton.setEnabled(false);
            deleteButton.setText(getString(R.string.selectCopiesToDelete));
        } else {
            deleteButton.setEnabled(true);
            deleteButton.setText(getResources().getQuantityString(R.plurals.deleteItems, selectionCount, selectionCount));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up arrow is handled: it finishes the activity and returns true; any other item
        // returns false so other handlers can take it.
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    final class DeleteTask extends AsyncTask<List<ActionItem>, Void, Void> {
        @Override
        protected Void doInBackground(List<ActionItem>... params) {
            // params[0] is the list copied from the selection; each item is cast to CopyItem to
            // read its data id.
            List<ActionItem> data = params[0];
            List<String> ids = Lists.transform(data, new Function<ActionItem, String>() {
                @Override
                public String apply(ActionItem item) {
                    return item == null ? null : ((CopyItem) item).data.getId();
                }
            });

            // The ids fill a single IN clause, so the whole selection is
            // removed with one delete call.
            getContentResolver().delete(ClipboardStore.ClipboardColumns.contentUri, "_id in (" + Joiner.on(',').join(ids) + ")", null);

            return null;
        }

    }

}
