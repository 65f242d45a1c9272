package com.selvozo.common;

import com.selvozo.common.json.ByteCountFormatter;

/**
 * {@link ByteCountFormatter} implementation which formats the
 * input as a date-time string.
 */
public final class TimestampFormatter implements ByteCountFormatter {

    /**
     * The count is handed unchanged to c.a.a.b_2, and no byte units are applied.
     */
    @Override
    public final String formatBytes(long byteCount) {
        c.a.a.b_2 dateTime = new c.a.a.b_2(byteCount);
        return dateTime.toString();
    }
}
