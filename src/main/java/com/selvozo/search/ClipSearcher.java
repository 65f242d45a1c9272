/*
 * Fetches clips matching a query from the server and keeps them in a list that adapters read by
 * position. A call to search marks a search as running, tells each SearchStateView to show
 * loading, empties the previous results and reports that removal to each ResultsChangeListener,
 * then sends the request. The inner handler parses the response, puts the clips at the front of
 * the list, notifies both listener lists and then clears the running flag so a later search can
 * start. The clips and listener lists are package-visible and are also changed by SearchActivity.
 */
package com.selvozo.search;

import android.util.Log;

import com.selvozo.common.json.Clip;
import com.selvozo.common.json.ClipSource;
import com.selvozo.common.json.JsonHelper;
import com.selvozo.common.json.NetworkRequest;
import com.selvozo.common.json.PollIntervalListener;
import com.selvozo.common.json.RequestSource;
import com.selvozo.common.json.UrlHelper;
import com.selvozo.common.json.UrlHelper.DownloadStatus;
import com.selvozo.connection.ResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;

/**
 * Class that searches the user's Clips on the server.
 */
public class ClipSearcher implements ClipSource {
    /** Maximum number of results requested per search. */
    static final int MAX_RESULTS_TO_SHOW = 50;

    private static final String SEARCH_URL = "/api/v2/clips/search";

    private static final String TAG = ClipSearcher.class.getName();

    private final RequestSource requestSource;
    private final PollIntervalListener pollIntervalListener;
    private final AtomicBoolean searching = new AtomicBoolean(false);

    final List<Clip> clips;
    final List<SearchStateView> listeners;
    final List<ResultsChangeListener> adapterListeners;

    public ClipSearcher(RequestSource requestSource, PollIntervalListener pollIntervalListener) {
        this.requestSource = requestSource;
        this.pollIntervalListener = pollIntervalListener;
        clips = new ArrayList<Clip>();
        listeners = new ArrayList<SearchStateView>();
        adapterListeners = new ArrayList<ResultsChangeListener>();
    }

    /**
     * Runs a search for the query, notifying listeners of the result.
     */
    public final void search(String query) {
        // compareAndSet succeeds only when no search is running; a call made while one is in
        // flight is dropped, not queued, until the handler resets the flag.
        if (searching.compareAndSet(false, true)) { // one search at a time
            for (SearchStateView listener : listeners) {
                listener.showLoading();
            }

            // Clear the previous results before the new search.
            int clipCount = getClipCount();
            // The count is read before clearing so listeners get the removed range, e.g. 12 old
            // results give onItemsRemoved(0, 12); an empty list sends no removal.
            if (clipCount != 0) {
                clips.clear();
                for (ResultsChangeListener listener : adapterListeners) {
                    listener.onItemsRemoved(0, clipCount);
                }
            }

            // The query and the result limit are sent as request headers; SearchResponseHandler
            // receives the outcome when the fetch completes.
            NetworkRequest request = requestSource.getPrimary();
            request.setHeader("q", query);
            request.setHeader("count", Integer.toString(MAX_RESULTS_TO_SHOW));
            request.fetch(UrlHelper.getBaseUrl() + SEARCH_URL, new SearchResponseHandler());
        }
    }

    @Override
    public final Clip getClip(int position) {
        // A position outside 0 to getClipCount() - 1 makes the list throw
        // IndexOutOfBoundsException.
        return clips.get(position);
    }

    public final int getClipCount() {
        return clips.size();
    }

    /**
     * Handler that parses the search response and passes the clips found to the listeners.
     */
    private final class SearchResponseHandler extends ResponseHandler {
        @Override
        protected final void deliverResponse(DownloadStatus status, NetworkRequest response) {
            // formatInfo is passed to the parser and not read again in this handler.
            HashMap<String, Map<String, String>> formatInfo = new HashMap<String, Map<String, String>>();
            try {
                List<Clip> fetchedClips = JsonHelper.parseClipsWithListener(response.getBodyText(),
                        formatInfo, pollIntervalListener);
                // Message is built but not logged.
                new StringBuilder("Successfully got ").append(fetchedClips.size())
                        .append(" clips from search");

                // Report finished loading before inserting the results.
                for (SearchStateView listener : listeners) {
                    // showNoResults runs on every successful parse, even when clips were found;
                    // SearchActivity's adapter observer then hides that layout once items are
                    // inserted.
                    listener.showNoResults();
                }

                // Once we get the clips, load them into the adapter.
                if (fetchedClips.size() != 0) {
                    // Because search emptied the list before the request, inserting at 0 leaves
                    // exactly the fetched clips in their fetched order, matching onItemsInserted,
                    // which assumes the start.
                    clips.addAll(0, fetchedClips);
                    for (ResultsChangeListener listener : adapterListeners) {
                        listener.onItemsInserted(fetchedClips.size());
                    }
                }
            } catch (final JSONException e) {
                Log.e(TAG, "Exception parsing json from search", e);
                for (SearchStateView listener : listeners) {
                    // A parse failure is reported with the invalid-response description rather
                    // than the server's status.
                    listener.showFailure(DownloadStatus.INVALID_RESPONSE.getDescription());
                }
            }
            // Reset only after listeners are notified, so a search requested during notification
            // is ignored.
            searching.set(false); // completed processing of json or handling of the error.
        }

        @Override
        protected final void deliverError(DownloadStatus status, String statusMsg) {
            // The status message is shown unchanged, and the flag is cleared so the retry button
            // can search again.
            for (SearchStateView listener : listeners) {
                listener.showFailure(statusMsg);
            }
            searching.set(false);
        }
    }
}
