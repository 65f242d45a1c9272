/*
 * Base for feed items that wrap a ClipProvider: subclass constructors fill title, subtitle and
 * icon, while type and data are fixed at construction. Items sort newest first, and equality and
 * hash depend on data alone, so items over equal data are equal whatever their type. Uploading
 * copies text to the clipboard, then uploads the clip tagged "actionstream".
 */
package com.selvozo.feed;

import android.content.Context;

import com.selvozo.app.ClipboardHelper;
import com.selvozo.common.FileUtils;
import com.selvozo.common.items.ClipProvider;
import com.selvozo.common.json.ResultHandler;
import com.selvozo.connection.AndroidHttpRequest;

public abstract class ContentItem<T extends ClipProvider> implements ActionItem {

    protected final ActionType type;
    protected String icon = null;
    String title, subtitle;
    public final T data;

    /**
     * Reversed order: timestamps 200 and 100 give -1, so the later item comes first; comparing
     * rather than subtracting avoids long overflow.
     */
    @Override public int compareTo(final ActionItem item) {
        final long thisTime = getTimestamp();
        final long otherTime = item.getTimestamp();
        if (thisTime == otherTime) {
            return 0;
        }
        return thisTime < otherTime ? 1 : -1;
    }

    protected ContentItem(T data, ActionType type) {
        this.type = type;
        this.data = data;
    }

    @Override
    public final T getData() {
        return data;
    }

    @Override
    public final String getTitle() {
        return title;
    }

    /**
     * Synchronized because PhotoItem rewrites subtitle from a background thread under the same
     * instance lock.
     */
    @Override
    public final synchronized String getSubtitle() {
        return subtitle;
    }

    @Override
    public final ActionType getType() {
        return type;
    }

    @Override
    public final long getTimestamp() {
        return data.getTimestamp();
    }

    @Override
    public void upload(final Context context, final ResultHandler handler) {
        upload(data.getContent(), handler);
    }

    public void upload(final String text, final ResultHandler handler) {
        ClipboardHelper.copyToClipboard(text);
        data.upload(AndroidHttpRequest.getFactory(), handler, new FileUtils(), "actionstream");
    }

    @Override
    public final String getIcon() {
        return icon;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((data == null) ? 0 : data.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof ContentItem))
            return false;
        final ContentItem other = (ContentItem) obj;
        return other.data.equals(data);
    }
}
