package com.selvozo.common;

import com.selvozo.common.json.ByteCountFormatter;

import org.joda.time.DateTime;

/**
 * {@link ByteCountFormatter} implementation which formats the
 * input as a date-time string.
 */
public final class TimestampFormatter implements ByteCountFormatter {

    /**
     * The milliseconds are handed unchanged to DateTime, and no byte units are applied.
     */
    @Override
    public final String formatBytes(long millis) {
        return new DateTime(millis).toString();
    }
}
