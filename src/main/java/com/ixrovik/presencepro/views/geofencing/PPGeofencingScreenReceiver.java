/*
 * Starts the geofencing service when the screen turns on, but only if geofencing is enabled for
 * the current user, and always when the screen turns off. Each case passes its own
 * EXTRA_LOCATION_STATE_NOTIFY code, 4097 or 4098, so the service can tell them apart.
 */
package com.ixrovik.presencepro.views.geofencing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixrovik.presencepro.PPApp;

public class PPGeofencingScreenReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        // Screen-on broadcasts are ignored while geofencing is disabled, but screen-off always
        // reaches the service.
        if(intent.getAction().equals(Intent.ACTION_SCREEN_ON) &&
                PPApp.settings.isGeofencingEnabled(PPApp.settings.getUserId())) {

            Intent i = new Intent(context, PPGeofencingService.class);
            i.putExtra("EXTRA_LOCATION_STATE_NOTIFY", 4097);
            context.startService(i);

        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {

            Intent i = new Intent(context, PPGeofencingService.class);
            i.putExtra("EXTRA_LOCATION_STATE_NOTIFY", 4098);
            context.startService(i);
        }
    }
}
