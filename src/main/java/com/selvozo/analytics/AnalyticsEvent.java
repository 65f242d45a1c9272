/*
 * Defines each tracked user or app event as a category, an action, an optional fixed label, a
 * non-interaction flag and an optional source category, and sends them to a Google Analytics
 * tracker. Every public instance send method funnels into sendEvent, which does nothing while the
 * analytics preference is off. The static sendAnalyticsDisabled is the one path that skips that
 * check. Before each hit the source label and the stored user ID are set on the tracker, and event
 * hits from sendEvent carry custom dimension 1 as "android".
 */
package com.selvozo.analytics;

import android.util.Log;

import com.selvozo.app.App;
import com.selvozo.app.view.PreferencesFragment;
import com.selvozo.common.FileUtils;
import com.selvozo.common.items.ClipProvider;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;

/**
 * Analytic event to be captured
 */
public enum AnalyticsEvent
{
    /**
     * Constants with two arguments are interactive hits with no fixed label and no source; for
     * example CLIP_COPY and CLIP_SAVED share category "clip-copy" and differ only by action.
     */
    CLIP_COPY("clip-copy", "copied"),
    CLIP_SAVED("clip-copy", "saved"),
    CLIP_UPLOAD_FROM_ACTIONSTREAM_BUTTON("clip-upload", "action-stream-button", AnalyticsCategory.ACTIONSTREAM),
    CLIP_UPLOAD_FROM_ACTIONSTREAM_SELECTION_ALERT_DIALOG("clip-upload", "action-stream-selection-alert-dialog", AnalyticsCategory.ACTIONSTREAM),
    CLIP_UPLOAD_FROM_FLOATING_ACTION_BUTTON("clip-upload", "floating-action-button"),
    CLIP_UPLOAD_FROM_NOTIFICATION_CLICK("clip-upload", "notification-click"),
    CLIP_UPLOAD_VIA_DOUBLE_COPY("clip-upload", "double-copy"),
    CLIP_UPLOAD_FROM_QUICK_PHOTO_COPY("clip-upload", "quick-photo-copy", AnalyticsCategory.ACTIONSTREAM),
    CLIP_UPLOAD_FROM_APP_SHARE("clip-upload", "app-share"),
    CLIP_UPLOAD_FROM_FLOATING_CAMERA_BUTTON("clip-upload", "floating-camera-button"),
    CLIP_UPLOAD_CONFIRMATION_DIALOG_ACCEPTED( "clip-upload", "action-stream-confirm-dialog", "accepted", AnalyticsCategory.ACTIONSTREAM),
    CLIP_UPLOAD_CONFIRMATION_DIALOG_REJECTED( "clip-upload", "action-stream-confirm-dialog", "rejected", AnalyticsCategory.ACTIONSTREAM),
    CLIP_TRASH_SINGLE("clip-trash", "single"),
    CLIP_TRASH_MULTI("clip-trash", "multi-trash"),
    CLIP_DELETE_SINGLE("clip-delete", "single"),
    CLIP_DELETE_MULTI("clip-delete", "multi-delete"),
    CLIP_RESTORE_SINGLE("clip-restore", "single"),
    CLIP_RESTORE_MULTI("clip-restore", "multi-restore"),
    CLIP_SEARCH("clip-filter", "search"),
    WEBAPP_INFO_CLICKED("webapp", "info-clicked"),
    ACTION_STREAM_FILTER_OPENED("ActionStream", "filter", "open", AnalyticsCategory.ACTIONSTREAM),
    ACTION_STREAM_FILTER_APPLIED("ActionStream", "filter", "applied", AnalyticsCategory.ACTIONSTREAM),
    ACTION_STREAM_OPENED_VIA_FLOATING_ACTION_BUTTON("ActionStream", "launched", "launched via floating action button", AnalyticsCategory.ONLINE_STREAM),
    CLIP_OPEN_DETAILS_CLICKED("clip-details", "clip-details-clicked"),
    CLIP_DIAL_CLICKED("clip-details", "dial-clicked"),
    CLIP_ADD_CONTACT_CLICKED("clip-details", "add-contact-clicked"),
    CLIP_SEND_EMAIL_CLICKED("clip-details", "send-email-clicked"),
    CLIP_OPEN_URL_CLICKED("clip-details", "open-url-clicked"),
    CLIP_SHARE_CLICKED("clip-details", "share-clicked"),
    /**
     * The true argument marks this event as non-interaction.
     */
    CLIP_RECEIVED_NEW_CLIP("clip-receive", "new-clip", true),
    ACCOUNT_LOGIN("account", "login"),
    ACCOUNT_REGISTER("account", "register"),
    ACCOUNT_LOGOUT("account", "logout"),
    APP_STARTED("app", "started"),
    APP_UI_FIRST_OPEN("app", "ui-first-open"),
    APP_UI_OPENED("app", "ui-opened"),
    APP_UI_CLOSED("app", "ui-closed"),
    APP_EXITED("app", "exited"),
    EXTERNAL_CONTENT_OPENED_IN_SYSTEM_BROWSER("external-content", "opened-in-system-browser"),
    ALERT_MESSAGE_DISPLAYED("alert-message", "displayed", true),
    ALERT_MESSAGE_ACTIONED("alert-message", "actioned"),
    FORCE_UNIFICATION("analytics", "forced-userid-unification", true),
    ANALYTICS_DISABLED("analytics", "disabled")
    ;

    // Sent regardless of the analytics preference
    public static void sendAnalyticsDisabled()
    {
        Tracker tracker = App.getTracker(TrackerName.APP);
        tracker.set("&cd", NO_VALUE);
        tracker.set("&uid", UserIdTracker.getUserId(App.getContext()));
        tracker.send(new HitBuilders.EventBuilder(ANALYTICS_DISABLED.category, ANALYTICS_DISABLED.action).build());
    }

    private static final String TAG = AnalyticsEvent.class.getName();
    private static final String NO_VALUE = null;
    private final String category;
    private final boolean nonInteraction;
    private final String action;
    private final String label;
    private final AnalyticsCategory source;   // Custom dimension to indicate where this action took place

    AnalyticsEvent(String category, String action)
    {
        this(category, action, false);
    }

    AnalyticsEvent(String category, String action, boolean nonInteraction)
    {
        this(category, action, nonInteraction, null, null);
    }

    AnalyticsEvent(String category, String action, AnalyticsCategory source)
    {
        this(category, action, false, null, source);
    }

    AnalyticsEvent(String category, String action, String label, AnalyticsCategory source)
    {
        this(category, action, false, label, source);
    }

    /**
     * All shorter constructors end here, with missing pieces set to false for nonInteraction and
     * null for label and source.
     */
    AnalyticsEvent(String category, String action, boolean nonInteraction, String label, AnalyticsCategory source)
    {
        this.category = category;
        this.action = action;
        this.nonInteraction = nonInteraction;
        this.label = label;
        this.source = source;
    }

    /**
     * send and sendWithLabel pass this constant's own source; sendWithSource lets the caller
     * override it, and only sendWithValue sets a numeric value.
     */
    public final void send(TrackerName name) { sendWithSource(name, NO_VALUE, source); }
    public final void sendWithLabel(TrackerName name, String label) { sendWithSource(name, label, source); }
    public final void sendWithValue(TrackerName name, String label, Long value) { sendEvent(name, label, value, source); }
    public final void sendWithSource(TrackerName name, String label, AnalyticsCategory source) { sendEvent(name, label, null, source); }

    private void sendEvent(TrackerName trackerName, String label, Long value, AnalyticsCategory source)
    {
        if (PreferencesFragment.isAnalyticsEnabled(App.getContext()))
        {
            Tracker tracker = App.getTracker(trackerName);
            // Update the custom dimension with additional info about where this analytic event took place
            tracker.set("&cd", (source == null? NO_VALUE : source.label));
            // The user ID comes from shared preferences and is an empty string until one has been
            // saved.
            tracker.set("&uid", UserIdTracker.getUserId(App.getContext()));
            HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder(category, action)
                    .setCustomDimension(1, "android")
                    .setNonInteraction(nonInteraction);
            // The label passed in wins over the constant's fixed label:
            // CLIP_UPLOAD_CONFIRMATION_DIALOG_ACCEPTED.send gives label "accepted", while
            // sendWithLabel(APP, "x") gives "x".
            if (label != null) builder.setLabel(label);
            if (label == null && this.label != null) builder.setLabel(this.label);
            if (value != null) builder.setValue(value);
            tracker.send(builder.build());
        }
    }

    // Sends the event with the clip's label and content length as value
    public final void sendAction(TrackerName trackerName, ClipProvider clip)
    {
        Long length = null;
        try
        {
            // If the size cannot be read, the IOException is logged and the event is still sent
            // without a value.
            length = clip.getSize(new FileUtils());
        }
        catch (IOException e)
        {
            Log.e(TAG, "Unable to determine content length of action " + clip.getTitle(), e);
        }

        // The clip type becomes the label, overriding any fixed label, and the size becomes the
        // value, so a 2048-byte clip sends value 2048.
        sendEvent(trackerName, clip.getType(), length, source);
    }
}
