package com.ixrovik.virtuoso;

/**
 * {@link NetworkState}
 * Whether the device has a connected network (see {@link AppUtils#isConnected()}).
 */
public class NetworkState {

    public static boolean isConnected() {
        return AppUtils.isConnected();
    }
}
