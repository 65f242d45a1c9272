package com.selvozo.common.items;

import com.selvozo.common.json.DateStringFormatter;

public final class HtmlClip extends BaseClip
{
    private final String content;
    private final String extra;

    /**
     * The HTML is the content and the text is the extra. Neither goes into attributes, so the JSON
     * holds only date, type and mimetype.
     */
    public HtmlClip(long date, String htmlContent, String text, DateStringFormatter dateStringFormatter)
    {
        super(date, dateStringFormatter);
        this.content = htmlContent;
        this.extra = text;

        attributes.put("type", "HTML_TEXT");
        attributes.put("mimetype", "text/html");
    }

    @Override
    public final String getContent()
    {
        return content;
    }

    @Override
    public final String getExtra()
    {
        return extra;
    }

    @Override
    public final String getTitle()
    {
        return "";
    }
}
