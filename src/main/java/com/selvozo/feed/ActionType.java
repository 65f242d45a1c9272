/*
 * Enumerates the feed's item kinds, each bound to a string resource for its label. toLabels
 * resolves those resources through the given Context into a list that follows the collection's
 * iteration order, one label per element, duplicates included.
 */
package com.selvozo.feed;

import android.content.Context;

import com.selvozo.app.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public enum ActionType {

    CALL(R.string.calls),
    COPY(R.string.copies),
    PHOTO(R.string.photos),
    SMS(R.string.sms),
    VIDEO(R.string.videos),
    WEB_HISTORY(R.string.webHistory);

    public static List<String> toLabels(final Context context, final Collection<ActionType> types) {
        List<String> labels = new ArrayList<>(types.size());
        for (final ActionType type : types) {
            labels.add(context.getString(type.labelRes));
        }
        return labels;
    }

    private final int labelRes;
    private ActionType(final int labelRes) {
        this.labelRes = labelRes;
    }
}
