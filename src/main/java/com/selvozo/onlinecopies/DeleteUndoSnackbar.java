package com.selvozo.onlinecopies;

import android.content.Context;
import android.support.design.widget.Snackbar;
import android.view.View;

import com.google.common.primitives.Ints;
import com.selvozo.analytics.AnalyticsEvent;
import com.selvozo.analytics.TrackerName;
import com.selvozo.app.App;
import com.selvozo.app.R;

import org.joda.time.Seconds;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * {@link ClipsListener} that listens for clips being trashed and shows a Snackbar giving an undo
 * option to restore the clips.
 */
public final class DeleteUndoSnackbar implements ClipsListener {
    private static final Seconds SNACKBAR_DURATION = Seconds.seconds(10);

    private Snackbar snackbar;
    /**
     * The last view in this list anchors the snackbar. An empty list means no snackbar is shown at
     * all.
     */
    final List<View> anchorViews = new ArrayList<View>();

    @Override
    public void onUpdateStarted() {
        // Dismiss the current snackbar before an update starts.
        if (snackbar != null) {
            // The field is cleared so a later update does not dismiss the same snackbar twice.
            snackbar.dismiss();
            snackbar = null;
        }
    }

    @Override
    public void onTrashed(final Collection<String> trashed, Collection<String> failed) {
        // Returning here leaves any previous snackbar reference in place.
        if (anchorViews.isEmpty()) {
            // No view to anchor the snackbar to.
            return;
        }
        // Show a snackbar to notify of which clips were deleted, with option to undo.
        View anchorView = anchorViews.get(anchorViews.size() - 1);
        int deleteCount = trashed.size();
        int failedDeleteCount = failed.size();

        final Context context = App.getContext();
        String snackbarMessage;
        // No failures gives only the deleted count. Nothing deleted gives a fixed failure text.
        // Mixed results join both plural strings with ", ".
        if (failedDeleteCount == 0) {
            snackbarMessage = context.getResources().getQuantityString(
                    R.plurals.clipsDeleted, deleteCount, deleteCount);
        } else if (deleteCount == 0) {
            snackbarMessage = context.getString(R.string.deleteAllFailed);
        } else {
            String successDeleteMessage = context.getResources().getQuantityString(
                    R.plurals.clipsDeleted, deleteCount, deleteCount);
            String failedDeleteMessage = context.getResources().getQuantityString(
                    R.plurals.clipsFailedDeleted, failedDeleteCount, failedDeleteCount);
            snackbarMessage = successDeleteMessage + ", " + failedDeleteMessage;
        }
        snackbar = Snackbar.make(anchorView, snackbarMessage, Ints.checkedCast(SNACKBAR_DURATION.toStandardDuration().getMillis()));

        // The undo action is added only when at least one clip was trashed, so an all-failed
        // result shows no action.
        if (trashed.size() > 0) {
            // Offer an undo option that restores the trashed clips.
            View.OnClickListener undoListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (trashed.size() == 1) {
                        AnalyticsEvent.CLIP_RESTORE_SINGLE.sendWithLabel(TrackerName.APP, "undo");
                    } else {
                        AnalyticsEvent.CLIP_RESTORE_MULTI.sendWithValue(TrackerName.APP, "undo",
                                Long.valueOf(trashed.size()));
                    }

                    // Restore the trashed clips in the background.
                    ClipsController controller = ClipsController.getInstance();
                    // This restores the controller's pendingClips, not the collection captured
                    // here. It runs on a new thread so the click handler returns at once.
                    new Thread(controller.new RestoreTask(controller.pendingClips)).start();
                }
            };
            snackbar.setAction(R.string.undo, undoListener);
        }

        // Queue the snackbar with the snackbar manager.
        snackbar.show();
    }

    @Override
    public void onRestored(Collection<String> restored) {
    }
}
