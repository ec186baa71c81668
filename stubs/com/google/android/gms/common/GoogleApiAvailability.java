/*
 * Stand-in for Google Play services (common): reports whether Play services are on the device.
 * There are none under Robolectric, so the answer is SERVICE_MISSING until a test calls
 * setStatus(ConnectionResult.SUCCESS). GoogleApiClient.connect() gives the same answer.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability instance = new GoogleApiAvailability();
    private static int status = ConnectionResult.SERVICE_MISSING;

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    /**
     * Sets the code that isGooglePlayServicesAvailable and GoogleApiClient.connect() answer with.
     */
    public static void setStatus(int code) {
        status = code;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return status;
    }

    /**
     * A missing Play services APK can be installed by the user; other failures cannot be resolved.
     */
    public boolean isUserResolvableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING;
    }
}
