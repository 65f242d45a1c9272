/*
 * Backs the online clip list. Each row is inflated in the layout of the card style ClipCardBinder
 * picks for its position, and ClipCardBinder fills it in. The constructor starts a
 * PartialUploadClipUpdater: it registers the updater's receiver for the clip update broadcast and
 * runs its loop on a new thread. getView then queues the id of each clip whose upload progress is
 * still between 0 and 99.
 */
package com.selvozo.onlinecopies;

import android.content.Context;
import android.content.IntentFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.selvozo.app.App;
import com.selvozo.app.R;
import com.selvozo.common.OnlineClipList;
import com.selvozo.common.json.Clip;
import com.selvozo.clipcard.ClipCardBinder;
import com.selvozo.image.ImageLoader;

public final class ClipListAdapter extends BaseAdapter {

    /**
     * Decodes images at the list icon dimension sizes, for the small icons on cards.
     */
    private final ImageLoader iconLoader;
    /**
     * Decodes images at full screen width and the card image height, for large card images.
     */
    private final ImageLoader cardImageLoader;
    private final OnlineClipList clips;
    private final Context context;

    /*package*/ final PartialUploadClipUpdater updater;

    public ClipListAdapter(Context context, OnlineClipList clips) {
        this.context = context;
        int iconWidth = (int) context.getResources().getDimension(R.dimen.list_view_icon_width);
        int iconHeight = (int) context.getResources().getDimension(R.dimen.list_view_icon_height);
        iconLoader = new ImageLoader(context, iconWidth, iconHeight, true, false);

        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        int cardImageHeight = (int) context.getResources()
                .getDimension(R.dimen.image_card_image_height);
        cardImageLoader = new ImageLoader(context, screenWidth, cardImageHeight, true, false);

        this.clips = clips;
        updater = new PartialUploadClipUpdater();
        updater.stopped = false;
        // The receiver is created and registered before the loop thread starts, so broadcasts can
        // arrive as soon as the loop begins running.
        updater.clipIdReceiver = new ClipIdReceiver(updater);
        App.getContext().registerReceiver(updater.clipIdReceiver,
                new IntentFilter("com.selvozo.onlinecopies.PartialUploadCliplistUpdater.ClipUpdateBroadcast"));
        new Thread(updater.updaterLoop).start();
    }

    @Override
    public final int getViewTypeCount() {
        // One view type per CardStyle value, so every index getItemViewType returns is a valid
        // view type.
        return ClipCardBinder.CardStyle.values().length;
    }

    @Override
    public final int getItemViewType(int position) {
        return ClipCardBinder.getCardStyle(position, clips);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        ClipViewHolder holder;
        if (convertView == null) {
            // The view type is used as an index into CardStyle.values(), which is why
            // getItemViewType must return an ordinal.
            ClipCardBinder.CardStyle style = ClipCardBinder.CardStyle.values()[
                    getItemViewType(position)];

            convertView = LayoutInflater.from(context).inflate(style.wrappedLayoutRes, parent,
                    false);

            holder = new ClipViewHolder(convertView, position);
            convertView.setTag(holder);
        } else {
            holder = (ClipViewHolder) convertView.getTag();
        }

        // A recycled view may have been built for a different row, so the holder's position is
        // overwritten on every bind.
        holder.position = position;

        //Pass the holder and the position along to ClipCardBinder to set the values of the various views in the holder
        final Clip clip = ClipCardBinder.bindClipCard(holder, position, clips, context,
                iconLoader, cardImageLoader);
        // Only progress from 0 to 99 is queued for updates. Negative progress and 100 or above are
        // skipped.
        if (clip.getProgress() >= 0 && clip.getProgress() < 100) {
            String clipId = clip.getId();
            // Only queue clips that have not been seen before
            if (updater.seenClipIds.add(clipId)) {
                updater.pendingClipIds.add(clipId);
            }
        }
        return convertView;
    }

    @Override
    public final int getCount() {
        return this.clips.size();
    }

    @Override
    public final Object getItem(int i) {
        return getClip(i);
    }

    public final Clip getClip(int i) {
        return this.clips.getClip(i);
    }

    @Override
    public final long getItemId(int i) {
        // The row position doubles as the item id, so ids are not stable when the list changes.
        return i;
    }
}
