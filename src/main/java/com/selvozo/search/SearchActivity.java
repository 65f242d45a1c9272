/*
 * Shows server search results for a query received as a search intent, lets the user select
 * results in an action mode and trash them, and keeps the list in step with trash and restore
 * events. onCreate wires a ClipSearcher to a SearchAdapter, registers this activity as the
 * searcher's state view and as a ClipsController listener, then handles the launching intent. The
 * searcher's callbacks choose which of the loading, no-results or failure layouts is current,
 * while an adapter observer switches between that layout and the list depending on whether there
 * are items. Trash events remove matching clips from the searcher's list directly; a restore
 * reruns the search.
 */
package com.selvozo.search;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.selvozo.analytics.AnalyticsEvent;
import com.selvozo.analytics.TrackerName;
import com.selvozo.app.R;
import com.selvozo.common.PollIntervalBroadcaster;
import com.selvozo.connection.AndroidHttpRequest;
import com.selvozo.onlinecopies.ClipFormatStyle;
import com.selvozo.onlinecopies.ClipsController;
import com.selvozo.onlinecopies.ClipsListener;
import com.selvozo.view.SelectionListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Search activity showing clip search results from the server. Search queries arrive as
 * search intents.
 */
public class SearchActivity extends AppCompatActivity
        implements SelectionListener, ClipsListener, SearchStateView {
    ClipSearcher clipSearcher;
    /**
     * Last query from a search intent, reused by the retry button and by the rerun after a
     * restore; it stays null until a search intent arrives.
     */
    String query;

    private SearchAdapter adapter;
    /**
     * False between onUpdateStarted and onTrashed; while false, long presses start no selection
     * and taps open the clip.
     */
    private boolean selectable;

    /**
     * Non-null only while the selection action mode is shown; set in canSelect and cleared in
     * onDestroyActionMode.
     */
    private ActionMode actionMode;

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private ActionModeCallback actionModeCallback;
    private ViewGroup coordinatorContainer;
    private ViewGroup loadingLayout;
    private ViewGroup noResultsLayout;
    private ViewGroup failureLayout;

    /**
     * Current layout to override when data comes from the server. At initialization, this
     * is set to {@link #loadingLayout}.
     */
    private ViewGroup currentLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.search_layout);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        clipSearcher = new ClipSearcher(AndroidHttpRequest.getFactory(),
                new PollIntervalBroadcaster());
        // Only this activity is registered as a state view; the adapter adds itself to
        // adapterListeners in its own constructor.
        clipSearcher.listeners.add(this);
        adapter = new SearchAdapter(clipSearcher, this, this);
        recyclerView.setAdapter(adapter);
        // Registered before handleIntent starts the first search, so the first results switch the
        // list on.
        adapter.registerAdapterDataObserver(new AdapterObserver());
        selectable = true;
        actionModeCallback = new ActionModeCallback();
        ClipsController.getInstance().addListener(this);

        coordinatorContainer = (ViewGroup) findViewById(R.id.coordinatorContainer);
        // Paired with untrackView and removeListener in onDestroy.
        ClipsController.getInstance().trackView(coordinatorContainer);
        TextView limitationTextView = (TextView) findViewById(R.id.searchLimitationTextView);
        limitationTextView.setText(
                getString(R.string.searchLimited, ClipSearcher.MAX_RESULTS_TO_SHOW));

        // Loading starts as the current layout, so the first showLayout call hides it; it is
        // assigned before any search can call showLayout.
        loadingLayout = (ViewGroup) findViewById(R.id.loadingLayout);
        // Start with the loading layout as the current one.
        currentLayout = loadingLayout;
        noResultsLayout = (ViewGroup) findViewById(R.id.noResultsLayout);
        failureLayout = (ViewGroup) findViewById(R.id.failureLayout);

        Button retryButton = (Button) failureLayout.findViewById(R.id.retryButton);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reuses the stored query; the searcher ignores the tap while a search is already
                // running.
                clipSearcher.search(query);
            }
        });

        // Handled last, after every view and listener the search callbacks use is set up.
        handleIntent(getIntent());
    }

    @Override
    protected void onDestroy() {
        ClipsController.getInstance().untrackView(coordinatorContainer);
        ClipsController.getInstance().removeListener(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;

            default:
                result = false;
                break;
        }
        return result;
    }

    @Override
    public void showLoading() {
        showLayout(loadingLayout);
    }

    @Override
    public void showNoResults() {
        TextView noResultsTextView
                = (TextView) noResultsLayout.findViewById(R.id.noResultsTextView);
        // The message includes the query text.
        noResultsTextView.setText(getString(R.string.noSearchResults, query));
        showLayout(noResultsLayout);
    }

    @Override
    public void showFailure(String error) {
        TextView failureTextView = (TextView) failureLayout.findViewById(R.id.failureTextView);
        failureTextView.setText(getString(R.string.searchFailed, error));
        showLayout(failureLayout);
    }

    @Override
    public void onSelected(int position) {
        // A tap toggles selection only while the action mode is open; otherwise it opens the clip,
        // even during an update.
        if (selectable && actionMode != null) {
            toggleSelection(position);
        } else {
            ClipFormatStyle.startWebViewForResult(clipSearcher.getClip(position), this);
        }
    }

    @Override
    public boolean canSelect(int position) {
        boolean result;
        if (!selectable) {
            result = false;
        } else {
            if (actionMode == null) {
                // The first accepted long press opens the action mode, and the same press selects
                // the item.
                actionMode = startSupportActionMode(actionModeCallback);
            }
            toggleSelection(position);
            result = true;
        }
        return result;
    }

    @Override
    public void onUpdateStarted() {
        // Selection is disabled while an update is running.
        selectable = false;
    }

    @Override
    public void onTrashed(Collection<String> trashed, Collection<String> failed) {
        // A trash result ends the update, so selection is allowed again.
        selectable = true;
        // Each id is found by a linear scan and removed with a single-item notification, so
        // positions stay correct for the next id; ids not among the results are skipped. Example:
        // results A, B, C with B trashed give onItemsRemoved(1, 1).
        for (String id: trashed) {
            // Remove the trashed clip from the search results, if it is among them.
            int index = -1;
            for (int position = 0; position < clipSearcher.clips.size(); position++) {
                if (clipSearcher.clips.get(position).getId().equals(id)) {
                    index = position;
                    break;
                }
            }
            if (index != -1) {
                clipSearcher.clips.remove(index);
                for (ResultsChangeListener listener : clipSearcher.adapterListeners) {
                    listener.onItemsRemoved(index, 1);
                }
            }
        }
    }

    @Override
    public void onRestored(Collection<String> restored) {
        // An empty restore does nothing; any restored clip triggers a new search, which clears and
        // refetches the whole list.
        if (!restored.isEmpty()) {
            // If we restored a clip, rerun the search to get an updated set of results.
            runSearch();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new search intent sent to the running activity replaces the query and searches again.
        handleIntent(intent);
    }

    /**
     * Handles the intents passed to this activity, mainly search requests.
     */
    private void handleIntent(Intent intent) {
        final String action = intent.getAction();
        // Other actions are ignored, leaving query unchanged.
        if (action != null && action.equals(Intent.ACTION_SEARCH)) {
            query = intent.getStringExtra(SearchManager.QUERY);
            runSearch();

            // The event is sent whenever a search is requested, even if the searcher drops it
            // because one is already running.
            AnalyticsEvent.CLIP_SEARCH.send(TrackerName.APP);
        }
    }

    /**
     * Runs the current query against the server.
     */
    private void runSearch() {
        clipSearcher.search(query);
    }

    /**
     * Shows the given layout as the current view layout of the activity. If currentLayout
     * is already layout, nothing happens. Otherwise, the layout is shown and currentLayout
     * is hidden.
     */
    private void showLayout(ViewGroup layout) {
        // Example: moving from loading to no-results gives no-results the visibility loading had
        // (GONE while the list is shown), then hides loading, so a switch never shows a state
        // layout over a visible list.
        if (layout != currentLayout) {
            // Propagate visibility.
            layout.setVisibility(currentLayout.getVisibility());
            currentLayout.setVisibility(View.GONE);
            currentLayout = layout;
        }
    }

    private void toggleSelection(int position) {
        // selectedItems holds only selected positions mapped to true, so deleting or adding an
        // entry keeps its size equal to the selection count.
        if (adapter.selectedItems.get(position, false)) {
            adapter.selectedItems.delete(position);
        } else {
            adapter.selectedItems.put(position, true);
        }
        adapter.notifyItemChanged(position);
        // Get the number of items selected.
        int selectionSize = adapter.selectedItems.size();
        if (selectionSize == 0) {
            // Deselecting the last item closes the action mode, and onDestroyActionMode then
            // resets the selection state.
            actionMode.finish();
        } else {
            // Show the number of selected clips as the title.
            String title = getResources().getQuantityString(
                    R.plurals.clipsSelected, selectionSize, selectionSize);
            actionMode.setTitle(title);
        }
    }

    /**
     * Callback (context menu) that will show when a clip (or clips) is selected. Displays
     * an action bar with the available operations for selected clips (e.g. delete).
     */
    private final class ActionModeCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.online_copies_multi_choice, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false because the menu is never changed after creation.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean result;
            switch (item.getItemId()) {
                case R.id.trashClips: {
                    // Trash the selected clips.
                    ClipsController controller = ClipsController.getInstance();
                    // Positions are turned into ids before mode.finish, because finishing clears
                    // the selection.
                    List<Integer> selectedPositions = adapter.getSelectedPositions();
                    List<String> clipIds = new ArrayList<String>(selectedPositions.size());
                    for (Integer position : selectedPositions) {
                        clipIds.add(clipSearcher.getClip(position).getId());
                    }
                    // The results list is changed only later, when onTrashed reports which ids
                    // were trashed.
                    controller.trashClips(clipIds);
                    mode.finish();
                    result = true;
                    break;
                }

                default:
                    result = false;
            }
            return result;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Unselect all items.
            List<Integer> selectedPositions = adapter.getSelectedPositions();
            // Positions are read before clearing so each formerly selected card can be rebound
            // without its activated look.
            adapter.selectedItems.clear();
            for (Integer position : selectedPositions) {
                adapter.notifyItemChanged(position.intValue());
            }
            // Clearing it lets the next long press start a new action mode.
            actionMode = null;
        }
    }

    /**
     * Observer that changes the displayed layout (no results, error, etc) upon data
     * changes in the adapter.
     */
    private final class AdapterObserver extends RecyclerView.AdapterDataObserver {
        @Override
        public void onChanged() {
            // Every change event recomputes from the item count: with items the list shows and the
            // current state layout hides; with none the list hides and whichever of loading,
            // no-results or failure is current appears.
            if (adapter.getItemCount() > 0) {
                recyclerView.setVisibility(View.VISIBLE);
                currentLayout.setVisibility(View.GONE);
            } else {
                recyclerView.setVisibility(View.GONE);
                currentLayout.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            onChanged();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
            onChanged();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            onChanged();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            onChanged();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            onChanged();
        }
    }
}
