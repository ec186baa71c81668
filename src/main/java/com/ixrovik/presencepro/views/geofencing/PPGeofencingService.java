/*
 * Runs as a sticky background service that watches the device position through Google Play
 * location services and switches the user's mode between HOME and AWAY by distance from the stored
 * home point. onCreate registers a screen on/off receiver and starts connecting a GoogleApiClient,
 * and fused updates start once onConnected fires. Each fix refreshes mLastKnownState from
 * UserSessionManager, then shouldMarkAway or shouldMarkHome decides whether to request a mode
 * change. onStartCommand can move the service into or out of the foreground, stopping or
 * restarting updates, and onDestroy releases the receiver and the client.
 */
package com.ixrovik.presencepro.views.geofencing;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;
import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.virtuoso.managers.UserSessionManager;

/**
 * Geofencing service. Tracks the device location and switches the mode between home and away
 * depending on the distance from home.
 */
public class PPGeofencingService extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {
    private static final String logTag = PPGeofencingService.class.getSimpleName();

    /**
     * Created in onCreate through connectLocationClient, so onDestroy and the other later
     * callbacks can use it without a null check.
     */
    private GoogleApiClient mGoogleApiClient;

    /**
     * Built once, right after connect() is called; onConnected and onStartCommand both hand it to
     * requestLocationUpdates.
     */
    private LocationRequest mLocationRequest;

    /**
     * Compared against "AWAY"; it is overwritten from UserSessionManager on every fix, so the
     * "UNKNOWN" start value only matters until the first location arrives.
     */
    private String mLastKnownState = "UNKNOWN";

    /* ****************************************************************************************************************
     * Screen Receiver
     */
    private PPGeofencingScreenReceiver screenReceiver;
    /**
     * Returning null means the service can be started but not bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Register screen receiver to detect when screen is on/off
        registerScreenReceiver();

        // Kick off location client
        connectLocationClient();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregister screen receiver
        unregisterScreenReceiver();

        // Removing updates needs a connected client, so it is skipped when the connection never
        // came up or was lost; disconnect runs in either case.
        if (mGoogleApiClient.isConnected()) {
            stopLocationUpdates();
        }
        mGoogleApiClient.disconnect();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try
        {
            // With the extra absent, the default 4096 matches neither branch, so the foreground
            // state and the updates are left as they are.
            int nofityType = intent.getIntExtra("EXTRA_LOCATION_STATE_NOTIFY", 4096);
            // 4098 puts the service in the foreground with an ongoing notification and stops
            // updates; 4097 leaves the foreground, removes the notification and resumes updates.
            if(nofityType == 4098)
            {
                // Foreground service, location updates removed
                startForeground(4132,
                                buildForegroundNotification());
                stopLocationUpdates();
            }
            else if(nofityType == 4097)
            {
                // Normal service, location updates requested
                stopForeground(true);
                startLocationUpdates();
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        // START_STICKY asks the system to recreate the service after it is killed; the new
        // instance goes through onCreate again, which reconnects the client.
        return START_STICKY;
    }

    /* ****************************************************************************************************************
     * Google location services
     */

    /**
     * Called when a new location is received.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();

            // The mode is read fresh on each fix, so a mode set elsewhere is taken into account:
            // if the user sets HOME while 300 m from home, the next fix marks AWAY again.
            mLastKnownState = UserSessionManager.getInstance().getCurrentMode();

            // The two tests need opposite radius results, so at most one of markAway and markHome
            // runs per fix, and neither runs when the mode already matches the position.
            if(shouldMarkAway(latitude, longitude))
            {
                markAway();
            }
            else if(shouldMarkHome(latitude, longitude))
            {
                markHome();
            }

            Logger.error(logTag, "Lat:" + latitude + "Lng:" + longitude);

        } else {
            Logger.error(logTag, "Error get locations: ");
        }
    }

    /**
     * Called when the Google API Client is successfully connected.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        // Updates start only once the client is connected; onStartCommand can also start them
        // later.
        startLocationUpdates();
    }

    private void connectLocationClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .addApi(Places.GEO_DATA_API)
                .addApi(Places.PLACE_DETECTION_API)
                .build();

        mGoogleApiClient.connect();

        // onConnected reads mLocationRequest, so the request must exist before the connection
        // callback starts updates.
        createLocationRequest();

    }

    @Override
    public void onConnectionSuspended(int cause) {
        Logger.debug(logTag, "Play services connection suspended");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Logger.debug(logTag, "Play services connection failed: ConnectionResult.getErrorCode() = "
                + connectionResult.getErrorCode());
    }

    /**
     * Sets up the location request: an interval of 10 seconds, a fastest interval of 5 seconds
     * and high accuracy.
     */
    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();

        // Sets the desired interval for active location updates.
        mLocationRequest.setInterval(10000L);

        // Sets the fastest rate for active location updates.
        mLocationRequest.setFastestInterval(5000L);

        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Requests location updates from the FusedLocationApi.
     */
    protected void startLocationUpdates() {
        LocationServices.FusedLocationApi.requestLocationUpdates(
                mGoogleApiClient, mLocationRequest, this);
    }

    private void stopLocationUpdates() {
        LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
    }

    /**
     * True when the mode is anything other than AWAY and the fix lies beyond the radius; for
     * example, mode HOME at 250 m from home gives true.
     */
    private boolean shouldMarkAway(double latitude, double longitude)
    {
        if(!mLastKnownState.equals("AWAY")
           && isBeyondHomeRadius(latitude, longitude))
        {
            return true;
        }
        return false;
    }

    /**
     * True only when the mode is AWAY and the fix is within 100 m; for example, AWAY at 40 m gives
     * true, and any other mode gives false at any distance.
     */
    private boolean shouldMarkHome(double latitude, double longitude)
    {
        if(mLastKnownState.equals("AWAY")
           && !isBeyondHomeRadius(latitude, longitude))
        {
            return true;
        }
        return false;
    }

    /**
     * Home is read from settings for the current user on every call, so a changed home
     * takes effect at the next fix. The comparison is strict, so a value of exactly 100 counts as
     * inside.
     */
    private boolean isBeyondHomeRadius(double latitude, double longitude)
    {
        double homeRadius = 100;
        LatLng origin = new LatLng(latitude, longitude);
        LatLng homeCoordinates = new LatLng(PPApp.settings.getHomeLatitude(PPApp.settings.getUserId()),
                                            PPApp.settings.getHomeLongitude(PPApp.settings.getUserId()));

        // Great-circle distance in meters: 150 m exceeds the 100 m radius and counts as outside,
        // while 60 m counts as inside.
        double distance = SphericalUtil.computeDistanceBetween(origin, homeCoordinates);
        if( distance > homeRadius)
            return true;

        return false;
    }

    private void markAway()
    {
        mLastKnownState = "AWAY";

        // Sends the new mode under this service's log tag; the local value lasts only until the
        // next fix reloads the session mode.
        UserSessionManager.getInstance().requestSetMode(logTag, mLastKnownState);

    }

    private void markHome()
    {
        mLastKnownState = "HOME";

        UserSessionManager.getInstance().requestSetMode(logTag, mLastKnownState);
    }

    /* ****************************************************************************************************************
     * Screen receiver functions
     */

    private void registerScreenReceiver() {
        // Screen on and off broadcasts reach PPGeofencingScreenReceiver while the service is
        // alive; onDestroy unregisters it.
        screenReceiver = new PPGeofencingScreenReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenReceiver, filter);
    }

    private void unregisterScreenReceiver() {
        // The null check covers a destroy that happens before registerScreenReceiver has run.
        if (screenReceiver != null) {
            unregisterReceiver(screenReceiver);
        }
    }

    /* ****************************************************************************************************************
     * Foreground service notification functions
     */

    /**
     * Build and return the ongoing notification for the foreground service.
     */
    private Notification buildForegroundNotification() {
        // Ongoing keeps the notification in place while the service is in the foreground; it shows
        // only the app name and logo.
        NotificationCompat.Builder b = new NotificationCompat.Builder(this);
        b.setOngoing(true)
         .setContentTitle(getString(R.string.app_name))
         .setSmallIcon(R.drawable.app_logo);

        return (b.build());
    }

}
