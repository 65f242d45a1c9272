package com.selvozo.analytics;

import com.selvozo.app.App;
import com.selvozo.app.view.PreferencesFragment;
import com.google.android.gms.analytics.d;
import com.google.android.gms.analytics.g;

/**
 * Each label is sent under "&cd", either as an event's source or with a screen view.
 */
public enum AnalyticsCategory {
    ACTIONSTREAM("ActionStream"),
    ONLINE_STREAM("OnlineStream"),
    CLIP_DETAILS("ClipDetails"),
    UI_NOTIFICATION("ui notification"),
    INSTALL_ON_ANOTHER_DEVICE_NAG("Install on another device nag"),
    LOGIN("Login"),
    REGISTRATION("Registration"),
    TUTORIAL("Tutorial"),
    SETTINGS("Settings");

    final String label;

    AnalyticsCategory(String label) {
        this.label = label;
    }

    /**
     * Sends nothing when analytics is disabled. The parameter only picks the tracker; this
     * constant's label is what gets sent.
     */
    public final void sendScreenView(TrackerName screenName)
    {
        if (PreferencesFragment.isAnalyticsEnabled(App.getContext()))
        {
            g tracker = App.getTracker(screenName);
            d.d_2 builder = new d.d_2().b("android");
            tracker.a("&cd", label);
            tracker.a("&uid", UserIdTracker.getUserId(App.getContext()));
            tracker.a(builder.a());
        }
    }

}
