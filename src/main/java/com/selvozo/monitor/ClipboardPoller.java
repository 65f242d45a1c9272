/*
 * Detects clipboard changes by comparing the first item's text each second with the last text
 * seen. Each difference is fed into the ClipboardMonitor's own change listener.
 */
package com.selvozo.monitor;

import android.content.ClipData;
import android.content.Context;

/**
 * Clipboard watcher for the API 18 builds whose clipboard listener does not fire: polls the
 * clipboard every second and hands each change to a {@link ClipboardMonitor}.
 */
public final class ClipboardPoller extends PollingMonitor {
    private final ClipboardMonitor monitor;
    private CharSequence lastText;

    public ClipboardPoller(Context context) {
        super(context);
        monitor = new ClipboardMonitor(context);
        // Seeded with the current text so that content already on the clipboard is not reported as
        // a change.
        lastText = currentText();
        setPollInterval(1000);
        start();
    }

    @Override
    public final void onUpdate() {
        CharSequence text = currentText();
        // The comparison handles null: null to null is no change, while text to null or null to
        // text is one.
        if (text == null ? lastText != null : !text.equals(lastText)) {
            lastText = text;
            monitor.clipChangedListener.onPrimaryClipChanged();
        }
    }

    @Override
    public final void release() {
        super.release();
        monitor.clipboardManager.removePrimaryClipChangedListener(monitor.clipChangedListener);
    }

    private CharSequence currentText() {
        ClipData clip = monitor.clipboardManager.getPrimaryClip();
        return clip == null || clip.getItemCount() == 0 ? null : clip.getItemAt(0).getText();
    }
}
