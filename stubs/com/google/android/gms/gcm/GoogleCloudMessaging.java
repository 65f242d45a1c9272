// A stand-in for Google Play services' com.google.android.gms.gcm.GoogleCloudMessaging
// (play-services-gcm), because Google Play services is not served here: only the token scope.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
