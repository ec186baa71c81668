/*
 * Pairs a sensor through a gateway that is already on the server. The catalogue row leads to a
 * start screen and then an install guide. Left waiting, the guide opens the goal screen once a new
 * device shows up. The test then checks the new device's type and gateway link on the server, the
 * extras passed on, and that the gateway's permitJoining parameter goes back to false.
 */
package com.ixrovik.presencepro.views.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.JobTest;

import org.junit.Test;

import server.User;

/**
 * J15: a sensor is paired through the gateway: the gateway lets it join, and the app polls until
 * it is there; its set-up (J16) follows.
 */
public class PairSensorTest extends JobTest {

    @Test
    public void gatewayLetsTheSensorJoinAndItsSetUpFollows() throws Exception {
        User user = signedInWithHome("ann@example.com");
        server.devices.addDevice(user, "LCGW-1", 10031, null, null, true);
        Intent start = AddDeviceCatalogueTest.tap(AddDeviceCatalogueTest.openCatalogue(), "Entry sensor");
        PPDeviceAddStartActivity addStart = show(start);
        click(addStart, R.id.btn_next);
        PPDeviceInstallationGuideActivity guide = show(nextStarted(addStart));

        // A one-element array lets the lambda keep the intent it sees, since
        // getNextStartedActivity removes it from the queue.
        Intent[] next = new Intent[1];
        waitWhileTimePasses("the sensor to join", () -> (next[0] = org.robolectric.Shadows.shadowOf(guide).getNextStartedActivity()) != null);
        assertEquals(PPScenariosActivity.class.getName(), next[0].getComponent().getClassName());
        // The new device's id is known only from the extra, so it is read there to find the device
        // on the server.
        JSONObject sensor = server.devices.deviceOf(user, next[0].getStringExtra("DEVICEID"));
        assertEquals(10014, sensor.getIntValue("type"));
        // proxyId ties the sensor to the gateway it joined through.
        assertEquals("LCGW-1", sensor.getString("proxyId"));
        assertEquals("10014", next[0].getStringExtra("DEVICETYPE"));
        assertTrue(next[0].getBooleanExtra("isOOBE", false));
        // Joining is switched off again once the sensor is there.
        waitFor("joining off", () -> "false".equals(parameter(user, "LCGW-1", "permitJoining")));
    }

    /**
     * Returns the value of the first parameter with that name in the device's parameters array, or
     * null if none matches.
     */
    private String parameter(User user, String deviceId, String name) {
        for (Object p : server.devices.deviceOf(user, deviceId).getJSONArray("parameters")) {
            if (name.equals(((JSONObject) p).getString("name")))
                return ((JSONObject) p).getString("value");
        }
        return null;
    }
}
