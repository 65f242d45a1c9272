/*
 * Opens web links in another app through a VIEW intent. openExternal records an analytics event
 * carrying the URL and then calls openInBrowser, which toasts only for http and https and shows an
 * error message when no app handles the intent. openUrl first checks a raw string against the
 * platform web URL pattern and shows an invalid-URL toast instead when it does not match.
 */
package com.selvozo.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Patterns;

import com.selvozo.analytics.AnalyticsEvent;
import com.selvozo.analytics.TrackerName;
import com.selvozo.app.R;

/**
 * Helper class for browsing a particular URL.
 * 
 */
public class LinkHelper {

    private static final String TAG = LinkHelper.class.getName();

    private LinkHelper() {}

    /**
     * Opens the given external URL in the system browser and tracks the event.
     * 
     * @param context The context to use for toasts.
     * @param url The external web page to open.
     */
    public static void openExternal(final Context context, final Uri url) {
        AnalyticsEvent.EXTERNAL_CONTENT_OPENED_IN_SYSTEM_BROWSER.sendWithLabel(TrackerName.APP,
                url.toString());
        openInBrowser(context, url);
    }

    /**
     * Opens the given URL in the browser.
     * 
     * A toast is shown to the user when the URL is an http or https URL.
     * 
     * @param context The context to use for toasts.
     * @param url The URL to open
     */
    public static void openInBrowser(final Context context, Uri url) {
        final boolean isHttp = SchemeChecker.isHttpScheme(url.getScheme());
        // Show a notice that the URL will be opened in another app.
        if (isHttp) {
            ToastHelper.showToastRes(R.string.openingInExternal, context);
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, url);
        // NEW_TASK is set because the context may not be an activity, and starting an activity
        // from a non-activity context needs this flag.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String errorMessage = context.getString(R.string.unhandledBrowserLink, url);
        ActivityUtils.startActivityOrFallback(intent, errorMessage, context);
    }

    public static void openUrl(Context context, String requestedUrl) {
        if (Patterns.WEB_URL.matcher(requestedUrl).matches()) {
            openInBrowser(context, Uri.parse(requestedUrl));
        } else {
            // Going through showShort cuts the message, including the requested URL, to 25
            // characters.
            ToastHelper.showShort(context.getString(R.string.invalidUrl, requestedUrl), context);
        }
    }

}
