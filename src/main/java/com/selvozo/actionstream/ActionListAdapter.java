/*
 * Backs a list view with the action stream held by an ActionStreamObserver, showing only actions
 * whose type is not in a saved filter set. The constructor reads the filter from shared
 * preferences and registers an inner listener with the observer. If actions already exist, it also
 * starts a background reload. Each add notification, and each filter change through
 * setFilteredOut, saves the filter and runs LoadActionsTask. That task copies the observer's
 * actions minus filtered types and swaps the copy into items on the main thread. Removals edit
 * items in place, and getView binds one of two row layouts.
 */
package com.selvozo.actionstream;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvozo.actionstream.holder.ButtonHolder;
import com.selvozo.actionstream.holder.ButtonTextHolder;
import com.selvozo.analytics.AnalyticsEvent;
import com.selvozo.analytics.TrackerName;
import com.selvozo.app.R;
import com.selvozo.common.TaskRunner;
import com.selvozo.common.json.JsonHelper;
import com.selvozo.common.json.ResultHandler;
import com.selvozo.feed.ActionItem;
import com.selvozo.feed.ActionType;
import com.selvozo.image.ImageLoader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ActionListAdapter extends BaseAdapter {

    /**
     * Inner AdapterListener registered with the observer; its callbacks arrive through the
     * observer's main-thread handler.
     */
    public final ActionListener listener;

    public final ActionStreamObserver observer;

    /**
     * Action types hidden from the list, replaced wholesale by setFilteredOut; an empty set means
     * every type is shown.
     */
    public Set<ActionType> filteredOut;

    /**
     * Rows currently displayed, in the observer's order; replaced by LoadActionsTask and edited by
     * removal callbacks, both on the main thread.
     */
    private List<ActionItem> items;

    private final Context context;

    private final ImageLoader imageLoader;

    /**
     * Passed to each item's upload and open calls made from row clicks.
     */
    private final ResultHandler actionCallbacks;

    public static final class ViewType {

        /**
         * The default view type
         */
        public static final int TYPE_ITEM = 1;

        /**
         * The view type for copied text actions
         */
        public static final int TYPE_TEXT = 2;

        /**
         * Its length is what getViewTypeCount reports, so a new row type must be added here as
         * well as in getItemViewType.
         */
        private static final int[] VIEW_TYPES = new int[] {
                ViewType.TYPE_ITEM,
                ViewType.TYPE_TEXT
        };


        public static int[] getViewTypes() {
            // Returns a copy so callers cannot change the shared array.
            return VIEW_TYPES.clone();
        }

        protected ViewType() {}
    }

    public ActionListAdapter(Context context, ResultHandler actionCallbacks, ActionStreamObserver observer) {
        this.context = context;

        this.observer = observer;
        SharedPreferences preferences = context.getSharedPreferences("com.selvozo.app", Context.MODE_PRIVATE);

        // A missing key yields the empty string, which is mapped to an empty filter instead of
        // being parsed as JSON.
        String json = preferences.getString("actionsFilteredOut", "");
        this.filteredOut = parseFilter(json.length() == 0
                ? Collections.<String>emptySet()
                : JsonHelper.parseStringSet(json));
        // Starts empty; refreshItems only starts a background load when the observer already holds
        // actions, so otherwise the list stays empty until the first add notification.
        this.items = new ArrayList<ActionItem>();
        refreshItems(observer.actions);

        listener = new AdapterListener();
        // Registration holds observer.lock, the monitor the dispatcher holds while walking
        // listeners, and the contains check keeps the listener from being added twice.
        synchronized (observer.lock) {
            if (!observer.listeners.contains(listener)) {
                observer.listeners.add(listener);
            }
        }
        // Icon size comes from dimension resources, truncated to whole pixels, and is fixed for
        // the loader's lifetime.
        int width = (int)context.getResources().getDimension(R.dimen.list_view_icon_width);
        int height = (int)context.getResources().getDimension(R.dimen.list_view_icon_height);

        imageLoader = new ImageLoader(context, width, height, true, true);

        this.actionCallbacks = actionCallbacks;
    }

    /**
     * Returns {@code true} if actions are being filtered out.
     */
    public boolean hasFilteredOut() {
        return !filteredOut.isEmpty();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    private ActionItem getAction(int position) {
        return items.get(position);
    }

    @Override
    public Object getItem(int position) {
        return getAction(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Only COPY actions use the text layout; every other type shares the item layout.
        boolean isTextAction = getAction(position).getType().equals(ActionType.COPY);

        // BaseAdapter needs view types from zero to getViewTypeCount() minus one, so the one-based
        // constants are shifted: TYPE_TEXT 2 becomes 1 and TYPE_ITEM 1 becomes 0.
        return isTextAction ? ViewType.TYPE_TEXT - 1 : ViewType.TYPE_ITEM - 1;
    }

    @Override
    public int getViewTypeCount() {
        return ViewType.getViewTypes().length;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;

        final ActionItem item = getAction(position);
        int viewType = getItemViewType(position);

        if (viewType == ViewType.TYPE_TEXT - 1) {
            // Represents an ActionType.COPY
            ButtonTextHolder holder;
            // A new row caches its child views in a holder stored as the view tag, so recycled
            // rows skip the findViewById lookups.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.text_action_view, null);

                TextView titleView = (TextView)view.findViewById(R.id.action_item_text);
                TextView dateView = (TextView)view.findViewById(R.id.action_item_date);
                ImageView icon = (ImageView)view.findViewById(R.id.action_item_image);
                ImageButton button = (ImageButton)view.findViewById(R.id.copy_copy_button);

                holder = new ButtonTextHolder(titleView, dateView, icon, position, button);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ButtonTextHolder)view.getTag();
                // The holder's position is updated before the icon load, which receives the same
                // position, because this recycled view may have shown another row.
                holder.setPosition(position);
            }
            imageLoader.load(item.getIcon(), holder, position);
            holder.titleView.setText(item.getTitle());
            holder.dateView.setText(formatActionDate(item));
            // Click listeners are rebound on every call because a recycled view still carries the
            // listeners of the item it showed before.
            bindCopyButton(holder.copyButton, item);
            bindItemClick(view, item);
        } else {
            ButtonHolder holder;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.action_item, null);

                TextView titleView = (TextView)view.findViewById(R.id.action_item_line1);
                TextView subtitleView = (TextView)view.findViewById(R.id.action_item_line2);
                TextView timeView = (TextView)view.findViewById(R.id.action_item_line3);
                ImageView icon = (ImageView)view.findViewById(R.id.action_item_image);
                ImageButton button = (ImageButton)view.findViewById(R.id.copy_copy_button);

                holder = new ButtonHolder(titleView, subtitleView, timeView, icon, position, button);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ButtonHolder)view.getTag();
                holder.setPosition(position);
            }

            imageLoader.load(item.getIcon(), holder, position);
            holder.titleView.setText(item.getTitle());
            holder.subtitleView.setText(item.getSubtitle());
            holder.timeView.setText(formatActionDate(item));
            bindCopyButton(holder.copyButton, item);
            // Only item rows set an accessibility description on the copy button, formatted with
            // the item title.
            holder.copyButton.setContentDescription(context.getString(R.string.copycopyThis, item.getTitle()));
            bindItemClick(view, item);

        }
        return view;
    }

    public void setFilteredOut(Set<ActionType> filteredOut) {
        // The caller's set is stored directly, so later changes to it alter this adapter's filter
        // but not the task started below.
        this.filteredOut = filteredOut;
        SharedPreferences preferences = context.getSharedPreferences("com.selvozo.app", Context.MODE_PRIVATE);
        // Types are saved by their toString names, and parseFilter restores them with valueOf, so
        // the round trip holds only while toString matches the constant name.
        Set<String> filteredTypes = new HashSet<String>(filteredOut.size());
        for (ActionType type : filteredOut) {
            filteredTypes.add(type.toString());
        }

        // commit writes synchronously on the calling thread, so the saved filter is stored before
        // the reload starts.
        preferences.edit()
                .putString("actionsFilteredOut", JsonHelper.toJsonArray(filteredTypes))
                .commit();
        // Reload the items with a copy of the filter so that later changes do not affect the task
        TaskRunner.execute(new LoadActionsTask(new HashSet<ActionType>(this.filteredOut)));
    }

    /**
     * Binds a listener to the given button that uploads the given item.
     *
     */
    private void bindCopyButton(ImageButton button, final ActionItem item) {
        // Each click logs an analytics event with the item's data and then uploads the item with
        // the shared callbacks.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsEvent.CLIP_UPLOAD_FROM_ACTIONSTREAM_BUTTON.sendAction(TrackerName.APP, item.getData());
                item.upload(context, actionCallbacks);
            }
        });
    }

    private void bindItemClick(View view, final ActionItem item) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                item.open(context, actionCallbacks);
            }
        });
    }

    /**
     * The timestamp is taken as epoch milliseconds and turned into relative text, or an absolute
     * date once it is a week old.
     */
    private static String formatActionDate(ActionItem item) {
        return DateFormatter.formatRelative(new Date(item.getTimestamp()));
    }

    /**
     * Parses the filtered out actions from a set of strings into a {@code HashSet} whose size
     * is equal to the size of the input set.
     *
     */
    private static Set<ActionType> parseFilter(Set<String> strings) {
        // ActionType.valueOf throws IllegalArgumentException for a saved name that matches no
        // constant, and that exception escapes the constructor.
        Set<ActionType> set = new HashSet<ActionType>(strings.size());
        for (String s : strings) {
            set.add(ActionType.valueOf(s));
        }
        return set;
    }

    /**
     * Callbacks are posted to the main thread by the observer, so they touch items on the same
     * thread as getView.
     */
    private final class AdapterListener implements ActionListener {
        @Override
        public void onActionsAdded(List<ActionItem> actions) {
            // New actions are not merged here; any non-empty batch triggers a full filtered reload
            // from the observer.
            refreshItems(actions);
        }

        @Override
        public void onActionsRemoved(Collection<ActionItem> actions) {
            boolean removedAny = false;
            for (ActionItem action : actions) {
                // Actions of filtered types were never in items, so only the others are removed
                // and counted; removing two actions where one has a filtered type removes one row
                // and refreshes once.
                if (!filteredOut.contains(action.getType())) {
                    items.remove(action);
                    removedAny = true;
                }
            }
            if (removedAny) {
                notifyDataSetChanged();
            }
        }
    }

    private void refreshItems(List<ActionItem> actions) {
        // An empty batch is ignored; otherwise the current filter is reapplied through
        // setFilteredOut, which also rewrites the preference.
        if (!actions.isEmpty()) {
            setFilteredOut(filteredOut);
        }
    }

    /**
     * Builds the filtered list off the main thread from a snapshot of the filter, then publishes
     * it in onPostExecute.
     */
    private final class LoadActionsTask extends AsyncTask<Void, Void, List<ActionItem>> {

        /**
         * Filter used for the query
         */
        private final Set<ActionType> filter;

        private LoadActionsTask(Set<ActionType> filter) {
            this.filter = filter;
        }

        @Override
        protected List<ActionItem> doInBackground(Void... nothing) {
            return filterActions();
        }

        @Override
        protected void onPostExecute(List<ActionItem> result) {
            // Runs on the main thread, so the list is replaced only on the thread where getView
            // reads it. Actions removed since the copy was taken are dropped from it.
            synchronized (observer.actions) {
                result.retainAll(observer.actions);
            }
            items = result;
            ActionListAdapter.this.notifyDataSetChanged();
        }

        private List<ActionItem> filterActions() {
            List<ActionItem> result;
            // Three cases: an empty filter copies every action, a filter holding every ActionType
            // yields an empty list without scanning, and otherwise actions are copied in observer
            // order without filtered types.
            if (filter.isEmpty()) {
                synchronized (observer.actions) {
                    // Reads of observer.actions lock on the list itself, the same monitor the
                    // dispatcher holds while adding, sorting and removing.
                    result = new ArrayList<ActionItem>(observer.actions);
                }
            } else if (filter.size() == ActionType.values().length){
                result = new ArrayList<ActionItem>();
            } else {
                result = new ArrayList<ActionItem>();

                synchronized (observer.actions) {
                    for (ActionItem item : observer.actions) {
                        if (!filter.contains(item.getType())) {
                            result.add(item);
                        }
                    }
                }
            }
            return result;
         }
    }
}
