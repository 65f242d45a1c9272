/*
 * Passes each new poll interval on as an app-wide broadcast, with the value stored as the int
 * extra "pollInterval". OnlineClipList hands an instance of it to its base class as the poll
 * listener.
 */
package com.selvozo.common;

import android.content.Intent;

import com.selvozo.app.App;
import com.selvozo.common.json.PollIntervalListener;

public final class PollIntervalBroadcaster implements PollIntervalListener {

    @Override
    public final void onPollInterval(int pollInterval) {
        // Broadcast the new poll interval.
        Intent updatePollInterval = new Intent("com.selvozo.common.AndroidJSONParserCallback.updatePollInterval");
        updatePollInterval.putExtra("pollInterval", pollInterval);
        App.getContext().sendBroadcast(updatePollInterval);
    }
}
