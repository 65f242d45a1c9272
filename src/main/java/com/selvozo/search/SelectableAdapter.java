/*
 * Base adapter whose subclasses mark selections in the package-visible selectedItems;
 * getSelectedPositions turns that map into a list.
 */
package com.selvozo.search;

import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView adapter that keeps which positions are selected. Only selected positions are
 * stored, each as true.
 */
public abstract class SelectableAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    final SparseBooleanArray selectedItems = new SparseBooleanArray();

    /**
     * The selected positions, ascending.
     */
    public List<Integer> getSelectedPositions() {
        // SparseBooleanArray keeps its keys sorted, so walking indices 0 to size-1 yields
        // ascending positions; entries holding false are skipped.
        List<Integer> positions = new ArrayList<Integer>(selectedItems.size());
        for (int i = 0; i < selectedItems.size(); i++) {
            if (selectedItems.valueAt(i)) {
                positions.add(selectedItems.keyAt(i));
            }
        }
        return positions;
    }
}
