/*
 * Starts PPRegistrationIntentService each time the InstanceID token is refreshed, so the new token
 * is fetched and registered again.
 */
package com.ixrovik.presencepro.gcm;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class PPInstanceIDListenerService extends InstanceIDListenerService {

    /**
     * Called if the GooglePlayService updates the InstanceID token.
     */
    @Override
    public void onTokenRefresh() {
        Intent intent = new Intent(this, PPRegistrationIntentService.class);
        startService(intent);
    }
}
