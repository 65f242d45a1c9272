/*
 * Callback interface with a single no-argument update notification.
 */
package com.selvozo.monitor;

public interface UpdateListener {

    public void onUpdate();
}
