/*
 * Sends the two app-wide broadcasts that OnlineClipList registers for: refreshall makes it call
 * refresh(), and updatehead makes it call fetchNewer().
 */
package com.selvozo.common;

import android.content.Intent;

import com.selvozo.app.App;

public final class ClipListBroadcasts {

    public static void sendRefreshAll() {
        Intent refreshAll = new Intent("com.selvozo.onlinecopies.onlinecliplist.refreshall");
        App.getContext().sendBroadcast(refreshAll);
    }

    public static void sendUpdateHead() {
        Intent updateHead = new Intent("com.selvozo.onlinecopies.onlinecliplist.updatehead");
        App.getContext().sendBroadcast(updateHead);
    }
}
