/*
 * Callback for a selected position, plus a check of whether a position may be selected.
 */
package com.selvozo.view;

public interface SelectionListener {
    void onSelected(int position);
    boolean canSelect(int position);
}
