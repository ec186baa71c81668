package com.ixrovik.presencepro.views.geofencing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.widget.CompoundButton;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.JobTest;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.views.PPModesActivity;
import com.ixrovik.virtuoso.managers.UserSessionManager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class GeofencingJobsTest extends JobTest {

    private static Location at(double latitude, double longitude) {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    @After
    public void noPlayServices() {
        FusedLocationProviderApi.setLocation(null);
        GoogleApiAvailability.setStatus(ConnectionResult.SERVICE_MISSING);
    }

    /** J11: turned on from Modes, the home point is saved from the map, which sets AWAY away from it; back home the service sets HOME. */
    @Test
    public void homePointSavedThenModeFollowsThePhone() throws Exception {
        createAccount("ann@example.com", "secret12");
        giveHome("ann@example.com");
        signIn("ann@example.com", "secret12");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        GoogleApiAvailability.setStatus(ConnectionResult.SUCCESS);
        FusedLocationProviderApi.setLocation(at(52.5200, 13.4050));

        PPModesActivity modes = Robolectric.buildActivity(PPModesActivity.class).setup().get();
        click(modes, R.id.tb_geofencing_toggle_on_off);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent opened = nextStarted(modes);
        PPGeofencingActivity map = show(opened);
        // The map opens at the phone; the user drags it to the house 500 m north and saves.
        SupportMapFragment fragment = (SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map);
        GoogleMap[] shown = new GoogleMap[1];
        fragment.getMapAsync(m -> shown[0] = m);
        waitFor("the map at the phone", () -> shown[0] != null && shown[0].getCameraPosition().target.latitude == 52.5200);
        shown[0].moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(52.5245, 13.4050), 15));
        shadowOf(Looper.getMainLooper()).idle();
        click(map, R.id.btn_save);
        waitFor("the home point on the server", () -> server.users.get(0).latitude == 52.5245 && server.users.get(0).longitude == 13.4050);
        // The phone is 500 m from the new home point: the screen sets AWAY and hands the switch back on.
        waitFor("AWAY", () -> "AWAY".equals(server.users.get(0).mode) && map.isFinishing());
        shadowOf(modes).receiveResult(opened, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        assertTrue(((CompoundButton) modes.findViewById(R.id.tb_geofencing_toggle_on_off)).isChecked());
        assertEquals(PPGeofencingService.class.getName(), shadowOf(modes).getNextStartedService().getComponent().getClassName());
        assertTrue(PPApp.settings.isGeofencingEnabled(PPApp.settings.getUserId()));

        // The service, as the Modes screen started it. It reads the mode the app holds at each fix.
        Robolectric.buildService(PPGeofencingService.class).create().startCommand(0, 1);
        assertEquals("AWAY", UserSessionManager.getInstance().getCurrentMode());
        FusedLocationProviderApi.setLocation(at(52.5240, 13.4050));
        waitFor("HOME", () -> "HOME".equals(server.users.get(0).mode));
    }

    /** J11: with no phone position yet, saving a home point from the map keeps the mode at HOME. */
    @Test
    public void homePointSavedWithoutPhonePositionKeepsTheMode() throws Exception {
        createAccount("ann@example.com", "secret12");
        giveHome("ann@example.com");
        signIn("ann@example.com", "secret12");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        GoogleApiAvailability.setStatus(ConnectionResult.SUCCESS);

        PPModesActivity modes = Robolectric.buildActivity(PPModesActivity.class).setup().get();
        click(modes, R.id.tb_geofencing_toggle_on_off);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        PPGeofencingActivity map = show(nextStarted(modes));
        // The phone has no position: the map opens at its default; the user drags it to the house and saves.
        SupportMapFragment fragment = (SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map);
        GoogleMap[] shown = new GoogleMap[1];
        fragment.getMapAsync(m -> shown[0] = m);
        waitFor("the map", () -> shown[0] != null);
        shown[0].moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(52.5245, 13.4050), 15));
        shadowOf(Looper.getMainLooper()).idle();
        click(map, R.id.btn_save);
        waitFor("the home point on the server", () -> server.users.get(0).latitude == 52.5245 && server.users.get(0).longitude == 13.4050);
        waitFor("the map closed", map::isFinishing);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("HOME", server.users.get(0).mode);
    }
}
