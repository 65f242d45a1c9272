/*
 * Chooses how each new copy is offered. The user setting picks the notification first; otherwise
 * the floating button is tried, and the notification is the fallback. Both presenters are built
 * once in the constructor and reused on every show call.
 */
package com.selvozo.monitor;

import android.content.Context;
import android.view.View;

import com.selvozo.app.R;
import com.selvozo.app.view.PreferencesFragment;

/**
 * Offers each new copy for upload: as the copied-text notification when the setting
 * display_copy_notification is on, else as the floating copy button (or the notification when
 * the button cannot be shown).
 */
public final class ClipCopyNotifier {
    private final Context context;
    private final CopiedTextNotification notification;
    private final FloatingButton copyButton;

    public ClipCopyNotifier(Context context) {
        this.context = context;
        notification = new CopiedTextNotification(context);
        // The string argument names this button instance; the icon and tutorial text are fixed
        // here.
        copyButton = new FloatingButton(context, "copyNotificationManager",
                R.drawable.ic_content_copy_white_24px, R.string.floatingCopyButtonTutorialText);
    }

    public final void show(String clipText) {
        if (PreferencesFragment.isCopyNotificationEnabled(context)) {
            notification.showCopiedText(clipText);
        } else if (!copyButton.show(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // The button's click sends a copy broadcast without the clip text; only the
                // notification paths receive clipText.
                context.sendBroadcast(NotificationIntents.createCopyIntent(false));
            }
        })) {
            notification.showCopiedText(clipText);
        }
    }
}
