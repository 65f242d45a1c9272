package com.selvozo.common;

import com.selvozo.common.json.DateStringFormatter;

import org.joda.time.DateTime;

/**
 * {@link DateStringFormatter} implementation which formats the
 * input as a date-time string.
 */
public final class TimestampFormatter implements DateStringFormatter {

    /**
     * The milliseconds are handed unchanged to DateTime.
     */
    @Override
    public final String formatDate(long millis) {
        return new DateTime(millis).toString();
    }
}
