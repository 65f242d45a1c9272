package com.selvozo.common.json;

import android.util.Log;

import com.google.common.base.Preconditions;

import com.selvozo.common.json.UrlHelper.DownloadStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Provides clip support for the online service. Loads data from online and
 * notifies observers when new data has been received.
 * 
 * In order to populate the list with clips, call one of:
 * <ul>
 * <li>{@link #fetchNewer()}</li>
 * <li>{@link #fetchOlder()}</li>
 * </ul>
 * 
 * The clips following a known clip can be refreshed by calling
 * {@link #updateClips(String)} with the id of the first clip to refresh.
 * 
 * Callers are advised to peek at the size of the list using the {@link #size()}
 * method. Use {@link #getClip(int)} to obtain a single clip from the list.
 * 
 * Observers implementing {@link ResultHandler} can be registered with
 * {@link #addObserver(ResultHandler)} in order to be notified when new
 * information loads.
 * 
 * Note: clips do not have a fixed index. Each time the list updates, clips may
 * change positions. The same clip can be obtained with
 * {@link #getClip(String)} if one stores its id.
 */
public abstract class AbstractOnlineClipList implements ClipSource {
    /**
     * Observers are guarded by this list's own monitor, not by lock. The notify methods iterate
     * while holding it, so an observer must not add or remove observers from inside a callback.
     */
    private final List<ResultHandler> observers =
            new ArrayList<ResultHandler>();

    /**
     * Lock object for internal data structures.
     */
    final Object lock = new Object();
    /**
     * Lock object to guard the newer list fetching state.
     */
    final Object newerLock = new Object();
    /**
     * Lock object to guard the older list fetching state.
     */
    final Object olderLock = new Object();
    /**
     * Lock object to guard the head list fetching state.
     */
    public final Object headLock = new Object();
    /**
     * Whether a "newer" request is in progress.
     */
    boolean newerLoading = false;
    /**
     * Whether an "older" request is in progress.
     */
    boolean olderLoading = false;
    /**
     * Whether a "head" request is in progress.
     */
    public boolean headLoading = false;
    /**
     * Indicates that the end of history has been reached.
     */
    boolean endReached = false;
    /**
     * Holds the clip ids in the order that they were sent down. Clips can
     * additionally be inserted at this array or removed from it.
     */
    private final List<String> clipOrder = new ArrayList<String>(50);
    /**
     * Contains all the received clips.
     */
    final Map<String, Clip> clipMap = new HashMap<String, Clip>(50);

    /**
     * Passed to every parseClips call so each parsed page can report its poll interval.
     */
    private final PollIntervalListener pollIntervalListener;

    public AbstractOnlineClipList(PollIntervalListener pollIntervalListener) {
        this.pollIntervalListener = pollIntervalListener;
    }

    /**
     * Returns null at once for unknown ids. Otherwise it fetches on the calling thread and reads
     * the map again afterwards, so the result can be null if the clip was removed meanwhile.
     */
    public final Clip getClip(final String id) {
        synchronized (lock) {
            if (!clipMap.containsKey(id)) {
                return null;
            }
        }
        final NetworkRequest request = newRequest();
        SyncRequest.SyncResponse result = new SyncRequest().fetchAndWait(request,
                UrlHelper.getShowJsonUrl(id));
        AbstractHttpRequest.respond(result.response,
                new ClipUpdateObserver(), result.status);
        synchronized (lock) {
            return clipMap.get(id);
        }
    }

    /**
     * Every id in clipOrder must have exactly one entry in clipMap. Callers may already hold lock,
     * since the monitor is reentrant.
     */
    public final int size() {
        synchronized (lock) {
            if (clipOrder.size() != clipMap.size()) {
                throw new IllegalStateException(
                        "clipmap and order list have fallen out of sync");
            }
            return clipOrder.size();
        }
    }

    public final void requestHead() {
        newRequest().fetch(UrlHelper.getBaseUrl() + "/paste/first/10",
                new InitialLoadObserver());
    }

    /**
     * Synchronized on this, not on lock, so two refreshes cannot interleave their clear and
     * request.
     */
    public final synchronized void refresh() {
        clearClips();
        // Observers hear of the cleared list before its head is requested.
        notifyUpdate(DownloadStatus.DOWNLOADING, null);
        requestHead();
    }

    /**
     * Removes the clips with these ids, such as those just trashed.
     */
    public final void removeClips(final Collection<String> clipIds) {
        synchronized (lock) {
            clipOrder.removeAll(clipIds);
            clipMap.keySet().removeAll(clipIds);
        }
    }

    /**
     * Resetting endReached lets paging continue after a reload.
     */
    public final void clearClips() {
        synchronized (lock) {
            clipOrder.clear();
            clipMap.clear();
            endReached = false;
        }
    }

    public final boolean isEndReached() {
        synchronized (lock) {
            return endReached;
        }
    }

    /**
     * Index must be in [0, size()); positions shift whenever the list updates.
     */
    @Override
    public final Clip getClip(int index) {
        synchronized (lock) {
            return Preconditions.checkNotNull(clipMap.get(clipOrder.get(index)));
        }
    }

    /**
     * Loads the first page of 10 clips on a background thread.
     */
    public final void fetchNewer() {
        // Each call starts a thread, but newerLoading makes a concurrent call return early. The
        // flag is cleared only after dispatch, including any updateClips chain run by
        // FirstPageObserver.
        new Thread(new Runnable() {
            @Override
            public final void run() {
                synchronized (newerLock) {
                    if (newerLoading) {
                        return;
                    }
                    newerLoading = true;
                }
                NetworkRequest request = newRequest();
                SyncRequest.SyncResponse result = new SyncRequest().fetchAndWait(request,
                        UrlHelper.getBaseUrl() + "/paste/first/10");
                AbstractHttpRequest.respond(result.response,
                        new FirstPageObserver(), result.status);
                synchronized (newerLock) {
                    newerLoading = false;
                }
            }
        }).start();
    }

    /**
     * Refreshes the clips starting at the provided clip id, in pages of up to
     * 20 clips following every 20th clip of the list.
     * 
     * Note: If the provided clip no longer exists in the list, updating the
     * list near that clip will be impossible.
     * 
     * @param firstId
     *            Clip id of the first known clip, which has not yet been asked
     *            to update.
     */
    protected final void updateClips(final String firstId) {
        // Anchors are every 20th id from firstId, each followed by a refresh of up to 20 clips.
        List<String> ids = idsFrom(firstId);
        for (String id : ids) {
            int numClips;
            synchronized (lock) {
                int index = indexOfClip(id);
                if (index == -1) {
                    continue;
                }
                // Counts the clips after the anchor, capped at 20. For example, size 45 and index
                // 40 give min(20, 4) = 4.
                numClips = Math.min(20, size() - 1 - index);
            }
            // The last clip has nothing after it to refresh.
            if (numClips == 0) {
                continue;
            }
            NetworkRequest request = newRequest();
            SyncRequest.SyncResponse result = new SyncRequest().fetchAndWait(request,
                    UrlHelper.buildPasteNextUrl(id, numClips));
            UrlHelper.DownloadStatus status = result.status;
            // Only OK or a cache-confirmed response with data is parsed. Anything else is skipped
            // without notifying observers.
            if ((status != DownloadStatus.OK &&
                    status != DownloadStatus.NOT_MODIFIED_CACHE) ||
                    !result.response.isJson()) {
                new StringBuilder("Ignoring ")
                        .append(result.response.getStatusCode())
                        .append("response for: ")
                        .append(result.response.getUrl());
                continue;
            }
            List<Clip> clips;
            try {
                // The JSON text is read through getBodyText().
                String body = result.response.getBodyText();
                clips = parseClips(body);
            } catch (JSONException e) {
                Log.e("AbstractOnlineClipList", "Json parse error", e);
                notifyFailure(status, result.response);
                continue;
            }
            // The index is looked up again because the list may have changed during the fetch. If
            // the anchor is gone, the page has no place in the list.
            int index = indexOfClip(id);
            if (index == -1) {
                continue;
            }
            insertClipsAndNotifySuccess(index + 1, clips,
                    numClips, status, result.response);
        }
    }

    /**
     * For example, size 45 and firstId at index 3 give the anchors at 3, 23 and 43. Capacity is
     * (45 - 3) / 20 + 1 = 3. An unknown id gives an empty list.
     */
    private List<String> idsFrom(String firstId) {
        List<String> ids;
        synchronized (lock) {
            int size = size();
            int index = indexOfClip(firstId);
            int remaining = size - index;
            if (index == -1) {
                ids = Collections.emptyList();
            } else {
                ids = new ArrayList<String>(remaining / 20 + 1);
                for (; index < size; index += 20) {
                    ids.add(clipOrder.get(index));
                }
            }
        }
        return ids;
    }

    /**
     * With no clips there is no anchor id, so this falls back to a full refresh. olderLoading is
     * cleared only by PreviousPageObserver.
     */
    public final void fetchOlder() {
        String firstId = firstId();
        if ("".equals(firstId)) {
            refresh();
            return;
        }
        synchronized (olderLock) {
            if (olderLoading) {
                return;
            }
            olderLoading = true;
        }
        NetworkRequest request = newRequest();
        request.fetch(UrlHelper.getBaseUrl() + "/paste/from/" +
                firstId + "/prev/10",
                new PreviousPageObserver());
    }

    /**
     * Returns "" when the list is empty.
     */
    public final String lastId() {
        synchronized (lock) {
            return clipOrder.size() > 0 ?
                    clipOrder.get(clipOrder.size() - 1) : "";
        }
    }

    private String firstId() {
        synchronized (lock) {
            return clipOrder.size() > 0 ? clipOrder.get(0) : "";
        }
    }

    /**
     * Adds clips to the end of the clips list; clips already in the list are
     * updated in place.
     * 
     * @param newclips
     *            List of parsed clips.
     */
    protected final void appendClips(final Collection<Clip> newclips) {
        // New ids go to the end in received order. Known ids keep their position and only their
        // clip object is replaced.
        if (newclips.isEmpty()) {
            return;
        }
        new StringBuilder("Adding ")
                .append(newclips.size())
                .append(" clips to the end of the list on ")
                .append(Thread.currentThread());
        synchronized (lock) {
            for (Clip clip : newclips) {
                if (!clipMap.containsKey(clip.getId())) {
                    clipOrder.add(clip.getId());
                    new StringBuilder("Updating: ").append(clip.getId());
                }
                clipMap.put(clip.getId(), clip);
            }
        }
    }

    /**
     * Adds clips to the beginning of the clips list, but in the right order.
     */
    protected final void prependClips(
            final Collection<Clip> newclips) {
        if (newclips.isEmpty()) {
            return;
        }
        new StringBuilder("Adding ")
                .append(newclips.size())
                .append(" clips to the beginning of the list on ")
                .append(Thread.currentThread());
        // The running index keeps the received order at the front, so [a, b] prepended to [x]
        // gives [a, b, x]. Known ids are not moved.
        synchronized (lock) {
            int index = 0;
            for (Clip clip : newclips) {
                if (!clipMap.containsKey(clip.getId())) {
                    clipOrder.add(index++, clip.getId());
                }
                clipMap.put(clip.getId(), clip);
            }
        }
    }

    /**
     * Inserts clips at a certain index in the clip order list. If the list is
     * currently smaller than that index, an exception will be raised.
     * 
     * @param index
     *            Desired insertion position in the list.
     * @param newclips
     *            The clips to be inserted.
     * @param amountRequested
     *            The amount of clips originally requested from the server.
     */
    private void insertClips(int index, final Collection<Clip> newclips,
            int amountRequested) {
        new StringBuilder("Adding ")
                .append(newclips.size())
                .append(" clips at position ")
                .append(index)
                .append(" in the list on ")
                .append(Thread.currentThread());
        // Requires index <= clipOrder.size(). Only the window [index, index + amountRequested) is
        // pruned.
        synchronized (lock) {
            // Remove clips from targeted subsection which are not part of the
            // received page of clips any more.
            int start = index;
            while (start < Math.min(clipOrder.size(),
                    index + amountRequested)) {
                // Membership is tested with Clip.equals against the received objects, not by id. A
                // stored clip that is unequal to its new version is removed here and added again
                // below.
                if (!newclips.contains(clipMap.get(clipOrder.get(start)))) {
                    String oldClip = clipOrder.remove(start);
                    clipMap.remove(oldClip);
                } else {
                    ++start;
                }
            }
            // index advances for every received clip, whether it was inserted or only updated.
            for (Clip clip : newclips) {
                if (!clipMap.containsKey(clip.getId())) {
                    clipOrder.add(index, clip.getId());
                }
                clipMap.put(clip.getId(), clip);
                ++index;
            }
        }
    }

    /**
     * Inserts the specified clips at position {@code index} in the clips order
     * list and then notifies observers of the success.
     *
     * See {@link #insertClips(int, java.util.Collection, int)} for details.
     */
    protected void insertClipsAndNotifySuccess(int index,
            Collection<Clip> clips, int amountRequested, DownloadStatus status,
            NetworkRequest request) {
        insertClips(index, clips, amountRequested);
        notifySuccess(status, request);
    }

    /**
     * Inserts the specified clips at position {@code index} in the clips order
     * list and then notifies observers of the failure.
     *
     * See {@link #insertClips(int, java.util.Collection, int)} for details.
     */
    protected void insertClipsAndNotifyFailure(int index,
            Collection<Clip> clips, int amountRequested, DownloadStatus status,
            NetworkRequest request) {
        insertClips(index, clips, amountRequested);
        notifyFailure(status, request);
    }

    /**
     * Resolves the index of the specified clip id. The lock is acquired
     * automatically by this method in order to ensure valid results.
     * 
     * @param clipId
     *            The id whose position is requested.
     * @return Index of the searched id or -1 if it could not be found.
     */
    private int indexOfClip(String clipId) {
        // Linear search over clipOrder.
        synchronized (lock) {
            return clipOrder.indexOf(clipId);
        }
    }

    protected final List<Clip> parseClips(String body) throws JSONException {
        return JsonHelper.parseClipsWithListener(body,
                new HashMap<String, Map<String, String>>(), pollIntervalListener);
    }

    /**
     * Null is rejected, and duplicate observers (by equals) are registered only once.
     */
    public final void addObserver(ResultHandler requester) {
        if (requester == null) {
            throw new NullPointerException("requester is null");
        }
        new StringBuilder("Adding observer ").append(requester);
        synchronized (observers) {
            if (!observers.contains(requester)) {
                observers.add(requester);
            }
        }
    }

    protected void notifySuccess(DownloadStatus status, NetworkRequest request) {
        synchronized (observers) {
            for (ResultHandler observer : observers) {
                new StringBuilder("Informing requester ")
                        .append(observer)
                        .append(" of request success");
                observer.onSuccess(status, request);
            }
        }
    }

    protected void notifyFailure(DownloadStatus status, NetworkRequest request) {
        synchronized (observers) {
            for (ResultHandler observer : observers) {
                new StringBuilder("Informing requester ")
                        .append(observer)
                        .append(" of request failure");
                observer.onFailure(status, request);
            }
        }
    }

    /**
     * Update notifications are delivered through onProgress.
     */
    protected void notifyUpdate(DownloadStatus status, NetworkRequest request) {
        synchronized (observers) {
            for (ResultHandler observer : observers) {
                new StringBuilder("Informing requester ")
                        .append(observer)
                        .append(" of request update");
                observer.onProgress(status, request);
            }
        }
    }

    public final void removeObserver(ResultHandler requester) {
        new StringBuilder("Removing observer ").append(requester);
        synchronized (observers) {
            observers.remove(requester);
        }
    }

    /**
     * Called once per fetch so requests do not share state.
     */
    public abstract NetworkRequest newRequest();

    /**
     * olderLoading is cleared first in both callbacks, so a failed parse still allows the next
     * fetchOlder.
     */
    private final class PreviousPageObserver extends BaseObserver
                                             implements ResultHandler {
        @Override
        public final void onSuccess(DownloadStatus status,
                NetworkRequest result) {
            synchronized (olderLock) {
                olderLoading = false;
            }
            try {
                if (result.isJson()) {
                    List<Clip> newclips =
                            parseClips(result.getBodyText());
                    prependClips(newclips);
                    new StringBuilder("Json parsed and processed,"
                            + " new clips size:")
                            .append(size());
                }
            } catch (JSONException e) {
                Log.e("AbstractOnlineClipList", "Json parse error", e);
                onFailure(DownloadStatus.INVALID_RESPONSE, result);
                return;
            }
            super.onSuccess(status, result);
        }

        @Override
        public final void onFailure(DownloadStatus status,
                NetworkRequest result) {
            synchronized (olderLock) {
                olderLoading = false;
            }
            // A failure with ready, successful data, such as cached data served on a connection
            // error, is still prepended.
            if (result.isJson() && result.isSuccessful()) {
                try {
                    List<Clip> newclips =
                            parseClips(result.getBodyText());
                    prependClips(newclips);
                } catch (JSONException e) {
                    Log.e("AbstractOnlineClipList", "Json parse error", e);
                }
            }
            super.onFailure(status, result);
        }
    }

    /**
     * PAGE_NOT_FOUND reloads the first page before observers are told of the failure.
     */
    private class BaseObserver implements ResultHandler {
        @Override
        public void onSuccess(DownloadStatus status, NetworkRequest result) {
            notifySuccess(status, result);
        }

        @Override
        public void onFailure(DownloadStatus status, NetworkRequest result) {
            if (status == DownloadStatus.PAGE_NOT_FOUND) {
                fetchNewer();
            }
            notifyFailure(status, result);
        }

        @Override
        public final void onProgress(DownloadStatus status,
                NetworkRequest result) {
            notifyUpdate(status, result);
        }
    }

    /**
     * Callback used when we want to update one clip object in the clips
     * datastructures.
     */
    private final class ClipUpdateObserver implements ResultHandler {
        /**
         * Only replaces clips already in clipMap, so it never adds an id without a matching
         * clipOrder entry. A null clip or a progress below 100 is dropped without notifying.
         */
        @Override
        public final void onSuccess(DownloadStatus status, NetworkRequest result) {
            Clip clip;
            if (!result.isJson()) {
                return;
            }
            try {
                clip = JsonHelper.parseClip(result.getBodyText(),
                        new HashMap<String, Map<String, String>>());
            } catch (JSONException e) {
                Log.e("AbstractOnlineClipList",
                        "Error parsing json clip response", e);
                return;
            }
            if (clip != null && clip.getProgress() >= 100) {
                synchronized (lock) {
                    if (clipMap.containsKey(clip.getId())) {
                        clipMap.put(clip.getId(), clip);
                    }
                }
                notifySuccess(status, result);
            }
        }

        @Override
        public final void onProgress(DownloadStatus status, NetworkRequest result) {
        }

        @Override
        public final void onFailure(DownloadStatus status,
                NetworkRequest result) {
            new StringBuilder("httpRequestFailed for: ")
                    .append(result.getUrl())
                    .append(", status: ")
                    .append(status);
        }
    }

    /**
     * The window of 10 matches the first-page size. A full page triggers a synchronous refresh of
     * everything after its last clip.
     */
    private final class FirstPageObserver implements ResultHandler {
        @Override
        public final void onSuccess(DownloadStatus status, NetworkRequest result) {
            if (!result.isJson()) {
                notifySuccess(status, result);
                return;
            }
            List<Clip> newclips;
            try {
                newclips = parseClips(result.getBodyText());
            } catch (JSONException e) {
                Log.e("AbstractOnlineClipList", "Json parse error", e);
                onFailure(DownloadStatus.INVALID_RESPONSE, result);
                return;
            }
            insertClipsAndNotifySuccess(0, newclips, 10, status, result);
            new StringBuilder("Json parsed and processed, new clips size:")
                    .append(size());
            if (newclips.size() >= 10) {
                updateClips(newclips.get(newclips.size() - 1).getId());
            }
        }

        @Override
        public final void onFailure(DownloadStatus status,
                NetworkRequest result) {
            // Ready, successful data is still inserted on failure, and observers then get the
            // failure notice.
            if (result.isJson() && result.isSuccessful()) {
                try {
                    List<Clip> newclips =
                            parseClips(result.getBodyText());
                    insertClipsAndNotifyFailure(0, newclips, 10, status,
                            result);
                    return;
                } catch (JSONException e) {
                    Log.e("AbstractOnlineClipList", "Json parse error", e);
                }
            }
            notifyFailure(status, result);
        }

        @Override
        public final void onProgress(DownloadStatus status,
                NetworkRequest result) {
            notifyUpdate(status, result);
        }
    }

    /**
     * An empty page after the first clips sets endReached. appendClips takes lock again, which the
     * reentrant monitor allows.
     */
    public final class InitialLoadObserver extends BaseObserver
                                            implements ResultHandler {
        @Override
        public final void onSuccess(final DownloadStatus status,
                final NetworkRequest result) {
            synchronized (headLock) {
                headLoading = false;
            }
            if (!result.isJson()) {
                super.onSuccess(status, result);
                return;
            }
            try {
                List<Clip> newclips = parseClips(result.getBodyText());
                synchronized (lock) {
                    appendClips(newclips);
                    // An empty first page is no end: clips that arrive later still page.
                    if (newclips.size() == 0 && size() > 0) {
                        endReached = true;
                    }
                }
            } catch (JSONException e) {
                Log.e("AbstractOnlineClipList", "Json parse error", e);
                onFailure(DownloadStatus.INVALID_RESPONSE, result);
                return;
            }
            super.onSuccess(status, result);
        }

        @Override
        public final void onFailure(final DownloadStatus status,
                final NetworkRequest result) {
            synchronized (headLock) {
                headLoading = false;
            }
            if (result.isJson() && result.isSuccessful()) {
                try {
                    List<Clip> newclips = parseClips(result.getBodyText());
                    synchronized (lock) {
                        appendClips(newclips);
                        if (newclips.size() == 0 && size() > 0) {
                            endReached = true;
                        }
                    }
                } catch (JSONException e) {
                    Log.e("AbstractOnlineClipList", "Json parse error", e);
                }
            }
            super.onFailure(status, result);
        }
    }
}
