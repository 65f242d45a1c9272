/*
 * Starts an activity from an intent. When no activity can handle the intent, it logs the failure
 * and shows a toast with fallback text instead of letting the exception escape.
 */
package com.selvozo.common;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ActivityUtils {
    private static final String TAG = ActivityUtils.class.getName();

    /**
     * Resolves the toast string resource first, then delegates to startActivityOrFallback.
     */
    public static void startActivityFromResource(Intent intent, int toastTextResId, Context context) {
        startActivityOrFallback(intent, context.getString(toastTextResId), context);
    }

    public static void startActivityOrFallback(Intent intent, String fallbackText, Context context) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "Unable to start activity from intent " + intent, e);
            ToastHelper.showToast(fallbackText, context);
        }
    }

    private ActivityUtils() {
    }
}
