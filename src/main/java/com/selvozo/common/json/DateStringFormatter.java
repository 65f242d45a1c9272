/*
 * A single-method formatter that clip constructors such as UrlClip take and pass on to their base
 * class.
 */
package com.selvozo.common.json;

/**
 * Turns a time in milliseconds into the date text kept with a clip.
 */
public interface DateStringFormatter
{
    public String formatDate(long millis);
}
