/*
 * Builds a feed entry for a video action. The title comes from the dto, the subtitle is the
 * localized duration label plus the formatted length, and the icon is a videothumb uri keyed by
 * videoId, which ImageLoader resolves through VideoThumbSource. open starts ACTION_VIEW on the
 * file path, typed with the dto's mimetype.
 */
package com.selvozo.feed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.selvozo.app.App;
import com.selvozo.app.R;
import com.selvozo.common.ActivityUtils;
import com.selvozo.common.items.DurationFormatter;
import com.selvozo.common.items.VideoAction;
import com.selvozo.common.json.ResultHandler;
import com.selvozo.image.UriScheme;

import java.io.File;

public final class VideoItem extends ContentItem<VideoAction> {

    public VideoItem(final VideoAction dto) {
        super(dto, ActionType.VIDEO);
        final int thumbId = dto.videoId;
        title = dto.getTitle();
        // The duration is divided by 1000 with integer truncation before formatting, so 90500
        // becomes 90.
        subtitle = App.getContext().getString(R.string.duration) + ": " + DurationFormatter.formatDuration(dto.getDuration() / 1000L);
        icon = UriScheme.VIDEO_THUMB.withPrefix(Integer.toString(thumbId));
    }

    @Override
    public final void open(Context context, ResultHandler callback) {
        final String videoPath = data.getPath();
        final Intent openIntent = new Intent();
        openIntent.setAction(Intent.ACTION_VIEW);
        openIntent.setDataAndType(Uri.fromFile(new File(videoPath)), data.getMimetype());
        ActivityUtils.startActivityFromResource(openIntent, R.string.openVideoFailed, context);
    }
}
