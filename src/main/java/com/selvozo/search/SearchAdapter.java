/*
 * Adapts the ClipSearcher's clip list to a RecyclerView of clip cards, reading the item count and
 * each clip straight from the searcher. Constructing it registers the adapter as one of the
 * searcher's change listeners, turning the searcher's insert and remove reports into RecyclerView
 * range notifications. Card layout and binding are delegated to ClipCardBinder, with each
 * position's card style used as the view type, and the inherited selectedItems decides whether a
 * card is shown activated. Two image loaders are built once: one sized to the list icon dimensions
 * and one to the display width by the card image height.
 */
package com.selvozo.search;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selvozo.app.R;
import com.selvozo.view.SelectionListener;
import com.selvozo.clipcard.ClipCardBinder;
import com.selvozo.image.ImageLoader;

/**
 * Manages the data set for a list of search results.
 */
public class SearchAdapter extends SelectableAdapter implements ResultsChangeListener {
    private static final String TAG = SearchAdapter.class.getName();

    private final ClipSearcher clipSearcher;
    private final SelectionListener listener;

    private final Context context;

    private final ImageLoader iconImageLoader;
    private final ImageLoader imageLoader;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ClipViewHolder clipHolder = (ClipViewHolder) holder;
        ClipCardBinder.bindClipCard(clipHolder.cardHolder, position, clipSearcher, context,
                iconImageLoader, imageLoader);
        // Rebinding is what sets or clears the activated look, which is why selection changes call
        // notifyItemChanged.
        clipHolder.itemView.setActivated(selectedItems.get(position, false));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(ClipCardBinder.CardStyle.values()[viewType].layoutRes, parent, false);
        return new ClipViewHolder(view, listener);
    }

    public SearchAdapter(ClipSearcher clipSearcher, SelectionListener listener,
            Context context) {
        // Registering here means the adapter hears every later clear and insert by the searcher
        // without extra setup.
        clipSearcher.adapterListeners.add(this);
        this.clipSearcher = clipSearcher;
        this.listener = listener;
        this.context = context;

        // getDimension returns pixels as a float and the cast truncates, e.g. 47.9 becomes 47.
        int iconWidth = (int) context.getResources().getDimension(R.dimen.list_view_icon_width);
        int iconHeight = (int) context.getResources().getDimension(R.dimen.list_view_icon_height);
        iconImageLoader = new ImageLoader(context, iconWidth, iconHeight, true, false);

        int displayWidth = context.getResources().getDisplayMetrics().widthPixels;
        int cardImageHeight = (int) context.getResources().getDimension(
                R.dimen.image_card_image_height);
        imageLoader = new ImageLoader(context, displayWidth, cardImageHeight, true, false);
    }

    @Override
    public int getItemCount() {
        // The count is read live from the searcher, so its list must change before the matching
        // notify call, as ClipSearcher and SearchActivity both do.
        return clipSearcher.getClipCount();
    }

    @Override
    public void onItemsInserted(int count) {
        // Message is built but not logged.
        new StringBuilder().append(count).append(" items inserted into search adapter at index 0");
        // Inserts are always reported at position 0, matching ClipSearcher adding results at the
        // front of its list.
        notifyItemRangeInserted(0, count);
    }

    @Override
    public void onItemsRemoved(int start, int count) {
        // Message is built but not logged.
        new StringBuilder().append(count).append(" items removed from search adapter at index ")
                .append(start);
        notifyItemRangeRemoved(start, count);
    }

    @Override
    public int getItemViewType(int position) {
        return ClipCardBinder.getCardStyle(position, clipSearcher);
    }
}
