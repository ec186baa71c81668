/*
 * Walks the LintAlert add flow through its info screens and then its Wi-Fi screens, faking the
 * phone's Wi-Fi state so the app sees the phone on the sensor's own network. joinSensorWifi sets
 * the shadow WifiManager's connection, scan results and DHCP gateway and serves the LAN devices.
 * The first test calls it between stopping and restarting the scan screen, and the second calls it
 * before the launcher starts. The first test checks the network settings the sensor received and
 * the type of the registered device. The second checks that the launcher resumes set-up at the
 * scan screen, which goes straight on to the network step.
 */
package com.ixrovik.presencepro.views.lintalert;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.JobTest;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.views.PPIntroActivity;
import com.ixrovik.presencepro.views.devices.AddDeviceCatalogueTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.List;

import server.User;

/**
 * J18: the LintAlert's info steps, then its Wi-Fi steps: the phone on the sensor's own Wi-Fi reads
 * the networks around, gives the sensor the home network, and the sensor is registered and seen
 * online.
 */
public class LintAlertSetUpTest extends JobTest {

    /**
     * The phone joined to the sensor's Wi-Fi, whose gateway (the sensor, at 127.0.0.1) is served
     * by the stand-in, with the home network and the sensor's own in range.
     */
    private void joinSensorWifi() {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The SSID equals the second scan result, the sensor's own network, so the phone counts as
        // connected to the sensor.
        shadowOf(info).setSSID("LintAlert-0042");
        shadowOf(info).setNetworkId(1);
        shadowOf(wifi).setConnectionInfo(info);
        // HomeNet carries a WPA2-PSK capability string, which reaches the sensor as "WPA/WPA2"
        // according to the first test's asserts.
        shadowOf(wifi).setScanResults(List.of(
                ShadowScanResult.newInstance("HomeNet", "00:11:22:33:44:55", "[WPA2-PSK]", 2412, -40),
                ShadowScanResult.newInstance("LintAlert-0042", "00:11:22:33:44:66", "", 2437, -30)));
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007f;
        shadowOf(wifi).setDhcpInfo(dhcp);
        serveLanDevicesAt("127.0.0.1:-1");
    }

    /**
     * Clicks Next on one step and shows the activity that click started, so repeated calls walk
     * the info screens in order.
     */
    static Activity next(Activity step) throws Exception {
        click(step, R.id.btn_next);
        return show(nextStarted(step));
    }

    @Test
    public void wifiStepsGiveTheSensorTheHomeNetworkAndRegisterIt() throws Exception {
        User user = signedInWithHome("ann@example.com");
        Activity step = show(AddDeviceCatalogueTest.tap(AddDeviceCatalogueTest.openCatalogue(), "LintAlert"));
        // Five calls take the first info screen to step 6, as the assert below checks.
        for (int i = 1; i < 6; i++)
            step = next(step);
        assertEquals(PPAddLintAlertStep6Activity.class, step.getClass());
        click(step, R.id.btn_next);
        ActivityController<PPAddLintAlertWifiStep1Activity> scan = Robolectric.buildActivity(PPAddLintAlertWifiStep1Activity.class, nextStarted(step)).setup();

        // The user joins the sensor's Wi-Fi in the phone's settings and comes back.
        scan.pause().stop();
        joinSensorWifi();
        scan.restart().start().resume();
        // A one-element array lets the lambda store the started intent, since a lambda can only
        // capture effectively final locals.
        Intent[] found = new Intent[1];
        waitFor("the networks around", 20, () -> (found[0] = shadowOf(scan.get()).getNextStartedActivity()) != null);
        PPAddLintAlertWifiStep2Activity network = show(found[0]);
        waitFor("the home network", () -> "HomeNet".equals(((android.widget.TextView) network.findViewById(R.id.tv_ssid)).getText().toString()));
        type(network, R.id.et_password, "wifi-secret");
        ((EditText) network.findViewById(R.id.et_password)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        click(network, R.id.btn_commit);
        // The sensor's settings are checked right after Commit, before the connecting screen is
        // shown.
        Intent connecting = nextStarted(network);
        assertEquals("HomeNet", server.lan.sensorNetwork.getString("ssid"));
        assertEquals("WPA/WPA2", server.lan.sensorNetwork.getString("security"));
        assertEquals("wifi-secret", server.lan.sensorNetwork.getString("password"));

        PPAddLintAlertWifiStep3Activity cloud = show(connecting);
        waitFor("the cloud", 20, () -> (found[0] = shadowOf(cloud).getNextStartedActivity()) != null);
        PPAddLintAlertWifiStep4Activity verify = show(found[0]);
        waitFor("the sensor online", () -> verify.findViewById(R.id.btn_okay).getVisibility() == View.VISIBLE);
        // The sensor id travels as the deviceId extra of the intent that Commit started, and the
        // user's device of that id must have type 130.
        String sensorId = connecting.getStringExtra("deviceId");
        assertEquals(130, server.devices.deviceOf(user, sensorId).getIntValue("type"));
    }

    @Test
    public void setUpLeftForTheSensorsWifiGoesOnFromTheLauncher() throws Exception {
        signedInWithHome("ann@example.com");
        // The logged-in flag is set before the launcher is built, and a Wi-Fi step screen is
        // created and destroyed first, so set-up is left unfinished.
        PPApp.settings.setLoggedIn(true);
        ActivityController<PPAddLintAlertWifiStep1Activity> left = Robolectric.buildActivity(PPAddLintAlertWifiStep1Activity.class).setup();
        left.pause().stop().destroy();
        // The Wi-Fi is joined only after that screen is gone, so the launcher meets the sensor's
        // network on start.
        joinSensorWifi();

        PPIntroActivity launcher = Robolectric.buildActivity(PPIntroActivity.class).setup().get();
        PPAddLintAlertWifiStep1Activity scan = show(nextStarted(launcher));
        // Already on the sensor's Wi-Fi, the scan screen moves straight on to the network step.
        assertEquals(PPAddLintAlertWifiStep2Activity.class.getName(), nextStarted(scan).getComponent().getClassName());
    }
}
