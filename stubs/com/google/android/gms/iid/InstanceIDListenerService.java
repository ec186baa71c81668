/*
 * Stand-in for Google Play services (iid): the service told that the registration token changed.
 * Starting it stands for such a change and calls onTokenRefresh.
 */
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class InstanceIDListenerService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onTokenRefresh();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /**
     * Called when the token must be fetched again.
     */
    public void onTokenRefresh() {
    }
}
