/*
 * Turns a timestamp into short text relative to now, falling back to the locale's date format
 * after a week. formatRelative picks a bucket from the elapsed milliseconds: under a minute, under
 * two minutes, minutes, one hour, hours, yesterday, days, then absolute. For example, 3 hours 20
 * minutes gives 3 from toHours plus the hours-ago string, and 77 hours gives 77 / 24 = 3 days.
 */
package com.selvozo.actionstream;

import android.text.format.DateFormat;
import android.text.format.DateUtils;

import com.selvozo.app.App;
import com.selvozo.app.R;

import java.util.Date;

/**
 * Utility class for formatting dates relative to the current time.
 *
 */
public final class DateFormatter {
    /**
     * java.text.DateFormat is not safe for concurrent use, so the shared instance is only used
     * under this lock.
     */
    private static final Object lock = new Object();
    /**
     * Built once at class load from the app context, so the format reflects the locale at that
     * moment.
     */
    private static final java.text.DateFormat dateFormat =
            DateFormat.getDateFormat(App.getContext());

    public static String formatRelative(Date date) {
        Date now = new Date();
        // A timestamp in the future gives a negative value, which falls into the just-now case.
        long elapsedMillis = now.getTime() - date.getTime();
        if (elapsedMillis < DateUtils.MINUTE_IN_MILLIS) {
            return App.getContext().getString(R.string.justNow);
        } else if (elapsedMillis < 2 * DateUtils.MINUTE_IN_MILLIS) {
            return App.getContext().getString(R.string.oneMinuteAgo);
        } else if (elapsedMillis < DateUtils.HOUR_IN_MILLIS) {
            return toMinutes(elapsedMillis) + " " +
                    App.getContext().getString(R.string.minsAgo);
        } else if (elapsedMillis < 2 * DateUtils.HOUR_IN_MILLIS) {
            return App.getContext().getString(R.string.oneHourAgo);
        } else if (elapsedMillis < DateUtils.DAY_IN_MILLIS) {
            return toHours(elapsedMillis) + " " +
                    App.getContext().getString(R.string.hoursAgo);
        } else if (elapsedMillis < 2 * DateUtils.DAY_IN_MILLIS) {
            return App.getContext().getString(R.string.yesterday);
        } else if (elapsedMillis < DateUtils.WEEK_IN_MILLIS) {
            // Days are whole hours divided by 24, so 2 days 23 hours shows as 2.
            return toHours(elapsedMillis) / 24L + " " +
                    App.getContext().getString(R.string.daysAgo);
        } else {
            return formatAbsolute(date);
        }
    }

    private static String formatAbsolute(Date date) {
        synchronized (lock) {
            return dateFormat.format(date);
        }
    }

    /**
     * Converts the input milliseconds to minutes.
     */
    private static long toMinutes(long millis) {
        return millis / 1000 / 60;
    }

    private static long toHours(long millis) {
        return toMinutes(millis) / 60;
    }
}
