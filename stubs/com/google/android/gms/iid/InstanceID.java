// A stand-in for Google Play services' com.google.android.gms.iid.InstanceID (play-services-iid),
// because Google Play services is not served here. There is no push service on this device, so
// getToken fails as the real one does without Google Play services.
package com.google.android.gms.iid;

import android.content.Context;

import java.io.IOException;

public class InstanceID {
    public static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

    /**
     * Each call returns a new object here, whereas the library hands back one shared instance for
     * the app.
     */
    public static InstanceID getInstance(Context context) {
        return new InstanceID();
    }

    public String getToken(String authorizedEntity, String scope) throws IOException {
        throw new IOException(ERROR_SERVICE_NOT_AVAILABLE);
    }

    public void deleteToken(String authorizedEntity, String scope) throws IOException {
        throw new IOException(ERROR_SERVICE_NOT_AVAILABLE);
    }
}
