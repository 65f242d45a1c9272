/*
 * Drives the list's contextual action mode for selecting several clips. It inflates the
 * multi-choice menu and keeps the mode title showing how many rows are checked. On the trash
 * action it collects the checked clips' ids, passes them to ClipsController, sends an analytics
 * event and closes the mode.
 */
package com.selvozo.onlinecopies;

import android.annotation.TargetApi;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.AbsListView;

import com.selvozo.analytics.AnalyticsCategory;
import com.selvozo.analytics.AnalyticsEvent;
import com.selvozo.analytics.TrackerName;
import com.selvozo.app.R;

import java.util.LinkedList;
import java.util.List;

@TargetApi(11)
public class MultiChoiceListener implements AbsListView.MultiChoiceModeListener {

    @SuppressWarnings("unused")
    private static final String LOG_TAG = MultiChoiceListener.class.getName();

    private final OnlineCopiesFragment fragment;

    public MultiChoiceListener(OnlineCopiesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.online_copies_multi_choice, menu);
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {}

    @Override
    /**
     * Called upon [re]display of the menu.
     */
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the framework the menu was not changed on redisplay; the inflated
        // items are the same every time.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.trashClips: {
                OnlineClipsController controller = fragment.controller;
                List<String> clipIds = new LinkedList<>();
                // The sparse array can keep positions that were checked and later unchecked, with
                // a false value, so only true entries are used. For example, {2:true, 5:false,
                // 7:true} yields the ids of rows 2 and 7.
                SparseBooleanArray checkedPositions = controller.fragment.getListView().getCheckedItemPositions();
                for (int i = 0; i < checkedPositions.size(); i++) {
                    if (checkedPositions.valueAt(i)) {
                        clipIds.add(controller.adapter.getClip(checkedPositions.keyAt(i)).getId());
                    }
                }
                // The ids go to the shared ClipsController, where the fragment is registered as a
                // listener and receives onUpdateStarted and onTrashed. Analytics receives only the
                // number of ids, as a string.
                ClipsController.getInstance().trashClips(clipIds);
                AnalyticsEvent.CLIP_TRASH_MULTI.sendWithSource(TrackerName.APP, Integer.toString(clipIds.size()), AnalyticsCategory.ONLINE_STREAM);
                // Finishing the mode ends the selection, so the user must long-press again to pick
                // more clips.
                mode.finish();
                handled = true;
                break;
            }
            default:
        }
        return handled;
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        // The count is read from the list view on every check or uncheck. For count 3, the title
        // uses the plural form for three, with 3 filled in.
        int count = fragment.getListView().getCheckedItemCount();
        mode.setTitle(
                fragment
                        .getActivity()
                        .getResources()
                        .getQuantityString(R.plurals.clipsSelected, count, count));
    }
}
