/*
 * Backs a check-box list of clipboard copies the user can select for deletion. The constructor
 * starts a worker thread for ClipboardSource, which reports added and removed items to
 * ItemsListener, and it runs a first fetch in the background. ItemsListener posts each change to
 * the main thread, where items is re-sorted and the view refreshed. getView binds rows and wires
 * each check box to CheckChangeListener, which keeps selectedItems in step and notifies the
 * SelectionListener. The owner reads selectedItems and must unregister loader and quit
 * workerThread when it is done.
 */
package com.selvozo.deletecopies;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvozo.actionstream.ActionListener;
import com.selvozo.actionstream.ClipboardSource;
import com.selvozo.actionstream.DateFormatter;
import com.selvozo.actionstream.holder.TwoTextHolder;
import com.selvozo.app.R;
import com.selvozo.common.Task;
import com.selvozo.common.TaskRunner;
import com.selvozo.feed.ActionItem;
import com.selvozo.image.ImageLoader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class CopyDeleteAdapter extends BaseAdapter {
    private final Context context;

    private final ItemsListener changeListener;
    /**
     * Package visible so the owning activity can unregister it on teardown.
     */
    final ClipboardSource loader;
    private final ImageLoader imageLoader; // used for loading images in items
    private final CheckBox.OnCheckedChangeListener checkedListener;

    private final Task loadCallback;

    private final SelectionListener selectionListener;

    private final Handler mainHandler;
    /**
     * Supplies the looper for ClipboardSource's handler and keeps running until quit is called on
     * it.
     */
    final HandlerThread workerThread;
    /**
     * Only read and changed on the main thread, since every change goes through mainHandler.
     */
    private List<ActionItem> items;
    /**
     * Holds the checked items; as a HashSet its membership relies on ActionItem equality, and the
     * activity reads its size and copies it for deletion.
     */
    Set<ActionItem> selectedItems;

    public CopyDeleteAdapter(Context context, final Task loadCallback, final SelectionListener selectionListener) {
        this.context = context;
        this.loadCallback = loadCallback;
        this.selectionListener = selectionListener;
        workerThread = new HandlerThread("delete copies handler thread");
        workerThread.start();
        mainHandler = new Handler(Looper.getMainLooper());
        changeListener = new ItemsListener();
        loader = new ClipboardSource(changeListener, new Handler(workerThread.getLooper()));
        items = new ArrayList<ActionItem>();
        selectedItems = new HashSet<ActionItem>();
        // Icon size in pixels from dimension resources, passed to ImageLoader for the row images.
        final int iconWidth = (int) context.getResources().getDimension(R.dimen.list_view_icon_width);
        final int iconHeight = (int) context.getResources().getDimension(R.dimen.list_view_icon_height);
        imageLoader = new ImageLoader(context, iconWidth, iconHeight, true, true);
        this.checkedListener = new CheckChangeListener();

        TaskRunner.execute(new AsyncTask<Void, Void, List<ActionItem>>() {
            @Override
            protected List<ActionItem> doInBackground(Void... params) {
                // Runs off the main thread; the result is handed over in onPostExecute, which runs
                // on the main thread.
                return loader.fetchNewItems();
            }

            @Override
            protected void onPostExecute(List<ActionItem> newlyFetchedItems) {
                // This only posts the merge to mainHandler, so the items are added in a later
                // main-thread message, not before the next line runs.
                changeListener.onActionsAdded(newlyFetchedItems);
                // we've loaded whatever items were there. run the callback to perform finishing loading.
                loadCallback.run();
            }

        });
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they are not stable across inserts, removals or re-sorting.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final CopyViewHolder holder;
        View row = convertView;
        // A null convertView means there is no row to recycle: inflate one and cache its views in
        // a holder stored as the row tag; otherwise reuse the tagged holder.
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.copy_action_delete_list_item, null);
            TextView titleView = (TextView) row.findViewById(R.id.action_item_line1);
            TextView subtitleView = (TextView) row.findViewById(R.id.action_item_line2);
            TextView timeView = (TextView) row.findViewById(R.id.action_item_line3);
            ImageView imageView = (ImageView) row.findViewById(R.id.action_item_image);
            CheckBox checkBox = (CheckBox) row.findViewById(R.id.checkBox);
            holder = new CopyViewHolder(titleView, subtitleView, timeView, imageView, position, checkBox);

            row.setTag(holder);
        } else {
            holder = (CopyViewHolder) row.getTag();
        }

        final ActionItem copyItem = items.get(position);

        // update the holder's position for the recycled row.
        holder.setPosition(position);

        // load the item's icon into the holder.
        imageLoader.load(copyItem.getIcon(), holder, position);

        holder.titleView.setText(copyItem.getTitle());

        holder.subtitleView.setText(copyItem.getSubtitle());

        String formattedTime = DateFormatter.formatRelative(new Date(copyItem.getTimestamp()));
        holder.timeView.setText(formattedTime);

        CheckBox checkBox = holder.checkBox;
        // On a recycled row the old listener would fire when setChecked runs, using the previous
        // item's tag and so adding or removing the wrong item and calling the selection listener.
        checkBox.setOnCheckedChangeListener(null); // important, otherwise checked state of the view gets messed up.
        checkBox.setChecked(selectedItems.contains(copyItem));
        // The tag is how CheckChangeListener learns which item this box stands for.
        checkBox.setTag(copyItem);
        checkBox.setOnCheckedChangeListener(checkedListener);
        // Clicking anywhere on the row toggles the box, which goes through the same checked
        // listener.
        row.setOnClickListener(new ToggleClickListener(holder.checkBox));
        return row;
    }

    private final class ToggleClickListener implements View.OnClickListener {
        private final CheckBox checkBox;

        public ToggleClickListener(CheckBox checkBox) {
            this.checkBox = checkBox;
        }

        @Override
        public void onClick(View view) {
            checkBox.toggle();
        }
    }

    private final class CheckChangeListener implements CheckBox.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The item comes from the tag set in getView; each check adds it and reports an
            // addition, each uncheck removes it and reports a removal.
            ActionItem item = (ActionItem) buttonView.getTag();
            if (isChecked) {
                selectedItems.add(item);
                selectionListener.onSelectionAdded();
            } else {
                selectedItems.remove(item);
                selectionListener.onSelectionRemoved();
            }
        }
    }

    /**
     * Row view holder that also keeps the row's selection check box.
     */
    private static final class CopyViewHolder extends TwoTextHolder {
        CheckBox checkBox;

        public CopyViewHolder(TextView titleView, TextView subtitleView, TextView timeView, ImageView imageView, int position, CheckBox checkBox) {
            super(titleView, subtitleView, timeView, imageView, position);
            this.checkBox = checkBox;
        }
    }

    private class ItemsListener implements ActionListener {
        @Override
        public void onActionsAdded(final List<ActionItem> actions) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Appends and then re-sorts the whole list, so rows follow ActionItem's
                    // natural order whatever order they arrive in.
                    for (final ActionItem action : actions) {
                        items.add(action);
                    }
                    Collections.sort(items);
                    CopyDeleteAdapter.this.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void onActionsRemoved(final Collection<ActionItem> actions) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (final ActionItem action : actions) {
                        items.remove(action);
                        // A removed item that was selected is also dropped from the selection and
                        // reported, so the owner's count stays right; removing an unselected item
                        // raises no selection event.
                        if (selectedItems.remove(action)) {
                            selectionListener.onSelectionRemoved();
                        }
                    }
                    Collections.sort(items);
                    CopyDeleteAdapter.this.notifyDataSetChanged();
                }
            });
        }

    }

    /**
     * Called on each selection change so the owner can refresh its UI from selectedItems.
     */
    public interface SelectionListener {
        void onSelectionAdded();

        void onSelectionRemoved();
    }

}
