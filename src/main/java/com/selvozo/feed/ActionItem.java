package com.selvozo.feed;

import android.content.Context;

import com.selvozo.common.items.ClipProvider;
import com.selvozo.common.json.ResultHandler;

/**
 * Natural order is by timestamp. ContentItem sorts newer items first.
 */
public interface ActionItem extends Comparable<ActionItem> {
	ClipProvider getData();
	String getTitle();
	String getSubtitle();
    /**
     * Opens this item.  See also {@link #upload(Context, ResultHandler)}.
     */
	void open(Context context, ResultHandler handler);

	ActionType getType();
	long getTimestamp();
    String getIcon();
	/**
	 * Uploads this item.  See also {@link #open(Context, ResultHandler)}.
	 */
	void upload(Context context, ResultHandler handler);
}
