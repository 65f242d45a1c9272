/*
 * Opens the system wireless settings screen through ActivityUtils, passing the
 * openWirelessSettingsFailed string for the case where it cannot start.
 */
package com.selvozo.connection;

import android.content.Context;
import android.content.Intent;

import com.selvozo.app.R;
import com.selvozo.common.ActivityUtils;

public final class WirelessSettings{
    public static void openWirelessSettings(Context context){
        Intent intent = new Intent("android.settings.WIRELESS_SETTINGS");
        ActivityUtils.startActivityFromResource(intent, R.string.openWirelessSettingsFailed, context);
    }
}
