/*
 * Formats a whole number of seconds as a minutes-and-seconds clock string.
 */
package com.selvozo.common.items;

public final class DurationFormatter
{
    /**
     * Accepts duration in seconds
     *
     * @param duration Duration in seconds; should not be negative
     */
    public static String formatDuration(long duration)
    {
        // The check comes first, so negative input never reaches the division below.
        if (duration < 0)
            throw new IllegalArgumentException("duration cannot be negative");

        // Minutes are not wrapped into hours: 3725 seconds gives "62:05".
        long minute = duration / 60;
        long seconds = duration % 60;

        // Example: 65 gives minute 1 and seconds 5, which pad to "01:05".
        return pad(minute) + ":" + pad(seconds);
    }

    // Pads the single-digit min and sec elements for formatting. 
    private static String pad(long item)
    {
        String ret = String.valueOf(item);
        // Only values below 10 get a leading zero; 100 minutes stays "100".
        if (item < 10)
        {
            ret = "0" + ret;
        }
        return ret;
    }
}
