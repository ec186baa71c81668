/*
 * Lets the user choose a home location by panning a map, then stores it locally and on the server.
 * onCreate builds a GoogleApiClient. Once it connects, the map is requested, and onMapReady
 * centers it on the device's last known location, asking for location permission if needed. Each
 * time the camera settles, its target becomes the candidate home. Save writes the candidate to
 * settings and sends it to the server. If the screen was opened with geofencing toggled, a
 * confirmed save compares the device position with the new home and may request an AWAY or HOME
 * scene change before finishing. Server replies arrive through messageHandler, which is registered
 * only between onResume and onPause.
 */
package com.ixrovik.presencepro.views.geofencing;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;
import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.CommonDialog;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.virtuoso.listeners.ResponseListener;
import com.ixrovik.virtuoso.managers.UserSessionManager;
import com.ixrovik.virtuoso.requests.ResponseHandler;

public class PPGeofencingActivity extends FragmentActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, OnMapReadyCallback, ResponseListener {

    private static final String TAG = PPGeofencingActivity.class.getSimpleName();

    private GoogleMap map;
    private Context context;
    private Button cancelButton, saveButton, refreshButton;

    private final UserSessionManager userManager = UserSessionManager.getInstance();
    private final ResponseHandler messageHandler = new ResponseHandler(this);

    /**
     * Set only in updateMapToCurrentLocation, which runs only once the map exists, so a non-null
     * value also means the map is ready.
     */
    private Location lastLocation;
    /**
     * Set by the permission check or by the permission result; the last location is queried only
     * while it is true.
     */
    private boolean locationPermitted;

    private Dialog helpDialog = null;

    /**
     * Take the device position when the map is first centered; Save and back compare them with the
     * camera target to detect a change. With no device location they stay 0, the camera target
     * settles on defaultLocation, and saving stores that target.
     */
    private double savedLatitude = 0, savedLongitude = 0;    //location when the map was opened
    private double currentLatitude = 0, currentLongitude = 0; //current camera target

    private GoogleApiClient apiClient;
    private LocationRequest locationRequest;

    /**
     * Map center used when no device location is available.
     */
    private final LatLng defaultLocation = new LatLng(-33.8523341, 151.2106085);

    private boolean isFirstLoad = true;
    /**
     * Read from the launch intent; it only decides whether finishWithResult reports RESULT_OK.
     */
    private boolean isInitHomeLocation = false;
    /**
     * Read from the launch intent; it decides whether a confirmed save goes on to check and change
     * presence.
     */
    private boolean isGeofencingToggled = false;

    /**
     * Local copy of the scene, refreshed from UserSessionManager in handlePresenceAfterSave and
     * set ahead of each scene request.
     */
    private String presenceState = "UNKNOWN";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        context = this;

        // Both extras default to false when the caller does not pass them.
        isInitHomeLocation = getIntent().getBooleanExtra("PPA_IS_INIT_HOME_LOCATION", false);
        isGeofencingToggled = getIntent().getBooleanExtra("IS_GEOFENCING_TOGGLED", false);

        setContentView(R.layout.layout_geofencing_activity);
        initViews();
        // Runs after initViews; the map is requested only from onConnected, once this client has
        // connected.
        connectApiClient();
    }

    public void initViews() {
        this.saveButton = (Button) this.findViewById(R.id.btn_save);
        this.cancelButton = (Button) this.findViewById(R.id.btn_cancel);
        this.refreshButton = (Button) this.findViewById(R.id.btn_refresh_map);

        this.saveButton.setOnClickListener(this.buttonListener);
        this.cancelButton.setOnClickListener(this.buttonListener);
        this.refreshButton.setOnClickListener(this.buttonListener);

        if (PPApp.settings.isShowGeofencingHelp())
            showHelpOverlay();

        TextView tv = (TextView) findViewById(R.id.tv_geofencing_main);
        tv.setText(String.format(context.getString(R.string.geofencing_main), context.getString(R.string.app_name)));
    }

    private void connectApiClient() {

        // Passing this activity as the failure listener makes it receive connection failures while
        // auto-manage ties the client to the activity's lifecycle.
        this.apiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addConnectionCallbacks(this)
                .addApi(LocationServices.API)
                .addApi(Places.GEO_DATA_API)
                .addApi(Places.PLACE_DETECTION_API)
                .build();
        this.apiClient.connect();

        createLocationRequest();
    }

    private void showHelpOverlay() {
        // A full-screen translucent dialog laid over the map as a help overlay.
        helpDialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        helpDialog.setContentView(R.layout.help_overlay_geofencing);

        RelativeLayout layout = (RelativeLayout) helpDialog.findViewById(R.id.rl_geofencing_overlayLayout);
        TextView tvHelpOverLay = (TextView) helpDialog.findViewById(R.id.tv_geofencing_help_text);
        tvHelpOverLay.setText(String.format(context.getString(R.string.geofencing_helpoverlay), context.getString(R.string.app_name)));

        Button btnOkay = (Button) helpDialog.findViewById(R.id.btn_okay);

        tvHelpOverLay.setTypeface(PPApp.iconTypeface);

        // Tapping anywhere on the overlay or on its button dismisses it and turns the help off for
        // future visits.
        layout.setOnClickListener(this.buttonListener);
        btnOkay.setOnClickListener(this.buttonListener);

        helpDialog.show();
    }

    View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.btn_cancel:
                    onBackPressed();
                    break;
                case R.id.btn_save:
                    saveLocation();
                    break;
                case R.id.rl_geofencing_overlayLayout:
                case R.id.btn_okay:
                    helpDialog.dismiss();
                    PPApp.settings.setShowGeofencingHelp(false);
                    break;
                case R.id.btn_refresh_map:
                    // Recenters at zoom 18 on the last known device position; without one the
                    // button does nothing.
                    if (lastLocation != null) {
                        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()), 18));
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private void saveLocation() {

        // The check is exact equality of doubles, so any pan at all counts as a change; with no
        // change the screen closes without contacting the server.
        if (currentLatitude == savedLatitude && currentLongitude == savedLongitude) {
            finish();
        } else {
            // The home is written locally before the server call and is kept even if that call
            // fails.
            PPApp.settings.setHomeLatitude(PPApp.settings.getUserId(), currentLatitude);
            PPApp.settings.setHomeLongitude(PPApp.settings.getUserId(), currentLongitude);
            saveLocationToServer();
        }
    }

    private void handlePresenceAfterSave() {
        // Refreshes the scene before deciding, so the choice is based on the session's current
        // value.
        presenceState = UserSessionManager.getInstance().getCurrentScene();

        // Without a device position there is nothing to compare, so the screen closes with no
        // scene change.
        if (lastLocation == null) {
            this.finish();
        } else if (shouldSetAway(savedLatitude, savedLongitude)) {
            CommonDialog.showProgressDialog(this, false);
            setAway();
        } else if (shouldSetHome(savedLatitude, savedLongitude)) {
            CommonDialog.showProgressDialog(this, false);
            setHome();
        } else {
            this.finish();
        }
    }

    private boolean shouldSetAway(double latitude, double longitude) {
        return !presenceState.equals("AWAY")
                && isOutsideFence(latitude, longitude);
    }

    private boolean shouldSetHome(double latitude, double longitude) {
        return presenceState.equals("AWAY") && !isOutsideFence(latitude, longitude);
    }

    /**
     * Distance in meters from the given point to the home stored in settings for the current user;
     * exactly 100 m still counts as inside.
     */
    private boolean isOutsideFence(double latitude, double longitude) {
        return SphericalUtil.computeDistanceBetween(
                new LatLng(latitude, longitude),
                new LatLng(PPApp.settings.getHomeLatitude(PPApp.settings.getUserId()),
                        PPApp.settings.getHomeLongitude(PPApp.settings.getUserId()))) > 100;
    }

    private void setAway() {
        // The local state changes before the request is sent; the reply comes back as id 127.
        presenceState = "AWAY";
        UserSessionManager.getInstance().requestChangeScene(TAG, "AWAY");
    }

    private void setHome() {
        presenceState = "HOME";
        UserSessionManager.getInstance().requestChangeScene(TAG, "HOME");
    }

    @Override
    public void onBackPressed() {

        // Same change test as saveLocation. On a change the user must choose: Save runs
        // saveLocation, and Discard turns geofencing off for this user and stops the geofencing
        // service before leaving.
        if (currentLatitude == savedLatitude && currentLongitude == savedLongitude) {
            this.finish();
        } else {

            AlertDialog.Builder optionsDialog = new AlertDialog.Builder(context).setMessage
                    (String.format(context.getString(R.string.rules_edit_dialog_msg)))
                    .setPositiveButton(R.string.button_save, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            saveLocation();
                        }
                    }).setNegativeButton(R.string.button_discard, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            PPApp.settings.setGeofencingEnabled(PPApp.settings.getUserId(), false);
                            stopService(new Intent(context, PPGeofencingService.class));
                            finish();
                        }
                    }).setIcon(R.drawable.icon_location_black);
            optionsDialog.show();
        }
    }

    private void saveLocationToServer() {
        // The progress dialog is dismissed in onFailure for id 126 or in onSuccess for id 127.
        CommonDialog.showProgressDialog(context, false);

        JSONObject jsoLocation = new JSONObject();
        try {
            jsoLocation.put("longitude", currentLongitude);
            jsoLocation.put("latitude", currentLatitude);
        } catch (Exception e) {
            Logger.error(TAG, "Error updating location: " + e);
        }
        // The reply comes back as id 126.
        UserSessionManager.getInstance().requestLocationUpdate(jsoLocation);
    }

    @Override
    protected void onResume() {
        super.onResume();

        this.userManager.registerHandler(messageHandler, TAG);
    }

    @Override
    protected void onPause() {
        super.onPause();

        this.userManager.unregisterHandler(TAG);
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Logger.debug(TAG, "Play services connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode());
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Logger.debug(TAG, "Play services connection suspended");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Both values are stored only once the map exists.
        if (this.map != null) {
            outState.putParcelable("camera_position", this.map.getCameraPosition());
            outState.putParcelable("location", lastLocation);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onConnected(Bundle arg0) {

        // Asking for the map only after the client connects guarantees that getLastLocation in
        // onMapReady has a connected client.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this); //set map listener
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onMapReady(GoogleMap map) {

        this.map = map;
        // After every pan or zoom settles, including camera moves made by this class, the current
        // coordinates follow the camera target.
        this.map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                CameraPosition cameraPosition = PPGeofencingActivity.this.map.getCameraPosition();
                currentLatitude = cameraPosition.target.latitude;
                currentLongitude = cameraPosition.target.longitude;
            }
        });
        updateMapToCurrentLocation();
    }

    private void updateMapToCurrentLocation() {

        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.
                permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationPermitted = true;
        } else {
            // This pass does not wait for the answer. Unless permission was already held,
            // lastLocation stays null and the default location is shown. The result handler
            // fetches the location again once permission is granted.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.
                    permission.ACCESS_FINE_LOCATION}, 1);
        }

        if (locationPermitted) {
            // getLastLocation can return null, for example when no fix is known yet, which leads
            // to the default branch below.
            lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
        }

        if (lastLocation != null) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lastLocation.getLatitude(),
                    lastLocation.getLongitude()), 15));
            // The device position becomes the baseline for the change test and the presence
            // decision.
            savedLatitude = lastLocation.getLatitude();
            savedLongitude = lastLocation.getLongitude();

            // Draws a 200 m filled circle around the device position with no outline.
            map.addCircle(new CircleOptions().center(new LatLng(savedLatitude, savedLongitude))
                    .strokeWidth(0.0F).radius(200.0).fillColor(0x5584DB13));
        } else {
            Logger.debug(TAG, "Current location is null. Using defaults.");
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(defaultLocation, 15));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Starts from false, so only a granted result for request code 1 enables location.
        locationPermitted = false;
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    locationPermitted = true;
                    // If the map is not ready yet, onMapReady will run the update itself later.
                    if (map != null)
                        updateMapToCurrentLocation();
                }
                break;
        }
    }

    protected void createLocationRequest() {
        this.locationRequest = new LocationRequest();
        // Sets the location request to a 3 s interval, a 1 s fastest interval and high accuracy.
        this.locationRequest.setInterval(3000L);
        this.locationRequest.setFastestInterval(1000L);
        this.locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    @Override
    public void onSuccess(int reqid, int arg1, int arg2, Object result, String tag) {

        switch (reqid) {
            case 126:
                Logger.debug(TAG, "REQ_PUT_UPDATE_LOCATION SUCCESS");
                // After the server confirms the location, presence is handled only when the screen
                // was opened with geofencing toggled; otherwise it just closes.
                if (isGeofencingToggled)
                    handlePresenceAfterSave();
                else
                    this.finish();
                break;
            case 127:
                Logger.debug(TAG, "REQ_POST_CHANGE_SCENE_AT_LOCATION SUCCESS");
                // The scene change is confirmed, so the progress dialog shown before setAway or
                // setHome is closed and the screen finishes with its result.
                CommonDialog.dismissProgressDialog();
                finishWithResult();
                break;

            default:
                break;
        }
    }

    @Override
    public void onFailure(int reqid, int arg1, int arg2, Object result, String tag) {

        Message msg = messageHandler.obtainMessage(reqid, arg1, arg2, result);

        switch (reqid) {
            case 126:
                Logger.debug(TAG, "REQ_PUT_UPDATE_LOCATION FAILURE");
                // After a failed upload the screen stays open, while the settings already hold the
                // new home.
                CommonDialog.dismissProgressDialog();
                break;
            case 127:
                CommonDialog.dismissProgressDialog();
                Logger.error(TAG, "REQ_POST_CHANGE_SCENE_AT_LOCATION FAILURE");
                break;

            default:
                break;
        }

        msg.recycle();
    }

    private void finishWithResult() {
        // Without the init flag, no result is set before finishing.
        if (isInitHomeLocation)
            setResult(Activity.RESULT_OK);
        this.finish();
    }
}
