/*
 * Stand-in for Google Play services (gcm): the service that receives push messages. A push is
 * delivered by starting the service with an Intent whose extras are the message data; the
 * "from" extra names the sender and is taken out of the data.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Bundle data = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
            String from = data.getString("from");
            data.remove("from");
            onMessageReceived(from, data);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /**
     * Called for each push message.
     */
    public void onMessageReceived(String from, Bundle data) {
    }
}
