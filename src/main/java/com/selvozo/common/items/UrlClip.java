/*
 * Builds a clip for a link. The url and title live in the inherited attributes map, getContent
 * returns the url, and getType is always "URL".
 */
package com.selvozo.common.items;

import com.selvozo.common.json.DateStringFormatter;

/**
 * A url
 *
 */
public final class UrlClip extends BaseClip
{
    /**
     * The constructor is private, so every instance goes through create and its title check.
     */
    private UrlClip(long date, String title, String url, DateStringFormatter dateStringFormatter)
    {
        super(date, dateStringFormatter);

        // Nulls become empty strings, so getTitle and getContent never return null.
        if (url == null)
            url = "";

        if (title == null)
            title = "";

        attributes.put("url", url);
        attributes.put("title", title);
    }

    /** Create a new content URL object */
    public static UrlClip create(long datePublished,
                                       String title,
                                       String url,
                                       DateStringFormatter dateStringFormatter)
    {
        // A title equal to the URL is dropped: title "x" with url "x" stores an empty title.
        final String titleToUse = title == null || title.equals(url) ? "" : title;

        // Example: create(t, null, "a") stores title "" and url "a"; create(t, "Page", null)
        // stores title "Page" and url "".
        return new UrlClip(datePublished, titleToUse, url, dateStringFormatter);
    }

    @Override
    public final String getTitle()
    {
        return attributes.get("title");
    }
    
    public final String getUrl()
    {
       return attributes.get("url");
    }

    @Override
    public final String getContent()
    {
        return getUrl();
    }

    @Override
    public final String getType()
    {
        // This is constant and not read from attributes.
        return "URL";
    }
}
