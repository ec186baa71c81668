/*
 * Stand-in for Google Play services (common): the outcome of connecting to Play services.
 */
package com.google.android.gms.common;

/**
 * The result code of a connection attempt, handed to OnConnectionFailedListener.
 */
public class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
