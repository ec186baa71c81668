/*
 * Stand-in for Google Play services (iid): hands out the registration token. There is no Play
 * services server here, so getToken fails with an IOException until a test calls setToken.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

public class InstanceID {

    private static final InstanceID instance = new InstanceID();
    private static String token;

    public static InstanceID getInstance(Context context) {
        return instance;
    }

    /**
     * Sets the token that getToken returns; null makes it fail again.
     */
    public static void setToken(String newToken) {
        token = newToken;
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        if (token == null) {
            throw new IOException("SERVICE_NOT_AVAILABLE");
        }
        return token;
    }
}
