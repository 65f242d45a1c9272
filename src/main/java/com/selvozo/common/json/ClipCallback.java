/*
 * Receives a clip action's outcome; ActionObserver calls onSuccess and onError.
 */
package com.selvozo.common.json;

public interface ClipCallback {
    void onActionFailed();

    void onSuccess(String value);

    void onError(String error);

    void onOpenInApp(String url);

    void onOpenInBrowser(String url);
}
