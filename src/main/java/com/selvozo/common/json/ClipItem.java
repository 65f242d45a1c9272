/*
 * A Clip record built through create or the package-private constructor, with formats keyed by
 * format name, each key mapping to a list expected to hold one ClipFormat. getPreview and
 * getOriginal both go through findFormat, which returns ClipFormat.EMPTY when the key is absent or
 * its list is empty, and otherwise the first element. Identity rests on the key alone: equals
 * accepts any Clip with the same getId, and hashCode and toString use the key.
 */
package com.selvozo.common.json;

import android.util.Log;

import com.google.common.base.Strings;

import java.util.List;
import java.util.Map;

public final class ClipItem implements Clip
{
    private final String date;

    private final String defaultFormatKey;

    private final Map<String, List<ClipFormat>> formats;

    private final String key;

    private int progress;

    private final String clientName;

    private final String clientId;

    private final String putUrl;

    public static Clip create(String date, String defaultFormatKey, String key, String putUrl, int progress,
            String clientId, String clientName, Map<String, List<ClipFormat>> formats)
    {
        return new ClipItem(date,defaultFormatKey,key,putUrl,progress,clientId,clientName,formats);
    }

    ClipItem(final String date, final String defaultFormatKey, final String key,
        final String putUrl, final int progress, final String clientId, final String clientName,
        final Map<String, List<ClipFormat>> formats)
    {

        this.defaultFormatKey = defaultFormatKey;
        this.formats = formats;
        this.key = key;
        this.date = date;
        // A null putUrl is stored as "", so getPutUrl never returns null.
        this.putUrl = Strings.nullToEmpty(putUrl);
        this.progress = progress;
        this.clientId = clientId;
        this.clientName = clientName;
    }

    @Override
    public final String getDate()
    {
        return date;
    }

    @Override
    public final Map<String, List<ClipFormat>> getFormats()
    {
        return formats;
    }

    @Override
    public final String getId()
    {
        return key;
    }

    @Override
    public final ClipFormat getPreview()
    {
        // defaultFormatKey selects which format serves as the preview; a missing key yields
        // ClipFormat.EMPTY rather than null.
        return findFormat(defaultFormatKey);
    }

    @Override
    public final int hashCode()
    {
        // A null key makes this throw NullPointerException, as equals does for any comparison
        // other than with itself.
        return key.hashCode();
    }

    @Override
    public final boolean equals(Object that)
    {
        return this == that
                || ((that instanceof Clip) && (this.key.equals(((Clip) that).getId())));
    }
    
    @Override
    public final ClipFormat getOriginal()
    {
        // The original is always looked up under the fixed key "PLAIN_TEXT", whatever
        // defaultFormatKey holds.
        return findFormat("PLAIN_TEXT");
    }
    
    @Override
    public final String getPutUrl()
    {
        return putUrl;
    }
    
    @Override
    public final int getProgress()
    {
        return progress;
    }

    private ClipFormat findFormat(String formatKey)
    {
        List<ClipFormat> format = formats.get(formatKey);
        // A missing key and an empty list are treated alike, logged and mapped to EMPTY, so
        // callers need no null check.
        if ((format == null) || (format.size() == 0))
        {
            Log.e("ClipShareClip", "No format of type " + formatKey + " found");
            return ClipFormat.EMPTY;
        }
        // Lists longer than one are accepted; only their first entry is used.
        if (format.size() != 1)
        {
            new StringBuilder("Format list is unexpected size, expected: 1, actual:").append(format.size());
        }
        return format.get(0);
    }

    @Override
    public final String toString()
    {
        return key;
    }
    
    @Override
    public final String getClientId()
    {
     return clientId;   
    }
    
    @Override
    public final String getClientName()
    {
        return clientName;
    }
}
