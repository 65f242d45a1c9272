package com.selvozo.common.items;

import com.selvozo.common.json.DateStringFormatter;

import java.util.Date;

/**
 * Plain text
 *
 */
public final class TextClip extends BaseClip
{
    public final String content;

    /**
     *
     * @param title Title of this TextClip
     * @param content Text of this TextClip
     * @param mimetype MimeType of this TextClip
     */
    private TextClip(long date,
             String title,
             String content,
             String mimetype,
             String clipId,
             String link,
             DateStringFormatter dateStringFormatter)
    {
        super(date, dateStringFormatter);

        this.content = content;
        attributes.put("id", clipId);
        attributes.put("title", title);
        attributes.put("type", "PLAIN_TEXT");
        attributes.put("mimetype", mimetype);
        // The link is stored under the subject key.
        attributes.put("subject", link);        
    }

    public final String getId()
    {
        return attributes.get("id");
    }
    
    @Override
    public final String getContent()
    {
        return content;
    }

    /** The title set on the builder, empty when none was set */
    @Override
    public final String getTitle()
    {
    	return attributes.get("title");
    }

    /**
     * The only way to create a TextClip, since the constructor is private. Set the public fields
     * directly, then call build().
     */
    public final static class TextClipBuilder
    {
        private final String content;
        private final DateStringFormatter dateStringFormatter;
        public String id, title, subject;
        public String mimetype = "text/plain";
        public long date = 0;

        public TextClipBuilder(String content, DateStringFormatter dateStringFormatter)
        {
            this.content = content;
            this.dateStringFormatter = dateStringFormatter;
        }

        public final TextClip build()
        {
            // A date of 0 means unset and is replaced by the current time. The result is written
            // back into date, so a second build reuses the first build's time.
            date = date == 0 ? new Date().getTime() : date;

            return new TextClip(date,
                    com.google.common.base.Strings.nullToEmpty(title),
                    com.google.common.base.Strings.nullToEmpty(content),
                    com.google.common.base.Strings.nullToEmpty(mimetype),
                    com.google.common.base.Strings.nullToEmpty(id),
                    com.google.common.base.Strings.nullToEmpty(subject),
                    dateStringFormatter);
        }
    }
}
