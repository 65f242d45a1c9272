package com.selvozo.actionstream;

import com.selvozo.feed.ActionItem;

import java.util.Collection;
import java.util.List;

/**
 * Defines a listener interface for changes to the action list.
 */
public interface ActionListener {

    /**
     * Notifies when actions are added
     *
     * @param actions list of newly added actions
     */
    public void onActionsAdded(List<ActionItem> actions);

    /**
     * Notifies when actions are removed
     */
    public void onActionsRemoved(Collection<ActionItem> actions);
}
