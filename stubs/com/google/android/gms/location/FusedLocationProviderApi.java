/*
 * Stand-in for Google Play services (location): the fused location provider. The device position
 * is whatever a test last gave to setLocation (null at first); each new position goes to every
 * registered LocationListener on the main Looper, and a listener that registers while a position
 * is known gets it at once.
 */
package com.google.android.gms.location;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;

public class FusedLocationProviderApi {

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final List<LocationListener> listeners = new ArrayList<>();
    private static Location location;

    /**
     * Moves the device to the given position and delivers it to the registered listeners.
     */
    public static synchronized void setLocation(Location newLocation) {
        location = newLocation;
        for (LocationListener listener : listeners) {
            deliver(listener, newLocation);
        }
    }

    private static void deliver(final LocationListener listener, final Location fix) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (FusedLocationProviderApi.class) {
                    if (!listeners.contains(listener)) {
                        return;
                    }
                }
                listener.onLocationChanged(fix);
            }
        });
    }

    public Location getLastLocation(GoogleApiClient client) {
        synchronized (FusedLocationProviderApi.class) {
            return location;
        }
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        synchronized (FusedLocationProviderApi.class) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
            if (location != null) {
                deliver(listener, location);
            }
        }
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        synchronized (FusedLocationProviderApi.class) {
            listeners.remove(listener);
        }
    }
}
