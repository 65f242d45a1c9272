// A stand-in for Google Play services' com.google.android.gms.iid.InstanceIDListenerService
// (play-services-iid), because Google Play services is not served here. The system never calls
// onTokenRefresh here.
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class InstanceIDListenerService extends Service {
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
