package com.selvozo.analytics;

import android.content.Context;

import com.selvozo.common.UserInfo;

/**
 * Stores the user ID that is sent with Google Analytics hits.
 */
public final class UserIdTracker
{
    private static final String USERID_PREFS_NAME = "AnalyticsUserIdTracking";
    private static final String USERID_PREF_KEY = "userId";

    public static String getUserId(Context context)
    {
        // Returns an empty string, not null, when no ID has been stored or after clearUserId.
        return context.getSharedPreferences(USERID_PREFS_NAME, Context.MODE_MULTI_PROCESS).getString(USERID_PREF_KEY, "");
    }

    // Sends a forced unification event the first time a user ID is stored
    public static void saveUserId(Context context, UserInfo user)
    {
        if (user != null)
        {
            // Read before the write, so the empty check below sees the old value.
            String previousUserId = getUserId(context);
            context.getSharedPreferences(USERID_PREFS_NAME, Context.MODE_MULTI_PROCESS).edit().putString(USERID_PREF_KEY, user.trackingId).commit();
            if (previousUserId.isEmpty())
            {
                // Sent after the commit so that this hit carries the new ID under "&uid".
                AnalyticsEvent.FORCE_UNIFICATION.send(TrackerName.APP);
            }
        }
    }

    public static void clearUserId(Context context)
    {
        // After this, the next saveUserId counts as a first save and sends FORCE_UNIFICATION
        // again.
        context.getSharedPreferences(USERID_PREFS_NAME, Context.MODE_MULTI_PROCESS).edit().remove(USERID_PREF_KEY).commit();
    }
}
