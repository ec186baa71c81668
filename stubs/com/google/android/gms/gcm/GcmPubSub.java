/*
 * Stand-in for Google Play services (gcm): topic subscriptions of this app's registration token.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

public class GcmPubSub {

    private static final GcmPubSub instance = new GcmPubSub();

    private final Set<String> topics = new LinkedHashSet<>();

    public static GcmPubSub getInstance(Context context) {
        return instance;
    }

    public synchronized void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
        topics.add(topic);
    }
}
