package com.selvozo.onlinecopies;

import java.util.Collection;

/**
 * Receives progress of trash and restore actions. onUpdateStarted runs on whichever thread called
 * ClipsController.trashClips.
 */
public interface ClipsListener {

    /** Called when a new trash action is starting. */
    void onUpdateStarted();

    /**
     * Called on the main thread when new actions are applied or submitted.
     *
     * @param clipIds the clips that are being trashed
     * @param errors the clips that could not be trashed
     */
    void onTrashed(Collection<String> clipIds, Collection<String> errors);

    /**
     * Called on the main thread when new actions are applied or submitted.
     *
     * @param clipIds the clips that are being restored
     */
    void onRestored(Collection<String> clipIds);
}
