package com.selvozo.common.items;

import com.selvozo.common.json.DateStringFormatter;
import com.selvozo.common.json.CacheStore;
import com.selvozo.common.json.JsonHelper;
import com.selvozo.common.json.PostingHelper;
import com.selvozo.common.json.RequestSource;
import com.selvozo.common.json.ResultHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Common state for all clips. Every key a subclass puts in attributes ends up in the JSON from
 * toJson.
 */
public abstract class BaseClip implements ClipProvider
{
    protected final Map<String, String> attributes = new HashMap<>();
    protected final long timestamp;

    public BaseClip(long date, DateStringFormatter dateStringFormatter)
    {
        // If the date is not positive, the current time is used as timestamp.
        timestamp = date > 0 ? date : System.currentTimeMillis();

        // The date attribute is built from the raw date argument, not the substituted timestamp,
        // so a non-positive date goes in as given.
        final String dateString = dateStringFormatter.formatDate(date);
        attributes.put("date", dateString);
    }

    @Override
    public final long getTimestamp()
    {
        return timestamp;
    }

    /**
     * Returns the size of data in bytes.
     */
    @Override
    public long getSize(CacheStore cacheStore) throws IOException
    {
        final String content = getContent();
        // Counts encoded bytes, not chars, so content with multibyte characters gives more than
        // content.length().
        return content.getBytes(com.google.common.base.Charsets.UTF_8).length;
    }

    @Override
    public String getExtra()
    {
        return null;
    }

    /**
     *
     * @return The clip type, PLAIN_TEXT when none is set.
     */
    @Override
    public String getType()
    {
        String type = attributes.get("type");
        if (com.google.common.base.Strings.isNullOrEmpty(type))
        {
            type = "PLAIN_TEXT";
        }
        return type;
    }

    @Override
    public final String toJson()
    {
        return JsonHelper.mapToJson(attributes);
    }

    @Override
    public void upload(RequestSource requestSource,
            ResultHandler resultHandler,
            CacheStore cacheStore,
            String source)
    {
        PostingHelper.postCopy(requestSource.getSecondary(), resultHandler, this, source);
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Uses the same three values as equals (type, content, timestamp), so equal clips get
        // equal hash codes.
        result = prime * result + ((getType() == null) ? 0 : getType().hashCode());
        result = prime * result + ((getContent() == null) ? 0 : getContent().hashCode());
        result = prime * result + (int) (timestamp ^ (timestamp >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (!(obj instanceof BaseClip))
            return false;
        BaseClip other = (BaseClip) obj;
        // Type and content are read through the getters, so subclasses that override them compare
        // by their own values.
        if (other.getType().equals(getType()) && other.getContent().equals(getContent())
                && other.timestamp == timestamp)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
}
