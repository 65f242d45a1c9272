/*
 * Callbacks a search drives to put its screen into the loading, failed or no-results state.
 */
package com.selvozo.search;

/**
 * View interface containing methods to set the state for a search.
 */
public interface SearchStateView {
    /**
     * Invoked on a fatal error in the search.
     */
    void showFailure(String error);

    void showLoading();

    /**
     * Invoked after every successful response, even when clips were found.
     */
    void showNoResults();
}
