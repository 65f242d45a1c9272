/*
 * Fills one clip card in a list from the clip at a given position in a ClipSource. getCardStyle
 * picks the view type: a clip whose preview is of type PICTURE and has a preview gets the image
 * card, and every other clip gets the standard card. bindClipCard builds a ClipFormatStyle for the
 * clip and uses its colours and texts to set the holder's views. It loads the thumbnail and the
 * type icon through the two ImageLoaders, and it returns the clip that it bound.
 */
package com.selvozo.clipcard;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.View;

import com.google.common.base.Strings;
import com.selvozo.actionstream.DateFormatter;
import com.selvozo.app.R;
import com.selvozo.common.json.Clip;
import com.selvozo.common.json.ClipFormat;
import com.selvozo.common.json.ClipSource;
import com.selvozo.common.json.UrlHelper;
import com.selvozo.onlinecopies.ClipFormatStyle;
import com.selvozo.image.ImageLoader;

import org.joda.time.format.ISODateTimeFormat;

import java.util.Date;
import java.util.Map;

public final class ClipCardBinder {
    /**
     * Each style pairs a plain card layout with a wrapped variant of that layout.
     */
    public static enum CardStyle {

        STANDARD(R.layout.standard_clip_card, R.layout.standard_clip_card_wrapped),
        IMAGE(R.layout.image_clip_card, R.layout.image_clip_card_wrapped);

        public final int layoutRes, wrappedLayoutRes;

        private CardStyle(int layoutRes, int wrappedLayoutRes) {
            this.layoutRes = layoutRes;
            this.wrappedLayoutRes = wrappedLayoutRes;
        }
    }

    /**
     * Returns the ordinal rather than the constant, so the result is 0 for STANDARD and 1 for
     * IMAGE by declaration order; reordering the constants changes these numbers.
     */
    public static int getCardStyle(int position, ClipSource source) {
        ClipFormat preview = source.getClip(position).getPreview();
        if (preview.type.equals("PICTURE") && preview.hasPreview()) {
            return CardStyle.IMAGE.ordinal();
        } else {
            return CardStyle.STANDARD.ordinal();
        }
    }


    public static Clip bindClipCard(ClipViewHolder holder, int position,
                                    ClipSource clipSource, Context context,
                                    ImageLoader standardThumbnailLoader, ImageLoader pictureThumbnailLoader) {
        Clip clip = clipSource.getClip(position);
        // The style supplies every colour and text used below: primaryColour, accentColour,
        // formatName and formatDescription.
        ClipFormatStyle style = new ClipFormatStyle(
                clip,
                context);

        holder.leftColourView.setImageDrawable(new ColorDrawable(style.primaryColour));

        if (style.clip.getPreview().hasPreview()) {
            // The loader receives the holder itself, whose image view is thumbnailView.
            holder.thumbnailView.setVisibility(View.VISIBLE);
            // Picture cards use their own loader; all other cards share the standard one.
            (getCardStyle(position, clipSource) != CardStyle.IMAGE.ordinal()
                    ? standardThumbnailLoader : pictureThumbnailLoader)
                    .load(UrlHelper.toAbsoluteUrl(style.clip.getPreview().getPreviewOrIcon()), holder, position);
        } else {
            // GONE rather than INVISIBLE, so a card without a preview gives up the thumbnail's
            // space.
            holder.thumbnailView.setVisibility(View.GONE);
        }

        // The type icon always goes through the standard loader into typeIconView, even when the
        // thumbnail is hidden.
        // An empty or missing icon loads null, which clears the view.
        String icon = style.clip.getPreview().getIcon();
        standardThumbnailLoader.load(Strings.isNullOrEmpty(icon) ? null : UrlHelper.toAbsoluteUrl(icon),
                new ClipViewHolderAdapter(holder), position);

        // The title is the style's format name, not the clip's own title.
        holder.titleView.setText(style.formatName);

        // A progress in [0, 100) shows the progress bar instead of the subtitle. For example, 42
        // shows progress, while -1 or 100 show the subtitle.
        if (clip.getProgress() >= 0 && clip.getProgress() < 100) {
            holder.progressBar.setVisibility(View.VISIBLE);
            // subtitleView is null when the inflated layout has no subtitle id, so every use of it
            // is guarded.
            if (holder.subtitleView != null) {
                holder.subtitleView.setVisibility(View.GONE);
            }
        } else {
            holder.progressBar.setVisibility(View.GONE);

            if (holder.subtitleView != null) {
                // An empty description hides the subtitle so it takes no room; the text is still
                // set either way.
                holder.subtitleView.setVisibility(

                        style.formatDescription.isEmpty() ?
                                View.GONE : View.VISIBLE);
                holder.subtitleView.setText(style.formatDescription);
            }
        }

        // Parse the clip's date string with the library's date-time parser; throws
        // IllegalArgumentException when it does not parse completely.
        String dateString = style.clip.getDate();
        // The parsed instant is turned into a java.util.Date through its epoch milliseconds,
        // because DateFormatter takes a Date.
        Date date = new Date(ISODateTimeFormat.dateTimeParser().parseDateTime(dateString).getMillis());

                // After the date is shown, the next statement mutates the type area's background
                // before recolouring it; drawables loaded from one resource share state, and
                // mutate keeps setColor from tinting other cards.
                holder.dateView.setText(
                        DateFormatter.formatRelative(date));


                ((GradientDrawable) holder.typeAreaView.getBackground().mutate())
                        .setColor(style.accentColour);

                ClipFormat preview = style.clip.getPreview();
                // formatInfo maps a format type to a map of attributes, and the shown name comes
                // from its "name" key.
                Map<String, String> formatInfo = preview.formatInfo.get(preview.type);
                String typeName;
                // A type missing from the map is logged and shows an empty label rather than
                // throwing.
                if (formatInfo == null) {
                    Log.e("Format", preview.type + " not found in formatInfo map");
                    typeName = "";
                } else {
                    typeName = formatInfo.get("name");
                }
                holder.typeView.setText(typeName);

                // Returns the same clip that was read at the start, so the caller gets the bound
                // item without a second lookup.
                return clip;
    }
}
