/*
 * Holds one search-result card, forwards taps and long presses to a SelectionListener by adapter
 * position, and serves as the image target for the card's thumbnail. It wraps a clipcard
 * ClipViewHolder built on the same view, whose tag is redirected to this holder's adapter position
 * and whose image-set callback does nothing.
 */
package com.selvozo.search;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.selvozo.view.SelectionListener;
import com.selvozo.image.ImageTarget;

/**
 * {@link RecyclerView.ViewHolder} that displays a Clip in the search results list.
 */
public final class ClipViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnLongClickListener, ImageTarget {
    private final SelectionListener listener;
    final com.selvozo.clipcard.ClipViewHolder cardHolder;

    public ClipViewHolder(View clipView, SelectionListener listener) {
        super(clipView);
        this.listener = listener;
        clipView.setOnClickListener(this);
        clipView.setOnLongClickListener(this);
        this.cardHolder = new com.selvozo.clipcard.ClipViewHolder(clipView) {
            @Override
            public int getTag() {
                return ClipViewHolder.this.getTag();
            }

            @Override
            public void onImageSet() {
                // Do nothing by default.
            }
        };
    }

    @Override
    public int getTag() {
        // The tag is the live adapter position, so it changes as items are inserted or removed
        // above this card.
        return getAdapterPosition();
    }

    @Override
    public ImageView getImageView() {
        return cardHolder.thumbnailView;
    }

    @Override
    public ImageView.ScaleType getScaleType() {
        return cardHolder.getScaleType();
    }

    @Override
    public void onImageSet() {
        cardHolder.onImageSet();
    }

    @Override
    public void onClick(View v) {
        int position = getAdapterPosition();
        // NO_POSITION means the item is being removed or not laid out yet, so the tap is ignored.
        if (position != RecyclerView.NO_POSITION) {
            listener.onSelected(position);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        int position = getAdapterPosition();
        // The long press is consumed only when the listener accepts the selection.
        return position != RecyclerView.NO_POSITION && listener.canSelect(position);
    }
}
