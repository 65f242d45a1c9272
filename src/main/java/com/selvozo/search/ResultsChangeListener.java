package com.selvozo.search;

/**
 * Parent interface for classes that are to be notified of changes in the search results list.
 * Implemented by {@link SearchAdapter}.
 */
public interface ResultsChangeListener {
    /**
     * Called when the given number of items are inserted at the start of the search results.
     */
    void onItemsInserted(int count);

    /**
     * Called when the given number of items are removed from the current search results.
     */
    void onItemsRemoved(int start, int count);
}
