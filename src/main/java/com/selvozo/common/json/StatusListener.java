/*
 * Callbacks for a task's start, stop, messages and completion, plus a stopped query.
 */
package com.selvozo.common.json;

public interface StatusListener {
    public boolean isStopped();

    public void onComplete(boolean isFinishingSuccessfully);

    public void onMessage(String message);

    public void onStart();

    public void onStop();
}
