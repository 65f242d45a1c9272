/*
 * Names the app's screens and sources for analytics, each with the label that is sent.
 * sendScreenView sends a screen view only when the analytics preference is on, after setting the
 * label and the stored user ID on the tracker, with custom dimension 1 set to "android".
 */
package com.selvozo.analytics;

import com.selvozo.app.App;
import com.selvozo.app.view.PreferencesFragment;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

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

    public final void sendScreenView(TrackerName trackerName)
    {
        if (PreferencesFragment.isAnalyticsEnabled(App.getContext()))
        {
            Tracker tracker = App.getTracker(trackerName);
            HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder().setCustomDimension(1, "android");
            // Values set on the tracker stay there for later hits sent through it.
            tracker.set("&cd", label);
            tracker.set("&uid", UserIdTracker.getUserId(App.getContext()));
            tracker.send(builder.build());
        }
    }

}
